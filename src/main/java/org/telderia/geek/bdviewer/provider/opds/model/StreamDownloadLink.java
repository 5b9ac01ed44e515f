/*
 * Describes a book link streamed page by page, and rewrites its URIs between two forms: the
 * internal placeholders _pageNumber_ and _maxWidth_, and concrete ?page= and width= query values.
 * The constructor resolves the stream type from the MIME type or else from the URI, and records
 * zip state and page count. getStreamPath and getDefaultWidthPath turn concrete values into
 * placeholders, getPagePath fills them for one page, and getThumbnailPath or getScaledPath set
 * width= from the screen size; the other helpers read or strip the count, page and streamtype
 * values.
 */
package org.telderia.geek.bdviewer.provider.opds.model;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.gui.option.BitmapScale;
import org.telderia.geek.bdviewer.provider.opds.OPDSBookType;
import org.telderia.geek.bdviewer.provider.opds.OPDSStreamType;

/**
 * Special kind of <code>Link</code> for streaming format.
 */
public final class StreamDownloadLink extends Link {

    public static final String PAGE_PARAM_INTERNAL = "_pageNumber_"; //$NON-NLS-1$
    public static final String WIDTH_PARAM_INTERNAL = "_maxWidth_"; //$NON-NLS-1$
    public static final String TYPE_PARAM_INTERNAL  = "streamtype"; //$NON-NLS-1$
    public static final String COUNT_PARAM_INTERNAL = "count"; //$NON-NLS-1$

    private static final String PAGE_PARAM_NAME_UBOOQUITY  = "?page="; //$NON-NLS-1$
    public static final String PAGE_PARAM_UBOOQUITY       = "{pageNumber}"; //$NON-NLS-1$
    public static final String WIDTH_PARAM_NAME_UBOOQUITY = "width="; //$NON-NLS-1$
    public static final String WIDTH_PARAM_UBOOQUITY      = "{maxWidth}"; //$NON-NLS-1$

    public final OPDSStreamType streamType;
    public final boolean isZipped;
    public final int pageCount;

    public StreamDownloadLink(LinkKind kind, String uri, String rel, String type, int pageCount) {
        super(kind, uri, rel, type);
        // The MIME type takes priority; the URI's extension is consulted only when that lookup
        // returns null.
        OPDSStreamType linkType = OPDSStreamType.getByMimeType(type);
        if(linkType == null) {
            linkType = OPDSStreamType.getByExtension(uri);
        }
        this.streamType = linkType;
        this.pageCount = pageCount;
        this.isZipped = OPDSBookType.isZippedContent(type);
    }

    public static final boolean match(String uri) {
        return (isFolder(uri) || uri.contains(PAGE_PARAM_NAME_UBOOQUITY));
    }

    public static final boolean isFolder(String uri) {
        return uri.contains(PAGE_PARAM_INTERNAL);
    }

    public static final String getPagePath(String uri, int pageNum, int width) {
        String newUri = uri;

        // normal path
        if(uri.contains(PAGE_PARAM_INTERNAL) && uri.contains(WIDTH_PARAM_INTERNAL)) {
            newUri = uri.replaceFirst(PAGE_PARAM_INTERNAL, String.valueOf(pageNum));
            newUri = newUri.replaceFirst(WIDTH_PARAM_INTERNAL, String.valueOf(width));
        }
        // ubooquity ?page=X
        else if(uri.contains(PAGE_PARAM_NAME_UBOOQUITY)) {
            // Uses the last ?page= and keeps everything from the next & onward, so
            // h/b?page=2&width=640 with page 7 gives h/b?page=7&width=640; with no & after it, the
            // URI simply ends with the new number.
            int pos = uri.lastIndexOf(PAGE_PARAM_NAME_UBOOQUITY);
            int pos2 = uri.indexOf("&", pos + PAGE_PARAM_NAME_UBOOQUITY.length()); //$NON-NLS-1$
            String s = uri.substring(0, pos);
            newUri = s + PAGE_PARAM_NAME_UBOOQUITY + String.valueOf(pageNum);
            if(pos2 >= 0) {
                newUri += uri.substring(pos2);
            }
        }

        return newUri;
    }

    public static final String getDefaultWidthPath(String uri) {
        String newUri = uri;

        // ubooquity &width=X
        if(uri.contains(WIDTH_PARAM_NAME_UBOOQUITY)) {
            // Replaces the value after the last width= with _maxWidth_ so that getPagePath can
            // fill it: h/b?page=2&width=640&x=1 becomes h/b?page=2&width=_maxWidth_&x=1. URIs
            // without width= come back unchanged.
            int pos = uri.lastIndexOf(WIDTH_PARAM_NAME_UBOOQUITY);
            int pos2 = uri.indexOf("&", pos + WIDTH_PARAM_NAME_UBOOQUITY.length()); //$NON-NLS-1$
            String s = uri.substring(0, pos);
            newUri = s + WIDTH_PARAM_NAME_UBOOQUITY + WIDTH_PARAM_INTERNAL;
            if(pos2 >= 0) {
                newUri += uri.substring(pos2);
            }
        }

        return newUri;
    }

