/*
 * Builds a TLS socket factory whose only trust manager accepts every certificate chain, so
 * handshakes go ahead without any certificate check. Each call to getSSLSocketFactory makes a new
 * context, and any setup failure is rethrown as IOException.
 */
package testssl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TrustManager that accepts every certificate chain.
 */
public class TrustAllTrustManager implements X509TrustManager {

    public static SSLSocketFactory getSSLSocketFactory() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom make init use its defaults, so the socket
            // offers no client certificate of its own.
            context.init(null, new TrustManager[]{new TrustAllTrustManager()}, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    /**
     * An X509TrustManager accepts a chain by returning without throwing, so these empty bodies
     * pass every chain.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
