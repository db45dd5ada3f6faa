/*
 * Wraps a JDK HttpServer or HttpsServer: setURLHandler stores path-to-handler and
 * path-to-authenticator entries, start builds the server, creates one context per stored path and
 * starts it, and stop tears it down. HTTPS is used only when a key store path is set. The key
 * store, optional trust store, client-auth flag and cipher list come from TLSInfo and become one
 * SSLParameters object shared by every connection. start, getPort and stop synchronize on the
 * instance and share mServer.
 */
package com.ws.wbem.client.adapter.common;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * An embedded web server, HTTP or HTTPS as its TLSInfo says, on the JDK's com.sun.net.httpserver.
 * Handlers are registered by path before start.
 */
public class HTTPServer
{
    private final TLSInfo mTLSInfo;
    /**
     * Insertion-ordered, so contexts are created in the order paths were registered; the
     * authenticator map holds the same keys, null values included.
     */
    private final Map<String, HttpHandler> mHandlers = new LinkedHashMap<String, HttpHandler>();
    private final Map<String, Authenticator> mAuthenticators = new LinkedHashMap<String, Authenticator>();
    /**
     * Null until start succeeds and again after stop; getPort reads it to report -1.
     */
    private HttpServer mServer;

    public HTTPServer(TLSInfo tlsInfo)
    {
        mTLSInfo = tlsInfo;
    }

    /**
     * Registers the handler of the requests under path, checked by authenticator when it is not
     * null.
     */
    public void setURLHandler(String path, HttpHandler handler, Authenticator authenticator)
    {
        // Registering a path again replaces both its handler and its authenticator; entries only
        // take effect at the next start.
        mHandlers.put(path, handler);
        mAuthenticators.put(path, authenticator);
    }

    /**
     * Binds to the port (0: any free port) on the address (null: every local address) and starts
     * serving.
     */
    public synchronized void start(InetAddress address, int port) throws IOException
    {
        InetSocketAddress socketAddress = new InetSocketAddress(address, port);
        HttpServer server;
        if (mTLSInfo == null || mTLSInfo.getKeyStore() == null)
        {
            // Backlog 0 leaves the queue length to the system default.
            server = HttpServer.create(socketAddress, 0);
        }
        else
        {
            // The configurator is built first, so that a key store that cannot be read binds no port.
            HttpsConfigurator configurator = getConfigurator();
            HttpsServer httpsServer = HttpsServer.create(socketAddress, 0);
            httpsServer.setHttpsConfigurator(configurator);
            server = httpsServer;
        }
        for (Map.Entry<String, HttpHandler> entry : mHandlers.entrySet())
        {
            HttpContext context = server.createContext(entry.getKey(), entry.getValue());
            // A null authenticator leaves the context open, since setAuthenticator is then
            // skipped.
            if (mAuthenticators.get(entry.getKey()) != null)
            {
                context.setAuthenticator(mAuthenticators.get(entry.getKey()));
            }
        }
        server.start();
        // Assigned only after start returns, so a failed bind or start leaves mServer unchanged.
        mServer = server;
    }

    private HttpsConfigurator getConfigurator() throws IOException
    {
        try
        {
            char[] password = mTLSInfo.getKeyStorePassword() != null
                ? mTLSInfo.getKeyStorePassword().toCharArray() : null;
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // KeyStore.getInstance(File, char[]) detects the store type from the file and loads
            // it; the same password also unlocks the keys inside.
            kmf.init(KeyStore.getInstance(new File(mTLSInfo.getKeyStore()), password), password);

            TrustManagerFactory tmf = null;
            if (mTLSInfo.getTrustStore() != null)
            {
                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The trust store is read with the key store's password, the only one given.
                tmf.init(KeyStore.getInstance(new File(mTLSInfo.getTrustStore()), password));
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null trust-manager array makes SSLContext fall back to its default trust managers,
            // and a null SecureRandom to the default source.
            sslContext.init(kmf.getKeyManagers(), tmf != null ? tmf.getTrustManagers() : null, null);

            // These defaults come from the freshly built context, then get the client-auth flag
            // and, when given, the cipher list.
            final SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
            sslParameters.setNeedClientAuth(mTLSInfo.isNeedClientAuth());
            if (mTLSInfo.getCiphers() != null)
            {
                sslParameters.setCipherSuites(mTLSInfo.getCiphers());
            }
            return new HttpsConfigurator(sslContext)
            {
                @Override
                public void configure(HttpsParameters params)
                {
                    // Every handshake gets the same parameters object, built once per start.
                    params.setSSLParameters(sslParameters);
                }
            };
        }
        catch (GeneralSecurityException e)
        {
            // Wrapping keeps the checked exceptions of start down to IOException, with the
            // security exception kept as the cause.
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The port the server is bound to, or -1 when it is not started. */
    public synchronized int getPort()
    {
        return mServer != null ? mServer.getAddress().getPort() : -1;
    }

    /** Stops serving and closes the port. */
    public synchronized void stop()
    {
        if (mServer != null)
        {
            // Delay 0 stops at once, without waiting for exchanges in progress; clearing mServer
            // makes a second stop a no-op.
            mServer.stop(0);
            mServer = null;
        }
    }
}
