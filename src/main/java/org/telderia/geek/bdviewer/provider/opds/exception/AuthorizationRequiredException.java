/*
 * Checked OPDS error that carries, in public final fields, the host and the method of a request
 * that needs authorization.
 */
package org.telderia.geek.bdviewer.provider.opds.exception;

/**
 * Signals that an authorization is required.
 */
public final class AuthorizationRequiredException extends OPDSException {
    private static final long serialVersionUID = -3974414687166243083L;

    public final String host;
    public final String method;

    public AuthorizationRequiredException(String host, String method) {
        this.host = host;
        this.method = method;
    }
}
