/*
 * Renders a single PDF page as a JPEG, either into a cache file or into a byte array. The path
 * getters go through getExtractedLocalPath, which builds a cache file name from the page number,
 * the kind of image (page, cover or thumbnail), the scale and the upscale preference. It renders
 * only when that file is missing, writing to a temporary file and renaming it afterwards. The
 * static synchronized extract method sizes the bitmap from the screen, the display DPI and the
 * page size, optionally enlarges small pages, and asks the provider for memory limits. It retries
 * after OutOfMemoryError and reports each outcome to the provider. cleanLocalData deletes the
 * plain page, cover and thumbnail files and their temporary companions.
 */
package org.telderia.geek.bdviewer.provider.pdf;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.option.BitmapScale;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.FileHelper;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * Entry of a pdf document.
 */
public final class PdfProviderEntry implements ProviderEntry {

    private static final Logger LOG = LoggerBuilder.getLogger(PdfProviderEntry.class.getName());

    public static final String SEPARATOR = File.separator;

    /** Folder used to cache pdf files information. */
    private static final String PDF_FOLDER = "Pdf";

    /** Number of try to extract a pdf. */
    private static final int PDF_EXTRACT_TRY_LIMIT = 10;

    /** Suffix for cover image. */
    private static final String COVER_SUFFIX = "_cover";

    /** Suffix for thumbnail image. */
    private static final String THUMBNAIL_SUFFIX = "_thumb";

    /** Default pdf DPI (72 is the default). */
    private static final int PDF_DEFAULT_DPI = 72;

    /** Required ratio for extracted cover image. */
    private static final float PDF_COVER_RATIO = 0.34f;

    /** Required ratio for extracted thumbnail image. */
    private static final float PDF_THUMBNAIL_RATIO = 0.1f;

    /** Extension of extracted pdf pages. */
    private static final String EXTRACTED_FILE_NAME_EXTENSION = ".jpg";

    /** Raw pdf file. */
    private final Pdf core;

    /**
     * Name of the PDF document; getParent returns it, so it names the cache subfolder, and it also
     * appears in extract's error log.
     */
    private String fileName;

    /**
     * Page number passed to every Pdf call and formatted into the entry name by getName.
     */
    private int page;

    /**
     * Supplies memory-based size limits to extract and receives the pixel counts of successful and
     * failed renders.
     */
    private PdfProvider provider;

    private String cacheRoot;

    /** Separator used between image item for upscale. */
    private static final String CACHE_NAME_ITEM_SEPARATOR = "@";

    /** Type d'image à extraire. */
    private enum ExtractTarget {
        /**
         * NORMAL uses the user's scale and upscale preferences. COVER and THUMBNAIL use fixed
         * ratios with no upscale, add a suffix to the file name, and are passed to extract with
         * the cover flag set.
         */
        NORMAL, COVER, THUMBNAIL
    }

