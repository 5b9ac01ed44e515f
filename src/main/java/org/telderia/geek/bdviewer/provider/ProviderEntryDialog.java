/*
 * A list activity that lets the user browse a Provider's folders and pick a file or folder,
 * returning the chosen path in the result intent. onCreate wires the buttons, action-bar colour
 * and long-press menu, then init runs provider.init in the background and picks a start path.
 * initList resolves that path, falling back to the root, and setDir fills three parallel lists
 * (item, path, mList) whose indexes match list rows. Taps, long presses and the back key each
 * fetch an entry with provider.getFile in a background task and then call setDir or update
 * selectedFile and the select button. The filter from getProviderEntryFilter decides, through
 * isFolderAccepted, whether folders can be chosen (add mode) or only files (open mode).
 */
package org.telderia.geek.bdviewer.provider;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.AsyncTaskWithProgressLoop;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.CustomListActivity;
import org.telderia.geek.bdviewer.gui.option.DefaultViewTheme;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;

public abstract class ProviderEntryDialog extends CustomListActivity {
	/**
	 * Intent extra keys: DIALOG_PROVIDER carries the provider type name back, RESULT_PATH the
	 * chosen path and START_PATH the optional folder to open first; COMPRESSED_ARCHIVE_PATH is
	 * removed from the intent before every RESULT_OK or browse result.
	 */
	public static final String DIALOG_PROVIDER = "DIALOG_PROVIDER";
	public static final String COMPRESSED_ARCHIVE_PATH = "COMPRESSED_ARCHIVE_PATH";
	public static final String RESULT_PATH = "RESULT_PATH";
	
	public static final String START_PATH = "START_PATH";

	private static final Logger LOG = LoggerBuilder.getLogger(ProviderEntryDialog.class.getName());

	/**
	 * ITEM_KEY and ITEM_IMAGE are the keys of each row map in mList, bound by the adapter to the
	 * row's text view and image view.
	 */
	public static final String ITEM_KEY = "key";
	private static final String ITEM_IMAGE = "image";
	/**
	 * Display labels of the two navigation rows that setDir puts above a non-root listing; their
	 * real targets are stored in path at the same index.
	 */
	public static final String ROOT_PATH = "/";
	public static final String PARENT_PATH = "../";
	/**
	 * Dialog id passed to CoreHelper.showDialog from init and handled in onCreateDialog and
	 * onPrepareDialog.
	 */
	public static final int DIALOG_MOUNT_POINT = 1; 
	/**
	 * Lower-case suffixes matched by getIconImageIdForFile after the name is lower-cased.
	 */
	private static final String CBR = ".cbr";
	private static final String RAR = ".rar";
	private static final String CBZ = ".cbz";
	private static final String ZIP = ".zip";
	private static final String CB7 = ".cb7";
	private static final String SEVENZ = ".7z";
	private static final String CBT = ".cbt";
	private static final String TAR = ".tar";
	private static final String PNG = ".png";
	private static final String BMP = ".bmp";
	private static final String GIF = ".gif";
	private static final String JPG = ".jpg";
	private static final String JPEG = ".jpeg";
	private static final String PDF = ".pdf";
	private static final String EPUB = ".epub";
	private static final String WEBP = ".webp";
	/**
	 * Lower bound for the tailMap calls in setDir, which list every key the comparator does not
	 * order before the empty string.
	 */
	private static final String EMPTY_STRING = "";

	/**
	 * Delegates to the shared comparator so the TreeMaps in setDir order names the same way
	 * Arrays.sort orders the entries.
	 */
	private static final Comparator<String> FILENAME_COMPARATOR = new Comparator<String>() {
		@Override
		public int compare(final String filename1, final String filename2) {
			return WindowsExplorerFilenameComparator.INSTANCE.compare(filename1, filename2);
		}
	};


	/**
	 * Filter shared by every instance; getProviderEntryFilter returns it unless a subclass
	 * overrides that method.
	 */
	private static final ValidFileProviderEntryFilter FILE_FILTER = new ValidFileProviderEntryFilter(true);

