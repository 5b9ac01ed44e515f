/*
 * Lists the entries of a local .cbt or .tar archive and wraps each one as a TarProviderEntry.
 * getFiles reads every header through getEntries, sorts the headers by name with COMPARATOR, and
 * keeps only the entries IMAGE_FILTER accepts, so the returned array is already in display order.
 * getEntryName flattens an entry path into a single file name, which TarProviderEntry uses for its
 * cache file and its identifiers. Reading an entry's content is left to the entries themselves.
 */
package org.telderia.geek.bdviewer.provider.tar;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ArchiveProvider;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.OnlyImageProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;

public final class TarProvider implements ArchiveProvider {

  private static final Logger LOG = LoggerBuilder.getLogger(TarProvider.class.getName());
  /**
   * Matched case-insensitively against the end of the path, both in isSupportedFile and in
   * getNameWithoutExtension.
   */
  private static final String[] SUPPORTED_EXTENSION = new String[] { ".cbt", ".tar" };
  /**
   * Orders the headers by name before they are filtered, which fixes the order of the returned
   * entries.
   */
  private static final Comparator<TarArchiveEntry> COMPARATOR =
    new TarEntryComparator();
  private static final ProviderEntryFilter IMAGE_FILTER = new OnlyImageProviderEntryFilter(false);

  @Override
  public boolean isFormatWithFixedHeader() {
    return false;
  }

  @Override
  public ProviderEntry[] getFiles(ProviderEntry entry, String cacheDir) {
    // Stays null when localPath is null, the file is missing, or any Throwable is caught. An
    // archive with no accepted entries yields an empty array instead.
    ProviderEntry[] result = null;
    String localPath = entry.getLocalPath();
    if (localPath != null) {
      File localFile = new File(localPath);
      if (localFile.exists()) {
        try {
          BufferedInputStream in = new BufferedInputStream(new FileInputStream(localFile));
          TarArchiveInputStream tarFile = new TarArchiveInputStream(in);
          if (tarFile != null) {
            Enumeration<? extends TarArchiveEntry> enumeration = getEntries(tarFile);
            if (enumeration != null) {
              List<? extends TarArchiveEntry> list = Collections.list(enumeration);
              // Sorting happens before filtering, so the filtered list keeps the comparator order.
              // Null headers sort last.
              Collections.sort(list, COMPARATOR);
              List<ProviderEntry> validEntries = new ArrayList<ProviderEntry>();
              for(TarArchiveEntry entryListItem : list) {
                if (entryListItem != null) {
                  // The archive path is stored so the entry can reopen and rescan the tar later.
                  // The archive's file name becomes the entry's cache subfolder.
                  TarProviderEntry tarEntry = new TarProviderEntry(localFile.getName(), localPath, entryListItem, cacheDir);
                  // Add valid images only
                  if (IMAGE_FILTER.accept(tarEntry)) {
                    validEntries.add(tarEntry);
                  }
                }
              }
              result = validEntries.toArray(new ProviderEntry[0]);
            }
            tarFile.close();
          }
        } catch (Throwable t) {
          LOG.error("Unable to open tar file : " + localFile.getPath(), t);
        }
      }
    }

    return result;
  }

  /**
   * Reads the stream sequentially to the end of the archive, where getNextTarEntry returns null,
   * and collects every header, directories included. It never returns null. Wrapping the list as
   * an Enumeration lets getFiles rebuild it with Collections.list.
   */
  private Enumeration<? extends TarArchiveEntry> getEntries(TarArchiveInputStream tarFile) throws IOException {
    List<TarArchiveEntry> list = new ArrayList<TarArchiveEntry>();
    TarArchiveEntry tarArchiveEntry;
    do {
      tarArchiveEntry = tarFile.getNextTarEntry();
      if (tarArchiveEntry != null) {
        list.add(tarArchiveEntry);
      }
    } while(tarArchiveEntry != null);
    return Collections.enumeration(list);
  }

  @Override
  public boolean isSupportedFile(String path) {
    boolean result = false;
    if (path != null) {
      // Lower-casing lets "Book.CBT" match ".cbt".
      String filenameMinus = path.toLowerCase();
      for(String str : SUPPORTED_EXTENSION) {
        if (filenameMinus.endsWith(str)) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Replaces both forward slashes and backslashes with the marker "-C_V-", so "ch1/p01.jpg"
   * becomes "ch1-C_V-p01.jpg". The result has no separators and can be used as one file name
   * inside the cache folder.
   */
  static String getEntryName(TarArchiveEntry entry) {
    return entry.getName().replaceAll("/", "-C_V-").replaceAll("\\\\", "-C_V-");
  }

  @Override
  public boolean isSupportedFile(byte[] bytes) {
    // Accepts any bytes without inspecting them.
    return true;
  }

  @Override
  public ProviderEntry getFile(ProviderEntry entry, String cachePath, String path) {
    return CompressedFileManager.getFile(this, entry, cachePath, path);
  }

  @Override
  public String getNameWithoutExtension(String path) {
    String result = path;
    if (path != null) {
      String filenameMinus = path.toLowerCase();
      for(String str : SUPPORTED_EXTENSION) {
        if (filenameMinus.endsWith(str)) {
          // endsWith has already matched, so lastIndexOf finds the suffix at the end. For example,
          // "Comic.Tar" gives pos 5 and the result "Comic". The substring is cut from the original
          // path, so the case is kept.
          int pos = filenameMinus.lastIndexOf(str);
          if (pos != -1) {
            result = path.substring(0, pos);
          }
          break;
        }
      }
    }

    return result;
  }

  @Override
  public void preLoad(Activity activity) {
    // Nothing to do
  }

  @Override
  public void clean(Context context) {
    // Nothing to do
  }

  /**
   * A null entry sorts after any non-null one; two non-null entries compare by name only.
   */
  private static final class TarEntryComparator implements Comparator<TarArchiveEntry> {

    @Override
    public int compare(TarArchiveEntry lhs, TarArchiveEntry rhs) {
      int i;
      if(rhs != null) {
        if(lhs != null) {
          String lhsName = lhs.getName();
          String rhsName = rhs.getName();
          i = WindowsExplorerFilenameComparator.INSTANCE.compare(lhsName, rhsName);
        } else {
          i = 1;
        }
      } else {
        i = -1;
      }
      return i;
    }
  }

}
