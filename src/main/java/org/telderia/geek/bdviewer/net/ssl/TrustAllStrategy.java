package org.telderia.geek.bdviewer.net.ssl;

import ch.boye.httpclientandroidlib.conn.ssl.TrustStrategy;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A trust strategy that leaves the certificate chain verification to the default trust manager.
 */
public final class TrustAllStrategy implements TrustStrategy {

    @Override
    public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Returning false never accepts a chain outright, so the default trust manager still
        // verifies it.
        return false;
    }

}