    public static final String getThumbnailPath(String uri) {
        String newUri = uri;

        // ubooquity &width=X
        if(uri.contains(WIDTH_PARAM_NAME_UBOOQUITY)) {
            // The display is queried only when the URI has width=; the width is 20% of the longer
            // screen side, truncated, so a 1920×1080 screen gives 384.
            WindowManager wm = (WindowManager)ChallengerViewer.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int w = display.getWidth();
            int h = display.getHeight();
            int width = (int) (Math.max(w, h) * 0.2f);

            int pos = uri.lastIndexOf(WIDTH_PARAM_NAME_UBOOQUITY);
            int pos2 = uri.indexOf("&", pos + WIDTH_PARAM_NAME_UBOOQUITY.length()); //$NON-NLS-1$
            String s = uri.substring(0, pos);
            newUri = s + WIDTH_PARAM_NAME_UBOOQUITY + String.valueOf(width);
            if(pos2 >= 0) {
                newUri += uri.substring(pos2);
            }
        }

        return newUri;
    }

    public static final String getScaledPath(String uri) {
        String newUri = uri;

        // ubooquity &width=X
        if(uri.contains(WIDTH_PARAM_NAME_UBOOQUITY)) {
            // The scale is read from the stored current-scale parameter, with the default
            // BitmapScale's scale passed as the second argument; the width is the longer screen
            // side times that scale, truncated, so 1920 × 0.5 gives 960.
            float scale = CoreHelper.getStaticFloatParameters(ChallengerViewer.PROPERTY_CURRENT_SCALE, BitmapScale.DEFAULT.getScale());

            WindowManager wm = (WindowManager)ChallengerViewer.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int w = display.getWidth();
            int h = display.getHeight();
            int width = (int) (Math.max(w, h) * scale);

            int pos = uri.lastIndexOf(WIDTH_PARAM_NAME_UBOOQUITY);
            int pos2 = uri.indexOf("&", pos + WIDTH_PARAM_NAME_UBOOQUITY.length()); //$NON-NLS-1$
            String s = uri.substring(0, pos);
            newUri = s + WIDTH_PARAM_NAME_UBOOQUITY + String.valueOf(width);
            if(pos2 >= 0) {
                newUri += uri.substring(pos2);
            }
        }

        return newUri;
    }

    public static final String getStreamPath(String uri) {
        String newUri = uri;

        // ubooquity ?page=X
        if(uri.contains(PAGE_PARAM_NAME_UBOOQUITY)) {
            // Turns the page number after the last ?page= into _pageNumber_, keeping any
            // parameters from the next & on, so that each page can later be built with
            // getPagePath.
            int pos = uri.lastIndexOf(PAGE_PARAM_NAME_UBOOQUITY);
            int pos2 = uri.indexOf("&", pos + PAGE_PARAM_NAME_UBOOQUITY.length()); //$NON-NLS-1$
            String s = uri.substring(0, pos);
            newUri = s + PAGE_PARAM_NAME_UBOOQUITY + PAGE_PARAM_INTERNAL;
            if(pos2 >= 0) {
                newUri += uri.substring(pos2);
            }
        }

        return newUri;
    }

    public static final int getPageCount(String uri) {
        int pageCount = 0;

        // normal path &count=X
        int lastPos = uri.lastIndexOf("&" + COUNT_PARAM_INTERNAL + "="); //$NON-NLS-1$ //$NON-NLS-2$
        if(lastPos > 0) {
            String s = uri.substring(lastPos + 1 + COUNT_PARAM_INTERNAL.length() + 1); // "&" + "=" = 2

            String t = s;
            int pos2 = s.indexOf('&');
            if(pos2 > 0) {
                t = s.substring(0,  pos2);
            }

            try {
                pageCount = Integer.parseInt(t);
            }
            catch(Exception e) {
            }
        }

        return pageCount;
    }

    public static int getPageIndex(final String uri) {
        int index = 0;

        // extract the page number
        int lastPos = uri.lastIndexOf(PAGE_PARAM_NAME_UBOOQUITY);
        // Reads the number after the last ?page= up to the next &, so h/b?page=12&width=800 gives
        // 12; a missing ?page=, a placeholder or any other non-numeric text yields 0.
        if(lastPos > 0) {
            String s = uri.substring(lastPos + PAGE_PARAM_NAME_UBOOQUITY.length());

            String t = s;
            int pos2 = s.indexOf('&');
            if(pos2 > 0) {
                t = s.substring(0,  pos2);
            }

            try {
                index = Integer.parseInt(t);
            }
            catch(Exception e) {
            }
        }

        return index;
    }

    public static final String getStreamType(String uri) {
        String type = null;

        // normal path ?streamtype=X
        int lastPos = uri.lastIndexOf(TYPE_PARAM_INTERNAL + "="); //$NON-NLS-1$
        // Returns the raw text after the last streamtype= up to the next &, or null when the
        // parameter is absent or sits at index 0.
        if(lastPos > 0) {
            String s = uri.substring(lastPos + TYPE_PARAM_INTERNAL.length() + 1); // "=" = 1
            type = s;
            int pos2 = s.indexOf('&');
            if(pos2 > 0) {
                type = s.substring(0, pos2);
            }
        }

        return type;
    }

    public static final String removeInternalParam(String uri) {
        // streamtype is stripped before count; each removal drops the single character before the
        // name and keeps any parameters after the value.
        String newUri = removeParam(uri, TYPE_PARAM_INTERNAL);
        newUri = removeParam(newUri, COUNT_PARAM_INTERNAL);
        return newUri;
    }

    private static final String removeParam(String uri, String paramName) {
        String newUri = uri;

        // normal path ?streamtype=X
        int lastPos = (uri != null ? uri.lastIndexOf(paramName + "=") : 0); //$NON-NLS-1$
        if(lastPos > 0) {
            newUri = uri.substring(0, lastPos - 1); // "&" = 1

            // in case it isn't the last one
            int pos2 = uri.indexOf('&', lastPos);
            if(pos2 > 0) {
                newUri += uri.substring(pos2);
            }
        }

        return newUri;
    }
}
