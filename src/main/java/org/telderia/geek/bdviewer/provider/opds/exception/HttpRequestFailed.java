package org.telderia.geek.bdviewer.provider.opds.exception;

import ch.boye.httpclientandroidlib.StatusLine;

/**
 * Signals that a HTTP request returned a 'FAILED' status.
 * See status library information to get the various code and reason.
 */
public final class HttpRequestFailed extends OPDSException {
    private static final long serialVersionUID = 4165914806432018449L;

    public final int code;
    public final String reason;

    /**
     * The message is the whole status line. The code and reason are also kept apart, so callers
     * can test the code without parsing the text.
     */
    public HttpRequestFailed(StatusLine status) {
        super(status.toString());
        this.code = status.getStatusCode();
        this.reason = status.getReasonPhrase();
    }
}
