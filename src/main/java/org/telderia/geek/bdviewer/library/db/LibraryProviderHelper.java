/*
 * Turns a library's folder tree, read through its provider, into Collection and Comic records, and
 * merges collections into groups. getCollections walks the tree depth first with scanFolder.
 * scanFolder adds a collection for each folder that directly holds comic files or image-only
 * subfolders, and places a parent before its descendants. getComics lists one collection folder
 * and builds a Comic for each archive or image folder, reusing page counts already stored in the
 * database. groupingCollection merges collections that share the first folder under the library
 * root, and groupingCollectionFromMultiLibrary does the same for each library. Scans stop early
 * when the current thread is interrupted, and the optional progress dialog gets header updates and
 * supplies the view for provider errors.
 */
package org.telderia.geek.bdviewer.library.db;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.gui.option.CoverGeneration;
import org.telderia.geek.bdviewer.gui.option.LibraryCollectionGrouping;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressDialog;
import org.telderia.geek.bdviewer.provider.OnlyImageProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.ValidFileProviderEntryFilter;

/**
 * Reads the library folders through their provider: collections are the folders holding comics, comics are the
 * archives, books and image folders inside a collection.
 */
public final class LibraryProviderHelper {

	private LibraryProviderHelper() {
	}

	public static List<Collection> getCollections(final Library library, final Activity activity, final Context context) {
		// Without a progress dialog there are no header updates, and the provider calls get a null
		// view for their error messages.
		return getCollections(library, activity, context, null);
	}

	public static List<Collection> getCollections(final Library library, final Activity activity, final Context context,
			final LibraryProgressDialog progress) {
		// The provider is chosen from the library's type, and the scan starts at the library root
		// path.
		final Provider provider = ProviderFactory.getProvider(library.getProviderType());
		return getCollections(library, provider, library.getPath(), activity, context, progress);
	}

	public static List<Collection> getCollections(final Library library, final Provider provider, final String path,
			final Activity activity, final Context context, final LibraryProgressDialog progress) {
		final List<Collection> collections = new ArrayList<Collection>();
		final View view = getView(progress);
		// A root that can't be found or isn't a folder gives an empty list rather than an error.
		final ProviderEntry folder = provider.getFile(path, view);
		if (folder != null && folder.isFolder()) {
			scanFolder(library, provider, folder, collections, progress, view);
		}
		return collections;
	}

	/**
	 * Adds a collection for every folder holding comics.
	 * 
	 * @return true if the folder itself is a comic made of images
	 */
	private static boolean scanFolder(final Library library, final Provider provider, final ProviderEntry folder,
			final List<Collection> collections, final LibraryProgressDialog progress, final View view) {
		if (progress != null) {
			progress.updateGlobalHeader(folder.getName());
		}
		// Remembers where this folder's collection goes, so inserting at this index after the
		// recursion puts a parent before its subfolders' collections. For example, root A with
		// subfolder B: B is added at 0 first, then A is inserted at 0, giving [A, B].
		final int index = collections.size();
		boolean hasImage = false;
		boolean hasComic = false;
		final ProviderEntry[] entries = provider.getFiles(folder.getPath(), view);
		if (entries != null) {
			// Sorting fixes the order in which subfolders are scanned, and so the order of the
			// resulting collections.
			Arrays.sort(entries, WindowsExplorerFilenameComparator.INSTANCE);
			for (final ProviderEntry entry : entries) {
				// An interrupted scan stops here, but the folder still gets a collection below if
				// comics were already seen.
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
				if (entry.isFolder()) {
					// A subfolder counts as a comic here only when its scan reports it as
					// image-only; any collection of its own was already added by the recursive
					// call.
					hasComic |= scanFolder(library, provider, entry, collections, progress, view);
				} else if (OnlyImageProviderEntryFilter.isImageFile(entry.getName())) {
					hasImage = true;
				} else if (isComicFile(entry)) {
					hasComic = true;
				}
			}
		}
		if (hasComic) {
			final long now = System.currentTimeMillis();
			// Creation and refresh dates both start at the scan time.
			collections.add(index, new Collection(library.getId(), folder.getName(), folder.getPath(), now, now));
		}
		// Returns true for a folder of pages: images, but no comic files and no image-only
		// subfolders. The parent then treats it as one comic.
		return hasImage && !hasComic;
	}

