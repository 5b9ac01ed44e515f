/*
 * Presents a PDF file as an archive whose entries are its pages, recognised either by a .pdf name
 * ending or by the file's leading bytes. getFiles opens the document once and gives the same Pdf
 * object to one entry per page. The provider also keeps two bitmap size statistics, a persisted
 * one for pages and an in-memory one for covers, and the size and outcome methods route to one of
 * them by an isCover flag. preLoad creates both, so it must run before those methods or clean.
 */
package org.telderia.geek.bdviewer.provider.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.core.stats.PersistedBitmapSizeStat;
import org.telderia.geek.bdviewer.provider.ArchiveProvider;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class PdfProvider implements ArchiveProvider {
    private final static Logger LOG = LoggerBuilder.getLogger(PdfProvider.class.getName());
    private final static String[] SUPPORTED_EXTENSION = { ".pdf" };

    /**
     * Created in preLoad and stored in shared preferences under the PDF statistics keys, so its
     * figures survive restarts.
     */
    private BitmapSizeStat pageStat;
    /**
     * Created in preLoad without persistence, so cover figures start afresh each time.
     */
    private BitmapSizeStat coverStat;

    @Override
    public ProviderEntry[] getFiles(ProviderEntry file, String subDir) {
        // Stays null when the path is missing, the file does not exist, or opening or counting
        // fails; a document with zero pages yields an empty array instead.
        ProviderEntry[] result = null;
        String path = file.getLocalPath();
        if (path != null) {
            File f = new File(path);
            if (f.exists()) {
                try {
                    Pdf core = new Pdf(ChallengerViewer.getContext(), path);
                    if (core != null) {
                        int pageNum = core.countPages();

                        List<ProviderEntry> validImage = new ArrayList<ProviderEntry>();
                        for (int i = 0; i < pageNum; i++) {
                            // All entries share one Pdf instance, whose synchronized methods
                            // serialise page selection across them.
                            PdfProviderEntry pdfFile = new PdfProviderEntry(this, f.getName(), core, i, subDir);
                            validImage.add(pdfFile);
                        }
                        
                        result = validImage.toArray(new ProviderEntry[0]);
                    }
                } catch (Throwable t) {
                    LOG.error("Unable to open pdf file : " + f.getPath(), t);
                }
            }
        }

        return result;
    }

    @Override
    public boolean isSupportedFile(String fileName) {
        boolean found = false;
        if (fileName != null) {
            // Lowercasing makes the match case-insensitive, so "Book.PDF" is accepted.
            String fileNameMinus = fileName.toLowerCase();
            for (String s : SUPPORTED_EXTENSION) {
                if (fileNameMinus.endsWith(s)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    @Override
    public boolean isSupportedFile(byte[] datas) {
        // Expects at least five bytes and checks for the "%PDF-" header that begins PDF files.
        return datas[0] == '%' &&
               datas[1] == 'P' &&
               datas[2] == 'D' &&
               datas[3] == 'F' &&
               datas[4] == '-';
    }

    @Override
    public ProviderEntry getFile(ProviderEntry file, String subDir, String name) {
        return CompressedFileManager.getFile(this, file, subDir, name);
    }

    @Override
    public String getNameWithoutExtension(String entryName) {
        String result = entryName;
        if (entryName != null) {
            String fileNameMinus = entryName.toLowerCase();
            for (String s : SUPPORTED_EXTENSION) {
                if (fileNameMinus.endsWith(s)) {
                    // The index is found in the lowercased copy but cut from the original name, so
                    // the original case is kept: "Comic.PDF" gives index 5 and returns "Comic".
                    int idx = fileNameMinus.lastIndexOf(s);
                    if (idx != -1) {
                        result = entryName.substring(0, idx);
                    }
                    break;
                }
            }
        }
        
        return result;
    }

    /**
     * Picks the cover or page statistic by the flag and lets it bound the height for the given
     * pixel count.
     */
    public int computeMaxHeight(int pixels, int maxHeight, boolean isCover) {
        return isCover ? coverStat.computeMaxHeight(pixels, maxHeight) : pageStat.computeMaxHeight(pixels, maxHeight);
    }

    public int computeMaxWidth(int pixels, int maxWidth, boolean isCover) {
        return isCover ? coverStat.computeMaxWidth(pixels, maxWidth) : pageStat.computeMaxWidth(pixels, maxWidth);
    }

    /**
     * Records a failed surface against the cover or page statistic chosen by the flag; addSuccess
     * mirrors this for successes.
     */
    public void addFail(long surface, boolean isCover) {
        if (isCover) {
            coverStat.addFail(surface);
        } else {
            pageStat.addFail(surface);
        }
    }

    public void addSuccess(long surface, boolean isCover) {
        if (isCover) {
            coverStat.addSuccess(surface);
        } else {
            pageStat.addSuccess(surface);
        }
    }

    @Override
    public void preLoad(Activity context) {
        SharedPreferences preference = Preference.getPreference(context);
        
        this.pageStat = new PersistedBitmapSizeStat("PDF",
                preference,
                ChallengerViewer.PROPERTY_PDF_BITMAP_STAT_CUMULATED,
                ChallengerViewer.PROPERTY_PDF_BITMAP_STAT_COUNT);

        this.coverStat = new BitmapSizeStat();
    }

    @Override
    public void clean(Context context) {
        // Stops both statistics; preLoad must have run first or these fields are null.
        this.pageStat.stop();
        this.coverStat.stop();
    }

    @Override
    public boolean isFormatWithFixedHeader() {
        // True because PDF files are recognised by the fixed header checked in
        // isSupportedFile(byte[]).
        return true;
    }
}