	private Provider provider;
	private String rootPath;
	/**
	 * Path of the folder being listed; set to the root in init, replaced in each setDir, and
	 * compared with rootPath by the back key.
	 */
	private String currentPath;
	/**
	 * Set by setDir only when a "../" row is added; the back key navigates to it and setDir uses
	 * it as the key into lastPositions.
	 */
	private String parentPath;
	/**
	 * item, path and mList are rebuilt together by each setDir, so row i of the list has label
	 * item[i], target path[i] and row map mList[i].
	 */
	private List<String> item = null;
	private List<String> path = null;
	private TextView myPath;
	private ArrayList<HashMap<String, Object>> mList;

	private Button selectButton;
	private Button cancelButton;
	private ProviderEntry selectedFile;
	/**
	 * Row position last tapped, stored under the folder the tap happened in; setDir reads it back
	 * under the new listing's parentPath and moves the list selection there.
	 */
	private HashMap<String, Integer> lastPositions = new HashMap<String, Integer>();

	/**
	 * Subclasses pass in the provider; its folder cache is cleared at construction, before init
	 * calls provider.init.
	 */
	public ProviderEntryDialog(final Provider provider) {
		this.provider = provider;
		provider.clearFolderCache();
	}

	
	protected Provider getProvider() {
		return provider;
	}


	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);

		myPath = (TextView) findViewById(R.id.path);

		selectButton = (Button) findViewById(R.id.fdButtonSelect);
		// Selection starts disabled; only a folder in add mode or a tapped file enables it.
		selectButton.setEnabled(false);
		selectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Returns only when something is selected; the launching intent is reused as the
				// result, carrying the path and the provider type name.
				if (selectedFile != null) {
					final Intent intent = getIntent();
					intent.removeExtra(COMPRESSED_ARCHIVE_PATH);
					intent.putExtra(RESULT_PATH, selectedFile.getPath());
					intent.putExtra(DIALOG_PROVIDER, provider.getType().name());
					setResult(RESULT_OK, intent);
					finish();
				}
			}

		});

		cancelButton = (Button) findViewById(R.id.fdButtonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				setResult(RESULT_CANCELED, getIntent());
				finish();
			}
		});
		
		// Apply summer theme to action bar 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Unknown or invalid stored theme names fall back to DEFAULT through the catch.
			final SharedPreferences pref = Preference.getPreference(this);
			final String defaultViewThemeString = pref.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME, DefaultViewTheme.DEFAULT.name());
			DefaultViewTheme theme;
			try {
				theme = DefaultViewTheme.valueOf(DefaultViewTheme.class, defaultViewThemeString);
			} catch (final Exception e) {
				theme = DefaultViewTheme.DEFAULT;
			}
			if (theme == DefaultViewTheme.COLORFUL) {
				final ActionBar actionBar = this.getActionBar();
				if (actionBar != null) {
					// Four action-bar colours from two flags: local or remote provider (a null
					// provider counts as local) and add or open mode; for example a remote
					// provider whose filter accepts folders gets summer_menu_add_other.
					boolean isLocal = true;
					if (provider != null) {
						isLocal = provider.isLocal();
					}

					final boolean isAddMode = getProviderEntryFilter().isFolderAccepted();
					if (isLocal) {
						if (isAddMode) {
							actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.summer_menu_add)));
						} else {
							actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.summer_menu_open_file)));
						}
					} else {
						if (isAddMode) {
							actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.summer_menu_add_other)));
						} else {
							actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.summer_menu_open_other)));
						}
					}
					actionBar.setDisplayShowTitleEnabled(false);
					actionBar.setDisplayShowTitleEnabled(true);
				}
			}
		}

		final ListView listView = getListView();
		listView.setLongClickable(true);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View v, final int position, final long id) {
				final ProviderEntryFilter providerEntryFilter = getProviderEntryFilter();
				// Long-press actions exist only in open mode; in add mode the method returns false
				// so the press is not consumed.
				final boolean isAddMode = providerEntryFilter.isFolderAccepted();
				boolean historyActionsSupport = false;
				if (!isAddMode) {
					String selectedPath = null;
					// An out-of-range position leaves selectedPath null, the task then yields a
					// null entry and no menu is shown.
					if ((ProviderEntryDialog.this.path != null) && (position >= 0) && (position < (ProviderEntryDialog.this.path.size()))) {
						selectedPath = ProviderEntryDialog.this.path.get(position);
					}
					final String finalSelectedPath = selectedPath;
					final ProviderEntryDialogListView listView = (ProviderEntryDialogListView) ProviderEntryDialog.this
							.getListView();
					// provider.getFile runs in doInBackground; the action menu is built in
					// onPostExecute once the entry is known.
					new AsyncTaskWithProgressLoop<Void, Void, CoreHelper.TaskResult<ProviderEntry>>(ProviderEntryDialog.this,
							false) {
						@Override
						protected CoreHelper.TaskResult<ProviderEntry> doInBackground(final Void... params) {
							ProviderEntry providerEntry = null;
							if (finalSelectedPath != null) {
								try {
									providerEntry = provider.getFile(finalSelectedPath, listView);
								} catch (final Exception e) {
									return new CoreHelper.TaskResult<ProviderEntry>(null, e);
								}
							}
							return new CoreHelper.TaskResult<ProviderEntry>(providerEntry);
						}

						@Override
						public void onPostExecute(final CoreHelper.TaskResult<ProviderEntry> result) {
							final Exception exception = result.getException();
							if (exception != null) {
								ProviderEntryDialog.LOG.error("Unable to find file", exception);
								CoreHelper.showErrorToast(getListView(), "Unable to find file", exception);
							}
							final ProviderEntry file = result.getResult();

							if (file != null) {
								final boolean isFolder = file.isFolder();
								// Folders and files use different action arrays, but the switch
								// below reads which as 0 for open and 1 for browse in both.
								final int longPressActionsRId = isFolder ? R.array.long_press_folder_actions : R.array.long_press_file_actions;
								new AlertDialog.Builder(ProviderEntryDialog.this).setItems(longPressActionsRId, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										switch (which) {
											// Open
											case 0 : {
												if (isFolder) {
													// Opening a folder reuses onListItemClick with the
													// same position, so it navigates exactly as a tap
													// would.
													onListItemClick(listView, v, position, id);
												} else {
													final Intent intent = getIntent();
													intent.removeExtra(COMPRESSED_ARCHIVE_PATH);
													intent.putExtra(RESULT_PATH, file.getPath());
													intent.putExtra(DIALOG_PROVIDER, provider.getType().name());
													setResult(RESULT_OK, intent);
													finish();
												}
												break;
											}
											// Browse...
											case 1 : {
												final Intent intent = getIntent();
												intent.removeExtra(COMPRESSED_ARCHIVE_PATH);
												// Browse returns a folder itself, or the containing
												// folder of a file, with the RESULT_ADD_LIBRARY code
												// instead of RESULT_OK.
												intent.putExtra(RESULT_PATH, isFolder ? file.getPath() : file.getParent());
												intent.putExtra(DIALOG_PROVIDER, provider.getType().name());
												// Result code asking the caller to browse the returned location
												setResult(ChallengerViewer.RESULT_ADD_LIBRARY, intent);
												finish();
												break;
											}
										}
									}
								}).show();
							}
							super.onPostExecute(result);
						}
					}.execute();
					// Reports the press as handled right away, before the background lookup
					// finishes.
					historyActionsSupport = true;
				}
				// Long click event was handled if history actions were supported 
				return historyActionsSupport;
			}
		});

		init();
	}
	
	
	/**
	 * Runs provider setup off the UI thread, then chooses between the mount-point dialog and
	 * initList.
	 */
	protected void init() {
		new AsyncTaskWithProgressLoop<Void, Void, String>(this, false) {

			@Override
			public String doInBackground(final Void... params) {
				// Provider properties come from the launching intent and must be applied before
				// getRoot is read.
				final PropertyProvider propertyProvider = PropertyProviderFactory.getProvider(getIntent());
				provider.init(ProviderEntryDialog.this, propertyProvider);
				rootPath = provider.getRoot();
				currentPath = rootPath;
				
				String startPath = getIntent().getStringExtra(START_PATH);
				// Non-FILE providers default to their root; a FILE provider keeps a null start
				// path so onPostExecute shows the location chooser.
				if ((startPath == null) && (provider.getType() != Provider.Type.FILE)) {
					startPath = rootPath;
				}
				// Preset to canceled so that leaving by any route other than the select button
				// reports RESULT_CANCELED.
				setResult(RESULT_CANCELED, getIntent());
				return startPath;
			}
			
			@Override
			public void onPostExecute(String startPath) {
				super.onPostExecute(startPath);
				// For example, a FILE provider started with a START_PATH whose folder no longer
				// exists fails File.exists and gets the location chooser.
				if ((provider.getType() == Provider.Type.FILE) && ((startPath == null) || (!new File(startPath).exists()))){
					CoreHelper.showDialog(ProviderEntryDialog.this, DIALOG_MOUNT_POINT);
				} else {
					initList(startPath);
				}
			}
			
		}.execute();
	}
	
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		switch (id) {
			case DIALOG_MOUNT_POINT : {
				// Cancelling the chooser finishes the activity, since no listing has been loaded
				// at that point.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						setResult(RESULT_CANCELED, getIntent());
						finish();
					}
				});
				break;
			}
		}
		super.onPrepareDialog(id, dialog);
	}
	
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_MOUNT_POINT : {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.location);
				final List<String> items = new ArrayList<String>();
				// Row order is local root, then internal SD if found, then external SD if found;
				// the indexes in onClick below depend on this order.
				items.add(getString(R.string.option_cache_location_local) + " [/]");
				
				final String internalSdCardPath = CoreHelper.getInternalSdCacheFolder(this);
				if (internalSdCardPath != null) {
					items.add(getString(R.string.option_cache_location_internal_sdcard) + " [" + internalSdCardPath + ']');
				}
				
				// The external path is derived from the internal path, so sdCardPath stays null
				// whenever no internal folder is found.
				String sdCardPath = CoreHelper.getInternalSdCacheFolder(this);
				if (sdCardPath != null) {
					sdCardPath = CoreHelper.getExternalSdCacheFolder(this, sdCardPath);
					if (sdCardPath != null) {
						items.add(getString(R.string.option_cache_location_sdcard) + " [" + sdCardPath + ']');
					}
				}
				final String sdCardPathFinal = sdCardPath;
				builder.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CoreHelper.dismissDialog(dialog);
						// which is the index into items; with both SD folders found, 1 opens the
						// internal path and 2 the external one.
						switch (which) {
							// Local root
							case 0 : {
								initList(rootPath);
								break;
							}
							// Internal SD card, or the external one when there is no internal one
							case 1 : {
								if (internalSdCardPath != null) {
									initList(internalSdCardPath);
								} else {
									initList(sdCardPathFinal);
								}
								break;
							}
							// External SD card
							case 2 : {
								initList(sdCardPathFinal);
								break;
							}
						}
					}
				});
				dialog = builder.create();
				break;
			}
		}
		return dialog;
	}

	
	/**
	 * Resolves startPath to an entry and lists it when it is a folder; a null path, a failed
	 * lookup or a file lists rootPath instead.
	 */
	private void initList(final String startPath) {
		new AsyncTaskWithProgressLoop<Void, Void, CoreHelper.TaskResult<ProviderEntry>>(this, true) {
			
			@Override
			public void onPreExecute() {
				super.onPreExecute();
				// Selection is reset before the lookup, so a previous choice cannot be returned
				// while the new listing loads.
				selectButton.setEnabled(false);
				cancelButton.setEnabled(true);
			}
			
			@Override
			public CoreHelper.TaskResult<ProviderEntry> doInBackground(final Void... params) {
				final ListView listView = getListView();
				ProviderEntry providerEntry = null;
				if (startPath != null) {
					try {
						providerEntry = provider.getFile(startPath, listView);
					} catch (final Exception e) {
						return new CoreHelper.TaskResult<ProviderEntry>(null, e);
					}
				}
				return new CoreHelper.TaskResult<ProviderEntry>(providerEntry);
			}
			
			
			@Override
			public void onPostExecute(final CoreHelper.TaskResult<ProviderEntry> result) {
				final Exception exception = result.getException();
				if (exception != null) {
					LOG.error("Unable to find file", exception);
					CoreHelper.showErrorToast(getListView(), "Unable to find file", exception);
				}
				final ProviderEntry providerEntry = result.getResult();
				if (providerEntry != null) {
					final ProviderEntryFilter providerEntryFilter = getProviderEntryFilter();
					// In add mode a folder start path becomes the preselected choice at once.
					if (providerEntry.isFolder() && providerEntryFilter.isFolderAccepted()) {
						selectButton.setEnabled(true);
						selectedFile = providerEntry;
					}
				}

				// This task's progress dialog is handed to the next task or to setDir, so the
				// chained steps share it.
				final ProgressDialog progDialog = getProgressDialog();
				
				if ((providerEntry != null) && providerEntry.isFolder()) {
					setDir(providerEntry, progDialog);
				} else {
					new AsyncTaskWithProgressLoop<Void, Void, CoreHelper.TaskResult<ProviderEntry>>(ProviderEntryDialog.this,
							progDialog, false) {
						@Override
						protected CoreHelper.TaskResult<ProviderEntry> doInBackground(final Void... arg0) {
							try {
								return new CoreHelper.TaskResult<ProviderEntry>(provider.getFile(rootPath, getListView()));
							} catch (Exception e) {
								return new CoreHelper.TaskResult<ProviderEntry>(null, e);
							}
						}

						@Override
						protected void onPostExecute(final CoreHelper.TaskResult<ProviderEntry> result) {
							final Exception exception = result.getException();
							if (exception != null) {
								CoreHelper.showErrorToast(getListView(), "Unable to find file", exception);
							}
							final ProviderEntry providerEntry = result.getResult();
							if (providerEntry != null) {
								setDir(providerEntry, getProgressDialog());
							} else {

								// super.onPostExecute runs only when the root lookup also yields
								// nothing; on success the progress dialog goes to setDir instead.
								super.onPostExecute(result);
							}
						}
					}.execute();
				}
			}
		}.execute();
	}


	/**
	 * Replaces the listing with the entries of dir; the heavy listing runs in doInBackground and
	 * the adapter is attached in onPostExecute.
	 */
	private void setDir(final ProviderEntry dir, final ProgressDialog progDialog) {
		if (dir != null) {
			new AsyncTaskWithProgressLoop<Void, Void, ProviderEntryDialogAdapter>(this, progDialog, false) {
				@Override
				public void onPreExecute() {
					super.onPreExecute();
					myPath.setText(getText(R.string.location) + ": " + (dir != null ? dir.getName() : ""));
					getListView().setFastScrollEnabled(true);
				}

				@Override
				public ProviderEntryDialogAdapter doInBackground(final Void... params) {
					// currentPath changes here, in the background, so onListItemClick must record
					// lastPositions under the old value before calling setDir.
					currentPath = dir != null ? dir.getPath() : null;
					item = new ArrayList<String>();
					path = new ArrayList<String>();
					mList = new ArrayList<HashMap<String, Object>>();

					final ProviderEntryDialogListView listView = (ProviderEntryDialogListView) getListView();

					final ProviderEntry[] directories = provider.getFiles(currentPath, getProviderEntryFilter(), listView);
					if (provider.shouldSortEntriesInBrowser()) {
						// When the provider asks for sorting, entries are also grouped below into
						// folders, streams and files.
						Arrays.sort(directories, WindowsExplorerFilenameComparator.INSTANCE);
					}

					final String root = rootPath;
					// A non-root listing gets a "/" row when the provider has a root, then a "../"
					// row when the parent is known and differs from the current path; each label
					// and its target are added in the same order.
					if ((currentPath != null) && (!currentPath.equals(root))) {
						if (provider.getRoot() != null) {
							item.add(ROOT_PATH);
							addItem(ROOT_PATH, R.drawable.icon_folder);
							path.add(root);
						}

						final String parent = dir.getParent();
						if ((parent != null) && (!parent.equals(currentPath))) {
							path.add(parent);
							parentPath = parent;
							item.add(PARENT_PATH);
							addItem(PARENT_PATH, R.drawable.icon_folder);
						}
					}

					// The adapter holds the mList reference, so rows appended after this line
					// still appear in it.
					final ProviderEntryDialogAdapter fileList = new ProviderEntryDialogAdapter(ProviderEntryDialog.this, mList,
							R.layout.file_dialog_row, new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] { R.id.fdrowtext,
									R.id.fdrowimage });
					// Position -1 means no highlighted row.
					fileList.setPosition(-1);

					if (provider.shouldSortEntriesInBrowser()) {
						// Pairs of maps per group, name to name for labels and name to path for
						// targets; keyed by name, so entries whose names compare equal collapse,
						// the later one's path winning.
						final TreeMap<String, String> dirs = new TreeMap<String, String>(FILENAME_COMPARATOR);
						final TreeMap<String, String> dirsPathMap = new TreeMap<String, String>(FILENAME_COMPARATOR);
						final TreeMap<String, String> streams = new TreeMap<String, String>(FILENAME_COMPARATOR);
						final TreeMap<String, String> streamsPathMap = new TreeMap<String, String>(FILENAME_COMPARATOR);
						final TreeMap<String, String> files = new TreeMap<String, String>(FILENAME_COMPARATOR);
						final TreeMap<String, String> filesPathMap = new TreeMap<String, String>(FILENAME_COMPARATOR);

						for (final ProviderEntry directory : directories) {
							final String filename = directory.getName();
							if (directory.isFolder()) {
								if (directory.isStream()) {
									streams.put(filename, filename);
									streamsPathMap.put(filename, directory.getPath());
								} else {
									dirs.put(filename, filename);
									dirsPathMap.put(filename, directory.getPath());
								}
							} else {
								files.put(filename, filename);
								filesPathMap.put(filename, directory.getPath());
							}
						}
						// Rows come out as folders, then streams, then files, each in comparator
						// order; the labels, paths and row maps are filled in the same order so
						// indexes line up.
						item.addAll(dirs.tailMap(EMPTY_STRING).values());
						item.addAll(streams.tailMap(EMPTY_STRING).values());
						item.addAll(files.tailMap(EMPTY_STRING).values());

						path.addAll(dirsPathMap.tailMap(EMPTY_STRING).values());
						path.addAll(streamsPathMap.tailMap(EMPTY_STRING).values());
						path.addAll(filesPathMap.tailMap(EMPTY_STRING).values());

						for (final String directoryName : dirs.tailMap(EMPTY_STRING).values()) {
							addItem(directoryName, R.drawable.icon_folder);
						}

						for (final String streamName : streams.tailMap(EMPTY_STRING).values()) {
							addItem(streamName, R.drawable.icon_stream);
						}

						for (final String fileName : files.tailMap(EMPTY_STRING).values()) {
							addItem(fileName, getIconImageIdForFile(fileName));
						}
					} else {
						// Without sorting the provider's own order is kept, with folders, streams
						// and files mixed.
						for (final ProviderEntry directory : directories) {
							final String filename = directory.getName();
							if (directory.isFolder()) {
								item.add(filename);
								path.add(directory.getPath());
								if (directory.isStream()) {
									addItem(filename, R.drawable.icon_stream);
								} else {
									addItem(filename, R.drawable.icon_folder);
								}
							} else {
								item.add(filename);
								path.add(directory.getPath());
								addItem(filename, getIconImageIdForFile(filename));
							}
						}
					}
					return fileList;
				}

				@Override
				public void onPostExecute(final ProviderEntryDialogAdapter fileList) {
					super.onPostExecute(fileList);
					final ProviderEntryDialogListView listView = (ProviderEntryDialogListView) getListView();
					final ProviderEntryFilter providerEntryFilter = getProviderEntryFilter();
					// In add mode the folder just listed becomes the selected choice.
					if (dir.isFolder() && providerEntryFilter.isFolderAccepted()) {
						selectButton.setEnabled(true);
						selectedFile = dir;
					}
					final Integer position = lastPositions.get(ProviderEntryDialog.this.parentPath);
					if (position != null) {
						listView.setSelection(position);
					}
					fileList.notifyDataSetChanged();
					listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					// The adapter is attached last, after selection and choice mode; the section
					// indexer is then rebuilt for fast scroll over the new rows.
					setListAdapter(fileList);
					listView.invalidateSectionIndexer();
				}
			}.execute();
		}
	}


	/**
	 * Subclasses override this to change which entries setDir lists and, through isFolderAccepted,
	 * whether folders can be chosen.
	 */
	protected ProviderEntryFilter getProviderEntryFilter() {
		return FILE_FILTER;
	}

	/**
	 * Case-insensitive suffix match where the first match wins; for example "Vol1.CBZ" becomes
	 * "vol1.cbz" and gets icon_cbz, while a null or unmatched name keeps icon_default.
	 */
	private int getIconImageIdForFile(String fileName) {
		int iconImageId = R.drawable.icon_default;
		if(fileName != null) {
			fileName = fileName.toLowerCase();
			if (fileName.endsWith(JPG) || fileName.endsWith(JPEG)) {
				iconImageId = R.drawable.icon_jpg;
			} else if (fileName.endsWith(PNG)) {
				iconImageId = R.drawable.icon_png;
			} else if (fileName.endsWith(GIF)) {
				iconImageId = R.drawable.icon_gif;
			} else if (fileName.endsWith(BMP)) {
				iconImageId = R.drawable.icon_bmp;
			} else if (fileName.endsWith(WEBP)) {
				iconImageId = R.drawable.icon_webp;
			} else if (fileName.endsWith(CBR)) {
				iconImageId = R.drawable.icon_cbr;
			} else if (fileName.endsWith(RAR)) {
				iconImageId = R.drawable.icon_rar;
			} else if (fileName.endsWith(CBZ)) {
				iconImageId = R.drawable.icon_cbz;
			} else if (fileName.endsWith(ZIP)) {
				iconImageId = R.drawable.icon_zip;
			} else if (fileName.endsWith(PDF)) {
				iconImageId = R.drawable.icon_pdf;
			} else if (fileName.endsWith(EPUB)) {
				iconImageId = R.drawable.icon_epub;
			} else if (fileName.endsWith(CBT)) {
				// .cbt and .tar share the tar icon, as .cb7 and .7z share the 7z icon.
				iconImageId = R.drawable.icon_tar;
			} else if (fileName.endsWith(TAR)) {
				iconImageId = R.drawable.icon_tar;
			} else if (fileName.endsWith(CB7)) {
				iconImageId = R.drawable.icon_7z;
			} else if (fileName.endsWith(SEVENZ)) {
				iconImageId = R.drawable.icon_7z;
			}
		}
		return iconImageId;
	}
	

	/**
	 * Appends only the row map; callers keep item and path in step themselves.
	 */
	private void addItem(final String fileName, final int imageId) {
		final HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, fileName);
		item.put(ITEM_IMAGE, imageId);
		mList.add(item);
	}

	
	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		String selectedPath = null;
		if ((path != null) && (position >= 0) && (position < (path.size()))) {
			selectedPath = path.get(position);
		}
		final String finalSelectedPath = selectedPath;
		final ProviderEntryDialogListView listView = (ProviderEntryDialogListView) getListView();
		new AsyncTaskWithProgressLoop<Void, Void, CoreHelper.TaskResult<ProviderEntry>>(this, false) {
			@Override
			protected CoreHelper.TaskResult<ProviderEntry> doInBackground(final Void... params) {
				ProviderEntry providerEntry = null;
				if (finalSelectedPath != null) {
					try {
						providerEntry = provider.getFile(finalSelectedPath, listView);
					} catch (final Exception e) {
						return new CoreHelper.TaskResult<ProviderEntry>(null, e);
					}
				}
				return new CoreHelper.TaskResult<ProviderEntry>(providerEntry);
			}

			@Override
			public void onPostExecute(final CoreHelper.TaskResult<ProviderEntry> result) {
				final Exception exception = result.getException();
				if (exception != null) {
					LOG.error("Unable to find file", exception);
					CoreHelper.showErrorToast(getListView(), "Unable to find file", exception);
				}
				final ProviderEntry file = result.getResult();
				if (file != null) {
					final ProviderEntryFilter providerEntryFilter = getProviderEntryFilter();
					final ProviderEntryDialogAdapter providerEntryDialogAdapter = (ProviderEntryDialogAdapter) getListAdapter();
					if (file.isFolder()) {
						if (providerEntryFilter.isFolderAccepted()) {
							// Add mode: the tapped folder is highlighted and selected, and setDir
							// then lists it and selects it again once loaded.
							selectedFile = file;
							v.setSelected(true);
							providerEntryDialogAdapter.setPosition(position);
							providerEntryDialogAdapter.notifyDataSetChanged();
							listView.invalidateSectionIndexer();
							selectButton.setEnabled(true);
						} else {
							// Open mode: folders cannot be chosen, so the highlight is cleared and
							// select is disabled before navigating.
							providerEntryDialogAdapter.setPosition(-1);
							ProviderEntryDialog.this.unselect();
						}
						// Recorded before setDir, because setDir overwrites currentPath with the
						// folder being entered.
						lastPositions.put(currentPath, position);
						setDir(file, getProgressDialog());
					} else {
						super.onPostExecute(result);
						// A file tap does not navigate; it becomes the choice that the select
						// button returns.
						selectedFile = file;
						v.setSelected(true);
						providerEntryDialogAdapter.setPosition(position);
						providerEntryDialogAdapter.notifyDataSetChanged();
						listView.invalidateSectionIndexer();
						selectButton.setEnabled(true);
					}
				} else {
					super.onPostExecute(result);
				}
			}
		}.execute();
	}


	/**
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back from a non-root folder lists parentPath instead of closing; at the root or with no
		// current path the default handling runs.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Select is disabled first in both branches; in add mode the next setDir enables it
			// again.
			unselect();
			if ((currentPath == null) || (currentPath.equals(rootPath))) {
				result = super.onKeyDown(keyCode, event);
			} else {
				new AsyncTaskWithProgressLoop<Void, Void, CoreHelper.TaskResult<ProviderEntry>>(this, false) {
					@Override
					protected CoreHelper.TaskResult<ProviderEntry> doInBackground(final Void... arg0) {
						try {
							return new CoreHelper.TaskResult<ProviderEntry>(provider.getFile(parentPath, getListView()));
						} catch (Exception e) {
							return new CoreHelper.TaskResult<ProviderEntry>(null, e);
						}
					}

					@Override
					protected void onPostExecute(final CoreHelper.TaskResult<ProviderEntry> result) {
						final Exception exception = result.getException();
						if (exception != null) {
							LOG.error("Unable to find file", exception);
							CoreHelper.showErrorToast(getListView(), "Unable to find file", exception);
						}
						final ProviderEntry providerEntry = result.getResult();
						if (providerEntry != null) {
							setDir(providerEntry, getProgressDialog());
						} else {
							super.onPostExecute(result);
						}
					}
				}.execute();
			}
		} else if(keyCode == KeyEvent.KEYCODE_MENU){
			// The menu key closes the dialog with a canceled result.
			setResult(RESULT_CANCELED, getIntent());
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}


	private void unselect() {
		selectButton.setEnabled(false);
	}

	/**
	 * Returns null when the view has no such text view or its text is null.
	 */
	protected static String getTextValue(final View view, final int textViewId){
		String text = null;
		final TextView textView = (TextView)view.findViewById(textViewId);
		if(textView != null){
			final CharSequence cs = textView.getText();
			if(cs != null){
				text = cs.toString();
			}
		}
		return text;
	}
	
	/**
	 * Does nothing when the view has no text view with that id.
	 */
	protected static void setTextValue(final View view, final int textViewId, final String value){
		final TextView textView = (TextView)view.findViewById(textViewId);
		if(textView != null){
			textView.setText(value);
		}
	}


	/**
	 * Returns false for an unchecked box and for a view with no check box of that id.
	 */
	protected static boolean getBooleanValue(final View view, final int checkBoxViewId) {
		boolean returnValue = false;
		final CheckBox checkBoxView = (CheckBox)view.findViewById(checkBoxViewId);
		if(checkBoxView != null){
			returnValue = checkBoxView.isChecked();
		}
		return returnValue;
	}


	/**
	 * Does nothing when the view has no check box with that id.
	 */
	protected static void setBooleanValue(final View view, final int checkBoxViewId, final boolean value) {
		final CheckBox checkBoxView = (CheckBox)view.findViewById(checkBoxViewId);
		if(checkBoxView != null){
			checkBoxView.setChecked(value);
		}
	}
}