	/**
	 * Builds the comics of one collection folder, one for each image-only subfolder and one for
	 * each comic file. Each comic gets refreshDate as both its creation and refresh date.
	 */
	public static List<Comic> getComics(final Library library, final Collection collection, final Activity activity,
			final Context context, final long refreshDate, final File coverFolder, final CoverGeneration coverGeneration,
			final LibraryProgressDialog progress) {
		final List<Comic> comics = new ArrayList<Comic>();
		final Provider provider = ProviderFactory.getProvider(library.getProviderType());
		final View view = getView(progress);
		final List<Long> collectionIds = collection.getCollectionIds();
		// A grouped collection can carry several ids. Comics are attached to the first one, or to
		// -1 when the list is empty.
		final long collectionId = collectionIds.isEmpty() ? -1 : collectionIds.get(0);
		// Only the direct entries of the folder are listed. A subfolder becomes a comic only when
		// getPages finds it to be an image folder.
		final ProviderEntry[] entries = provider.getFiles(collection.getPath(), view);
		if (entries == null) {
			return comics;
		}
		Arrays.sort(entries, WindowsExplorerFilenameComparator.INSTANCE);
		for (final ProviderEntry entry : entries) {
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			Comic comic = null;
			if (entry.isFolder()) {
				// getPages returns null for folders holding comic files or no images, so such
				// folders give no comic.
				final ProviderEntry[] pages = getPages(provider, entry, view);
				if (pages != null) {
					// The first sorted image serves as the cover path, and the page count is the
					// number of images.
					comic = new Comic(collectionId, library.getId(), entry.getName(), entry.getPath(), pages[0].getPath(),
							pages.length, refreshDate, refreshDate);
				}
			} else if (isComicFile(entry)) {
				// The page count of an archive is only known once it has been read
				final Comic existing = LibraryDBHelper.getInstance().findComic(entry.getPath(), collectionId);
				// For an archive the file itself is the cover path. The page count is copied from
				// the stored comic with the same path and collection, else it is 0.
				comic = new Comic(collectionId, library.getId(), entry.getName(), entry.getPath(), entry.getPath(),
						existing != null ? existing.getPageCount() : 0, refreshDate, refreshDate);
				// A cover image lying beside the file is loaded only for comics not yet in the
				// database, and only when the cover-generation option allows using such files.
				if (existing == null && (coverGeneration == CoverGeneration.USE_FILE_IF_EXIST
						|| coverGeneration == CoverGeneration.ONLY_FILE_IF_EXIST)) {
					// Searches the same sorted listing, so the first matching image in that order
					// is used.
					final ProviderEntry coverFile = findCoverFile(entries, entry.getName());
					if (coverFile != null) {
						comic.setCoverBytes(comic.getCoverFromCoverFile(provider, context, coverFile,
								progress != null ? progress.getDownloadProgressBar() : null));
					}
				}
			}
			if (comic != null) {
				comics.add(comic);
				// Progress advances by one for each comic built, not for each entry listed.
				if (progress != null) {
					progress.updateCurrentHeader(comic.getName());
					progress.incrementCurrentProgress(1);
				}
			}
		}
		return comics;
	}

	/**
	 * Merges collections by the first folder level under the library root. A group with one member
	 * is kept unchanged. A group with several members becomes one collection carrying all their
	 * ids, the earliest creation date and the latest refresh date.
	 */
	public static List<Collection> groupingCollection(final LibraryCollectionGrouping grouping, final Library library,
			final List<Collection> collections) {
		// With grouping off or a null list, the same list object is returned, not a copy.
		if (grouping == LibraryCollectionGrouping.NO || collections == null) {
			return collections;
		}
		final String libraryPath = library.getPath();
		// A LinkedHashMap keeps the groups in the order in which their first member appears.
		final Map<String, List<Collection>> groups = new LinkedHashMap<String, List<Collection>>();
		for (final Collection collection : collections) {
			final String groupPath = getGroupPath(libraryPath, collection.getPath());
			List<Collection> group = groups.get(groupPath);
			if (group == null) {
				group = new ArrayList<Collection>();
				groups.put(groupPath, group);
			}
			group.add(collection);
		}

		final List<Collection> result = new ArrayList<Collection>(groups.size());
		for (final Map.Entry<String, List<Collection>> group : groups.entrySet()) {
			final List<Collection> members = group.getValue();
			if (members.size() == 1) {
				result.add(members.get(0));
			} else {
				final List<Long> ids = new ArrayList<Long>();
				// These start values let the first member set both dates.
				long creationDate = Long.MAX_VALUE;
				long refreshDate = 0;
				for (final Collection member : members) {
					ids.addAll(member.getCollectionIds());
					creationDate = Math.min(creationDate, member.getCreationDate().getTime());
					refreshDate = Math.max(refreshDate, member.getRefreshDate().getTime());
				}
				final String groupPath = group.getKey();
				// The name is the group path relative to the root, with leading separators
				// removed. For example, root /lib and group /lib/Series give /Series, then Series.
				String name = groupPath.substring(libraryPath.length());
				name = name.replaceAll("^[/\\\\]+", "");
				result.add(new Collection(ids, library.getId(), name, groupPath, creationDate, refreshDate));
			}
		}
		return result;
	}

