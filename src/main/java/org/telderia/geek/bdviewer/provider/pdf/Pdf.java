/*
 * Wraps a native PDF library, loaded once when the class initialises, around one open document
 * whose native handle is kept in globals, where zero means closed. Getting a page size and drawing
 * a page both first select the page on the native side and then query or render it. The public
 * methods are synchronized so that this select-then-use pair cannot interleave between threads.
 * The page count is fetched once and cached.
 */
package org.telderia.geek.bdviewer.provider.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

public final class Pdf {
    private long globals;
    /**
     * Cached page count; stays -1 until countPages first asks the native side.
     */
    private int numPages = -1;
    private float pageWidth;
    private float pageHeight;

    static {
        System.loadLibrary("pdflib");
    }

    public Pdf(Context context, String filename) throws Exception {
        globals = openFile(filename);
        if (globals == 0) {
            throw new Exception(String.format("Error while opening PDF file:" + filename, filename));
        }
    }

    private native int countPagesInternal();

    private native void gotoPageInternal(int localPageNum);

    private native float getPageWidth();

    private native float getPageHeight();

    private native long openFile(String filename);

    private native void drawPage(Bitmap bitmap, 
        int pageW, int pageH,
        int patchX, int patchY,
        int patchW, int patchH, long cookie);

    private native void destroying();

    public int countPages() {
        if (numPages < 0) {
            numPages = countPagesSynchronized();
        }
        return numPages;
    }

    private synchronized int countPagesSynchronized() {
        return countPagesInternal();
    }

    /**
     * Clamps the index into range before selecting it, then reads that page's dimensions into the
     * shared fields; with 10 pages, 12 becomes 9 and -3 becomes 0.
     */
    private void gotoPage(int localPageNum) {
        if (localPageNum > numPages - 1) {
            localPageNum = numPages - 1;
        } else if (localPageNum < 0) {
            localPageNum = 0;
        }
        gotoPageInternal(localPageNum);
        pageWidth = getPageWidth();
        pageHeight = getPageHeight();
    }

    public synchronized PointF getPageSize(int pageNum) {
        gotoPage(pageNum);
        return new PointF(pageWidth, pageHeight);
    }

    public synchronized void onDestroy() {
        if (isOpened()) {
            close();
        }
    }

    public synchronized void close() {
        destroying();
        globals = 0;
    }
    
    public synchronized boolean isOpened() {
        return globals != 0;
    }
    
    public synchronized boolean isClosed() {
        return globals == 0;
    }

    public synchronized void drawPage(Bitmap bitmap, int pageNum,
            int pageW, int pageH,
            int patchW, int patchH) {
        gotoPage(pageNum);
        
        // Drawing always starts at the top-left corner, so only the patch size varies.
        int patchX = 0, patchY = 0;
        drawPage(bitmap, pageW, pageH, patchX, patchY, patchW, patchH, 0);
    }
}