    /**
     * Only stores references; nothing is rendered until a path or data is requested.
     */
    public PdfProviderEntry(final PdfProvider currentProvider, final String archiveFilename, final Pdf pdf,
            final int pos, final String extractCacheRoot) {
        super();

        this.provider = currentProvider;
        this.fileName = archiveFilename;
        this.core = pdf;
        this.page = pos;
        this.cacheRoot = extractCacheRoot;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalPathForThumbnail() {
        return getLocalPathForThumbnail(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalPathForThumbnail(LibraryProgressItem libraryItem) {
        // The progress item is ignored; the thumbnail is rendered at a tenth of the screen size.
        return getExtractedLocalPath(ExtractTarget.THUMBNAIL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalPathForCover() {
        return getLocalPathForCover(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalPathForCover(LibraryProgressItem libraryItem) {
        return getExtractedLocalPath(ExtractTarget.COVER);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void download(final String destinationRoot, final ProgressDialog progDialog) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalPath() {
        // The cast selects the LibraryProgressItem overload; a bare null would be ambiguous with
        // the ProgressDialog overload.
        return getLocalPath((LibraryProgressItem)null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalPath(final ProgressDialog progDialog) {
        return getExtractedLocalPath(ExtractTarget.NORMAL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalPath(LibraryProgressItem libraryItem) {
        return getExtractedLocalPath(ExtractTarget.NORMAL);
    }

    /**
     * Returns the absolute path of the cached JPEG for the target. It returns null when anything
     * thrown inside the try, including an Error, is caught and logged.
     */
    public String getExtractedLocalPath(ExtractTarget target) {
        String path = null;
        OutputStream itemOutput = null;
        try {
            File pdfCacheRootFolder = new File(this.cacheRoot + SEPARATOR + PDF_FOLDER);

            if (!pdfCacheRootFolder.exists()) {
                pdfCacheRootFolder.mkdirs();
            }

            String parent = getParent();
            File extractCacheFolder = new File(pdfCacheRootFolder, parent);
            if (!extractCacheFolder.exists()) {
                extractCacheFolder.mkdirs();
            }

            // This local variable shadows the field; the extract call below uses this.fileName so
            // that it still receives the document name.
            String fileName = getName();

            // The scale is needed before the switch because NORMAL file names embed it, and again
            // when extract sizes the bitmap.
            float currentScale = getTargetScale(target);

            File extractedFile = null;
            File extractedTempFile = null;

            // Dans le cas du upscale, le nom du fichier brut ne permet pas de
            // retrouver le fichier rendu. Il
            // faut donc prendre en compte le ratio et le type d'upscale dans
            // le nom du fichier.
            // Le nom du fichier généré est du type : ratio@upscale@page
            String upscaleSmallImagePref = CoreHelper.getStaticStringParameters(
                    ChallengerViewer.PROPERTY_UPSCALE_SMALL_IMAGE, UpscaleSmallImage.DEFAULT.name());
            UpscaleSmallImage upscale = null;
            switch (target) {
                case THUMBNAIL:
                    upscale = UpscaleSmallImage.NO_UPSCALE;
                    // replaceFirst inserts the suffix before the extension, for example "Page
                    // 000003.jpg" becomes "Page 000003_thumb.jpg".
                    fileName = fileName.replaceFirst(EXTRACTED_FILE_NAME_EXTENSION, THUMBNAIL_SUFFIX
                            + EXTRACTED_FILE_NAME_EXTENSION);
                    break;
                case COVER:
                    upscale = UpscaleSmallImage.NO_UPSCALE;
                    fileName = fileName.replaceFirst(EXTRACTED_FILE_NAME_EXTENSION, COVER_SUFFIX
                            + EXTRACTED_FILE_NAME_EXTENSION);
                    break;
                case NORMAL:
                    try {
                        // An unknown preference name makes valueOf throw, and the preference falls
                        // back to DEFAULT.
                        upscale = UpscaleSmallImage.valueOf(upscaleSmallImagePref);
                    } catch (Exception ex) {
                        upscale = UpscaleSmallImage.DEFAULT;
                    }
                    if (upscale != UpscaleSmallImage.NO_UPSCALE) {
                        // A cached render depends on its settings, so they are prepended: with
                        // scale 1.5 and an active upscale the name becomes "1.5@<upscale>@Page
                        // 000003.jpg".
                        fileName = upscale + CACHE_NAME_ITEM_SEPARATOR + fileName;
                    }
                    // With scale 1 and NO_UPSCALE the plain page name is kept, which is the name
                    // cleanLocalData deletes.
                    if (currentScale != 1) {
                        fileName = currentScale + CACHE_NAME_ITEM_SEPARATOR + fileName;
                    }
                    break;
            }
            extractedFile = new File(extractCacheFolder, fileName);
            // Covers and thumbnails share the provider's cover limits and statistics.
            boolean cover = target == ExtractTarget.COVER || target == ExtractTarget.THUMBNAIL;
            // Cache hit: an existing file is reused and no rendering happens.
            if (!FileHelper.exists(extractedFile)) {
                // Rendering goes to a temporary file that is renamed only on success, so an
                // interrupted render never sits under the final name.
                extractedTempFile = FileHelper.getTempFileForDownload(extractedFile);
                itemOutput = new FileOutputStream(extractedTempFile);
                boolean extractOperationSuccess = extract(provider, core, this.fileName, this.page, itemOutput,
                        currentScale, upscale, cover);
                // The stream must be closed before the rename; it is then set to null so the
                // finally block does not close it a second time.
                itemOutput.close();
                itemOutput = null;
                if (extractOperationSuccess) {
                    extractedTempFile.renameTo(extractedFile);
                } else {
                    extractedTempFile.delete();
                }
            }

            path = extractedFile.getAbsolutePath();
        } catch (Throwable t) {
            LOG.error("Unable to generate image from pdf file: " + getPath(), t);
        } finally {
            if (itemOutput != null) {
                try {
                    itemOutput.close();
                } catch (IOException ie) {
                    LOG.error("Unable to close pdf file.", ie);
                }
            }
        }
        return path;
    }

    /**
     * Returns the fraction of the screen size the image may fill: 0.1 for thumbnails, 0.34 for
     * covers, and the stored preference for pages, defaulting to BitmapScale.DEFAULT.
     */
    private float getTargetScale(ExtractTarget target) {
        float currentScale = 1;
        switch (target) {
            case THUMBNAIL:
                currentScale = PDF_THUMBNAIL_RATIO;
                break;
            case COVER:
                currentScale = PDF_COVER_RATIO;
                break;
            case NORMAL:
                currentScale = CoreHelper.getStaticFloatParameters(ChallengerViewer.PROPERTY_CURRENT_SCALE,
                        BitmapScale.DEFAULT.getScale());
                break;
        }
        return currentScale;
    }

    /**
     * Return a name which is not a path.
     * <p>
     * The name is in the form <b>Page XXXXXX.jpg</b> where <b>X</b> is the
     * page number.
     * </p>
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // Page 3 gives "Page 000003.jpg". The zero padding makes text order match page order up to
        // six digits, which compareTo relies on.
        return String.format("Page %06d", page) + EXTRACTED_FILE_NAME_EXTENSION;
    }

    /**
     * {@inheritDoc}
     * @see ProviderEntry#getParent()
     */
    @Override
    public String getParent() {
        return fileName;
    }

    /**
     * {@inheritDoc}
     * In this implementation, the only path set for the entry is the name.
     * @see ProviderEntry#getPath()
     * @see ProviderEntry#getName()
     * @see ProviderEntry#getPrettyPath()
     */
    @Override
    public String getPath() {
        return getName();
    }

    /**
     * For pdf provider entries, the folders are ignored. So the entries can only be
     * files.
     */
    @Override
    public boolean isFile() {
        return true;
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    @Override
    public int compareTo(final ProviderEntry another) {
        // Case-insensitive comparison of the padded page names, so entries of one document sort by
        // page number.
        return getPath().compareToIgnoreCase(another.getPath());
    }

    /**
     * The class-level lock lets only one page render at a time across all entries, which limits
     * peak bitmap memory. Returns true only after a bitmap has been drawn and compressed into the
     * stream.
     */
    private static final synchronized boolean extract(final PdfProvider prov, final Pdf pdf, final String archiveFilename,
            final int pageNumber, final OutputStream itemOutput, final float currentScale,
            final UpscaleSmallImage upscaleType, final boolean isCover) {
        boolean success = false;
        Bitmap bmp = null;
        try {
            int screenWidth;
            int screenHeight;
            Display display = ((WindowManager)ChallengerViewer.getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            float xdpi = metrics.xdpi;
            float ydpi = metrics.ydpi;
            PointF pointf = pdf.getPageSize(pageNumber);
            // Page sizes are in points at 72 per inch and are converted to device pixels; a
            // 612x792 page at 320 dpi gives 2720x3520.
            int origWidth = (int) (pointf.x * xdpi / PDF_DEFAULT_DPI);
            int origHeight = (int) (pointf.y * ydpi / PDF_DEFAULT_DPI);

            // The box allowed on screen: a 1080x1920 screen at the 0.34 cover ratio gives 367x652.
            int maxWidth = (int) (screenWidth * currentScale);
            int maxHeight = (int) (screenHeight * currentScale);

            // A ratio above 1 means a landscape page; it decides below whether width or height
            // drives the sizing.
            double bmpRatio = (double) origWidth / (double) origHeight;

            // A page counts as small when either dimension is below the box; only small pages can
            // be enlarged.
            boolean smallImage = origWidth < maxWidth || origHeight < maxHeight;
            if (!upscaleType.isActive() || !smallImage) {
                // On calcul la taille de la bitmap en fonction de la taille de
                // l'écran. Si la bitmap
                // est plus petite ou égale à la taille écran alors inutile de
                // gonfler l'image et de saturer
                // la mémoire. De ce fait, seul les images qui sont tenues de
                // passé le test des dimensions
                // bénéficie d'un upscale (si activé).
                maxWidth = Math.min(origWidth, maxWidth);
                maxHeight = Math.min(origHeight, maxHeight);
            } else {
                // Dans le cas d'un upscale de l'image, on augmente
                // artificiellement la taille de la
                // bitmap pour regénérer l'image à la bonne taille.
                switch (upscaleType) {
                    case LIGHT_UPSCALE:
                        if (origWidth < maxWidth) {
                            // LIGHT_UPSCALE covers a third of the gap, using integer division:
                            // width 600 in a 1200 box becomes 800, and MEDIUM_UPSCALE below would
                            // give 1000.
                            maxWidth = origWidth + (maxWidth - origWidth) / 3;
                        }
                        if (origHeight < maxHeight) {
                            maxHeight = origHeight + (maxHeight - origHeight) / 3;
                        }
                        break;
                    case MEDIUM_UPSCALE:
                        if (origWidth < maxWidth) {
                            maxWidth = origWidth + (maxWidth - origWidth) * 2 / 3;
                        }
                        if (origHeight < maxHeight) {
                            maxHeight = origHeight + (maxHeight - origHeight) * 2 / 3;
                        }
                        break;
                    // Any other active upscale keeps the full screen box, so the page grows to it.
                    default:
                        break;
                }
            }

            // limitation de la zone en fonction de la mémoire
            boolean retry = true;
            int tryCount = 0;
            // At most ten attempts. Each attempt starts from the sizes left by the previous one,
            // after the failure has been reported to the provider.
            while (tryCount < PDF_EXTRACT_TRY_LIMIT && retry) {
                try {
                    tryCount++;
                    // Landscape: the width drives the size. The provider caps it,
                    // BitmapDecoderHelper adjusts it, and the height is derived from the page's
                    // aspect ratio; portrait pages do the same starting from the height.
                    if (bmpRatio > 1) {
                        int maxWidth2 = maxWidth;
                        int maxHeight2 = (int) (maxWidth / bmpRatio);
                        maxWidth = prov.computeMaxWidth(maxWidth2, maxHeight2, isCover);
                        maxWidth = BitmapDecoderHelper.computeMaxWidth(origWidth, origHeight, maxWidth);
                        maxHeight = BitmapDecoderHelper.computeHeightSizeFromWidth(origWidth, origHeight, maxWidth);
                    } else {
                        int maxWidth2 = (int) (maxHeight * bmpRatio);
                        int maxHeight2 = maxHeight;
                        maxHeight = prov.computeMaxHeight(maxWidth2, maxHeight2, isCover);
                        maxHeight = BitmapDecoderHelper.computeMaxHeight(origWidth, origHeight, maxHeight);
                        maxWidth = BitmapDecoderHelper.computeWidthSizeFromHeight(origWidth, origHeight, maxHeight);
                    }
                    // ARGB_8888 takes four bytes per pixel, so a 1000x1400 bitmap needs about 5.6
                    // MB, which is why this call can throw OutOfMemoryError.
                    bmp = Bitmap.createBitmap(maxWidth, maxHeight, Config.ARGB_8888);

                    pdf.drawPage(bmp, pageNumber, maxWidth, maxHeight, maxWidth, maxHeight);

                    // Sauvegarde de l'image dans le flux de sortie
                    if (bmp != null) {
                        // JPEG at quality 90, written straight into the caller's stream.
                        bmp.compress(CompressFormat.JPEG, 90, itemOutput);
                    }
                    // trace de la réussite
                    long imgSize = maxWidth * maxHeight;
                    if (imgSize != 0) {
                        prov.addSuccess(imgSize, isCover);
                    }
                    success = true;
                    retry = false;
                } catch (OutOfMemoryError oome) {
                    retry = true;
                    LOG.error("Error while creating bitmap from pdf file. try=" + tryCount + ", target size="
                            + maxWidth + "x" + maxHeight, oome);
                    // trace de l'échec
                    long imgSize = maxWidth * maxHeight;
                    if (imgSize != 0) {
                        prov.addFail(imgSize, isCover);
                    }
                    if (bmp != null) {
                        bmp.recycle();
                        bmp = null;
                    }
                    CoreHelper.forceMemoryGc();
                }
            }
        } catch (Throwable t) {
            LOG.error("Error while extracting image from pdf : " + archiveFilename, t);
            CoreHelper.forceMemoryGc();
        } finally {
            // The bitmap is released in every case; its content is already compressed into the
            // stream.
            if (bmp != null) {
                bmp.recycle();
                bmp = null;
            }
        }
        return success;
    }

    /**
     * Return a path which is not a name.
     * In this implementation, this is the same as {@link ProviderEntry#getPath()}.
     * @see ProviderEntry#getPath()
     * @see ProviderEntry#getName()
     * @see ProviderEntry#getPrettyPath()
     */
    @Override
    public String getPrettyPath() {
        return getPath();
    }

    /**
     * The size for pdf entries is currently set to ZERO.
     */
    @Override
    public long getSize() {
        // Entries report a size of zero.
        return 0;
    }

    /**
     * Targets the unprefixed page name, the cover name and the thumbnail name, together with their
     * temporary files. Errors are logged, not thrown.
     */
    @Override
    public void cleanLocalData() {
        try {
            File pdfCacheRootFolder = new File(this.cacheRoot + SEPARATOR + PDF_FOLDER);

            if (!pdfCacheRootFolder.exists()) {
                pdfCacheRootFolder.mkdirs();
            }

            String parent = getParent();
            File extractCacheFolder = new File(pdfCacheRootFolder, parent);
            if (!extractCacheFolder.exists()) {
                extractCacheFolder.mkdirs();
            }

            String extractedFileName = getName();

            File extractedFile = null;
            File extractedTempFile = null;
            extractedFile = new File(extractCacheFolder, extractedFileName);
            // The temporary companion is deleted too, clearing a partial render left by an
            // interrupted extraction.
            extractedTempFile = FileHelper.getTempFileForDownload(extractedFile);
            if (extractedFile.exists()) {
                extractedFile.delete();
            }
            if (extractedTempFile.exists()) {
                extractedTempFile.delete();
            }
            extractedFileName = extractedFileName.replaceFirst(EXTRACTED_FILE_NAME_EXTENSION, COVER_SUFFIX
                    + EXTRACTED_FILE_NAME_EXTENSION);
            extractedFile = new File(extractCacheFolder, extractedFileName);
            extractedTempFile = FileHelper.getTempFileForDownload(extractedFile);
            if (extractedFile.exists()) {
                extractedFile.delete();
            }
            if (extractedTempFile.exists()) {
                extractedTempFile.delete();
            }
            // Built again from getName because extractedFileName now holds the cover name.
            extractedFileName = getName().replaceFirst(EXTRACTED_FILE_NAME_EXTENSION, THUMBNAIL_SUFFIX
                    + EXTRACTED_FILE_NAME_EXTENSION);
            extractedFile = new File(extractCacheFolder, extractedFileName);
            extractedTempFile = FileHelper.getTempFileForDownload(extractedFile);
            if (extractedFile.exists()) {
                extractedFile.delete();
            }
            if (extractedTempFile.exists()) {
                extractedTempFile.delete();
            }
        } catch (Throwable t) {
            LOG.error("Unable to delete local file for entry : " + getName(), t);
        }
    }

    @Override
    public boolean isLocal() {
        // Pages are rendered on the device, so there is nothing to download and the listener
        // methods below do nothing.
        return true;
    }

    @Override
    public void addDownloadListener(DownloadListener listener) {
    }

    @Override
    public void removeDownloadListener(DownloadListener listener) {
    }

    @Override
    public void notifyDownloadProgress(int loaded, int total) {
    }

    @Override
    public String getId() {
        // The id and the cache id are the page name, and the cache module is the document name;
        // together they identify one page of one document.
        return getName();
    }

    @Override
    public String getCacheModule() {
        return getParent();
    }

    @Override
    public String getCacheId() {
        return getName();
    }

    @Override
    public void close() {
        // Closes the Pdf only when it is open; a failure to close is logged and ignored.
        if (core != null && core.isOpened()) {
            try {
                core.close();
            } catch (Throwable t) {
                LOG.error("Unable to close pdf entry", t);
            }
        }
    }

    @Override
    public boolean isStream() {
        return false;
    }

    @Override
    public byte[] getLocalData(LibraryProgressItem libraryItem) {
        // Renders into memory without touching the cache, reading the same scale and upscale
        // preferences as the NORMAL path. Returns null when extraction fails.
        byte[] media = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(Provider.JPG_BUFFER_SIZE);

        float currentScale = CoreHelper.getStaticFloatParameters(ChallengerViewer.PROPERTY_CURRENT_SCALE,
                BitmapScale.DEFAULT.getScale());
        String upscaleSmallImagePref = CoreHelper.getStaticStringParameters(
                ChallengerViewer.PROPERTY_UPSCALE_SMALL_IMAGE, UpscaleSmallImage.DEFAULT.name());
        UpscaleSmallImage upscale = null;
        try {
            upscale = UpscaleSmallImage.valueOf(upscaleSmallImagePref);
        } catch (Exception ex) {
            upscale = UpscaleSmallImage.DEFAULT;
        }
        boolean ok = extract(provider, core, this.fileName, this.page, baos, currentScale, upscale, false);

        try {
            if (baos != null) {
                if (ok) {
                    media = baos.toByteArray();
                }
                // Closing a ByteArrayOutputStream has no effect, but the IOException must be
                // caught because of the method signature.
                baos.close();
            }
        } catch (IOException ie) {
            LOG.error("Unable to close pdf byte array.", ie);
        }

        return media;
    }

    @Override
    public byte[] getLocalDataForThumbnail(LibraryProgressItem libraryItem) {
        byte[] media = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(Provider.JPG_BUFFER_SIZE);

        // Thumbnail rendered into memory with the fixed thumbnail ratio, no upscale and the cover
        // limits, as getExtractedLocalPath does for THUMBNAIL.
        boolean ok = extract(provider, core, this.fileName, this.page, baos, PDF_THUMBNAIL_RATIO,
                UpscaleSmallImage.NO_UPSCALE, true);

        try {
            if (baos != null) {
                if (ok) {
                    media = baos.toByteArray();
                }
                baos.close();
            }
        } catch (IOException ie) {
            LOG.error("Unable to close pdf byte array.", ie);
        }

        return media;
    }

}
