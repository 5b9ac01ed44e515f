/*
 * Base checked exception for OPDS errors, with the usual four constructor forms and a helper that
 * picks a message to show from the exception and its causes.
 */
package org.telderia.geek.bdviewer.provider.opds.exception;

import org.telderia.geek.bdviewer.provider.opds.utils.LengthUtils;

public class OPDSException extends Exception {
    private static final long serialVersionUID = 5328207114120530250L;

    public OPDSException() {
        super();
    }

    public OPDSException(String message) {
        super(message);
    }

    public OPDSException(Throwable cause) {
        super(cause);
    }

    public OPDSException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getErrorMessage() {
        // Keep the deepest non-empty message of the cause chain
        String er = LengthUtils.safeString(getLocalizedMessage(), getClass().getName());

        Throwable ce = getCause();
        // Walks every cause in turn and passes each cause's message to safeString, with the
        // running result as the second argument, so deeper causes are tried last.
        while (ce != null) {
            er = LengthUtils.safeString(ce.getLocalizedMessage(), er);
            ce = ce.getCause();
        }

        return er;
    }
}