	/**
	 * Groups collections from several libraries, each library separately and in order of first
	 * appearance. Collections whose library isn't found in the database are kept ungrouped.
	 */
	public static List<Collection> groupingCollectionFromMultiLibrary(final LibraryCollectionGrouping grouping,
			final List<Collection> collections) {
		final List<Collection> result = new ArrayList<Collection>();
		if (grouping == LibraryCollectionGrouping.NO) {
			// This branch also returns a new list, unlike groupingCollection, which returns its
			// input when grouping is off.
			result.addAll(collections);
		} else {
			final Map<Long, List<Collection>> byLibrary = new LinkedHashMap<Long, List<Collection>>();
			for (final Collection collection : collections) {
				List<Collection> libraryCollections = byLibrary.get(collection.getLibraryId());
				if (libraryCollections == null) {
					libraryCollections = new ArrayList<Collection>();
					byLibrary.put(collection.getLibraryId(), libraryCollections);
				}
				libraryCollections.add(collection);
			}
			final LibraryDBHelper helper = LibraryDBHelper.getInstance();
			for (final Map.Entry<Long, List<Collection>> entry : byLibrary.entrySet()) {
				final Library library = helper.findLibrary(entry.getKey());
				if (library != null) {
					result.addAll(groupingCollection(grouping, library, entry.getValue()));
				} else {
					result.addAll(entry.getValue());
				}
			}
		}
		return result;
	}

	/**
	 * @return the path of the first folder under the library root that holds this collection
	 */
	private static String getGroupPath(final String libraryPath, final String path) {
		// A null path, or one outside the root, is returned unchanged and forms a group of its
		// own.
		String result = path;
		if (libraryPath != null && path != null && path.startsWith(libraryPath)) {
			int start = libraryPath.length();
			// Skips any separators that follow the root, whether slash or backslash.
			while (start < path.length() && (path.charAt(start) == '/' || path.charAt(start) == '\\')) {
				start++;
			}
			int end = start;
			while (end < path.length() && path.charAt(end) != '/' && path.charAt(end) != '\\') {
				end++;
			}
			// Example: root /lib and path /lib/Series/Tome1 give start 5 at 'S' and end 11 at the
			// next '/', so the result is /lib/Series. A collection at the root itself gives end ==
			// start, so the result is the root path.
			result = path.substring(0, end);
		}
		return result;
	}

	private static boolean isComicFile(final ProviderEntry entry) {
		final String name = entry.getName().toLowerCase();
		// A comic file is a file that is not an image and passes the valid-file filter, so images
		// never count as comics.
		return entry.isFile() && !OnlyImageProviderEntryFilter.isImageFile(name) && ValidFileProviderEntryFilter.accept(name);
	}

	/**
	 * @return the sorted images of a folder comic, or null if the folder is not one
	 */
	private static ProviderEntry[] getPages(final Provider provider, final ProviderEntry folder, final View view) {
		// Called once for each subfolder, so each call costs one more provider listing.
		final ProviderEntry[] entries = provider.getFiles(folder.getPath(), view);
		final List<ProviderEntry> pages = new ArrayList<ProviderEntry>();
		if (entries != null) {
			for (final ProviderEntry entry : entries) {
				if (isComicFile(entry)) {
					// Any comic file makes the folder a container rather than a comic, even if
					// images came before it.
					return null;
				}
				if (entry.isFile() && OnlyImageProviderEntryFilter.isImageFile(entry.getName())) {
					pages.add(entry);
				}
			}
		}
		if (pages.isEmpty()) {
			return null;
		}
		final ProviderEntry[] result = pages.toArray(new ProviderEntry[pages.size()]);
		// Sorted so that the first page is the cover.
		Arrays.sort(result, WindowsExplorerFilenameComparator.INSTANCE);
		return result;
	}

	/**
	 * @return the image beside a comic file with the same name (without extension), if any
	 */
	private static ProviderEntry findCoverFile(final ProviderEntry[] entries, final String comicName) {
		final int dot = comicName.lastIndexOf('.');
		// The trailing dot keeps Tome1 from matching Tome10.jpg. For Tome1.cbz the prefix is
		// Tome1., which matches Tome1.jpg. A name with no dot, or starting with a dot, uses the
		// whole name. The image check then excludes the comic file itself.
		final String baseName = (dot > 0 ? comicName.substring(0, dot) : comicName) + ".";
		for (final ProviderEntry entry : entries) {
			final String name = entry.getName();
			if (entry.isFile() && name.startsWith(baseName) && OnlyImageProviderEntryFilter.isImageFile(name)) {
				return entry;
			}
		}
		return null;
	}

	private static View getView(final LibraryProgressDialog progress) {
		// The dialog's displayed view is passed to the provider to show errors.
		return progress != null ? progress.getDisplayedView() : null;
	}
}
