/*
 * SSLSocketFactory whose cipher-suite and socket calls all go to a delegate built from a TLS
 * context with a combined trust manager. A server chain is checked first against the platform
 * trust store. Only if that rejects it, and the system property is set, is it checked against a
 * manager holding the one extra certificate. The delegate is cached statically with the property
 * value it was built for, so new factories reuse one context until the property changes.
 */
package au.com.melmeren.point.net.engine.ssl;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS for the backend: trusts the platform's trust store plus, when the system property
 * au.com.melmeren.point.backend.cert is set, one more certificate (for a private or test backend).
 * The property is a path to a PEM or DER file, or the certificate itself as PEM text or base64 DER.
 * Host names are still verified against the certificate.
 */
public class BackendSSLSocketFactory extends SSLSocketFactory {
    public static final String CERT_PROPERTY = "au.com.melmeren.point.backend.cert";
    private static SSLSocketFactory cached;
    private static String cachedFor;
    private final SSLSocketFactory delegate;

    public BackendSSLSocketFactory() throws GeneralSecurityException, IOException {
        // An unset property becomes the empty string, which factoryFor treats as no extra
        // certificate.
        delegate = factoryFor(System.getProperty(CERT_PROPERTY, ""));
    }

    private static synchronized SSLSocketFactory factoryFor(String setting) throws GeneralSecurityException, IOException {
        // Rebuilds when nothing is cached or the setting changed. For example, clearing the
        // property drops the extra certificate at the next construction, while factories made
        // earlier keep their delegate.
        if (cached == null || !setting.equals(cachedFor)) {
            final X509TrustManager platform = trustManager(null);
            // A malformed or unreadable extra setting makes the constructor throw instead of using
            // the platform store alone.
            final X509TrustManager extra = setting.length() == 0 ? null : trustManager(extraCertificate(setting));
            X509TrustManager combined = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // Client chains are checked against the platform store only.
                    platform.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // The extra manager is asked only after the platform rejects the chain; when
                    // both reject, the extra manager's exception is the one that propagates.
                    try {
                        platform.checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        if (extra == null) {
                            throw e;
                        }
                        extra.checkServerTrusted(chain, authType);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() { return platform.getAcceptedIssuers(); }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers and the default source of randomness.
            context.init(null, new TrustManager[]{combined}, null);
            // The cache and its key are set together under the class lock, so a later call
            // compares against the setting this context was built for.
            cached = context.getSocketFactory();
            cachedFor = setting;
        }
        return cached;
    }

    /** The platform's trust manager when certificate is null, else one trusting only it. */
    private static X509TrustManager trustManager(Certificate certificate) throws GeneralSecurityException, IOException {
        // A null store makes the factory fall back to the platform's default trust store.
        KeyStore store = null;
        if (certificate != null) {
            store = KeyStore.getInstance(KeyStore.getDefaultType());
            // A keystore must be loaded, here as empty, before entries can be set.
            store.load(null, null);
            store.setCertificateEntry("backend", certificate);
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new GeneralSecurityException("No X509 trust manager");
    }

    private static Certificate extraCertificate(String setting) throws GeneralSecurityException, IOException {
        File file = new File(setting);
        InputStream in;
        // Tried in order: an existing file path, then PEM text starting with -----BEGIN, else
        // base64 DER; a file may hold PEM or DER.
        if (file.isFile()) {
            in = new FileInputStream(file);
        } else if (setting.startsWith("-----BEGIN")) {
            in = new ByteArrayInputStream(setting.getBytes("US-ASCII"));
        } else {
            in = new ByteArrayInputStream(Base64.decode(setting, Base64.DEFAULT));
        }
        try {
            // Only the first certificate in the input is used.
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            // The stream is closed even when parsing fails.
            in.close();
        }
    }

    /**
     * These overrides and the ones below pass through unchanged, so cipher suites and sockets all
     * come from the cached context.
     */
    @Override
    public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
    @Override
    public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
    @Override
    public Socket createSocket() throws IOException { return delegate.createSocket(); }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
