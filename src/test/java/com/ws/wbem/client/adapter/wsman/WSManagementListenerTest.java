/*
 * Runs WSManagementListener against real HTTP and HTTPS connections on local ports. setUp runs
 * once: it reads the sample event and has keytool make a self-signed PKCS12 key pair. Each test
 * registers the shared recorder with addListener, sends bodies with post, and checks the status
 * code together with what the recorder collected. JUnit makes a new instance per test method, so
 * got starts empty in each test and the size assertions count only that test's deliveries.
 */
package com.ws.wbem.client.adapter.wsman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.cim.CIMInstance;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.wbem.listener.IndicationListener;

import org.junit.BeforeClass;
import org.junit.Test;

public class WSManagementListenerTest
{
    /**
     * The assertions expect this file to hold a CIM_AlertIndication whose Description is "Disk
     * /dev/sda1 is 95% full".
     */
    static byte[] event;
    /**
     * The one key store serves as the server's key store, its trust store, and the client's key
     * and trust material, so the single self-signed certificate lets each side accept the other.
     */
    static File keyStore;

    final List<String> got = Collections.synchronizedList(new ArrayList<String>());
    final IndicationListener recorder = new IndicationListener()
    {
        public void indicationOccured(String id, CIMInstance indication)
        {
            got.add(id + " " + indication.getClassName() + " " + indication.getPropertyValue("Description"));
        }
    };

    @BeforeClass
    public static void setUp() throws Exception
    {
        event = Files.readAllBytes(Paths.get("examples", "event.xml"));
        keyStore = new File(Files.createTempDirectory("listener").toFile(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
            "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "secret1").inheritIO().start();
        // A non-zero keytool exit fails every test at this point instead of surfacing later as a
        // confusing TLS error.
        assertEquals(0, keytool.waitFor());
    }

    /** POSTs the body, with the client key when withKey, and gives the status. */
    static int post(String url, byte[] body, boolean withKey) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (conn instanceof HttpsURLConnection)
        {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new FileInputStream(keyStore), "secret1".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The client trusts the server because the certificate it presents is the same
            // self-signed one held in this store.
            tmf.init(ks);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "secret1".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            // With a null key manager the client offers no certificate, which is how the tests
            // check that a listener with a trust store refuses such clients.
            ctx.init(withKey ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
            ((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
        }
        // A server that accepts the connection and never answers fails the test after 20 seconds
        // instead of hanging it.
        conn.setReadTimeout(20000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/soap+xml");
        try (OutputStream out = conn.getOutputStream())
        {
            out.write(body);
        }
        // For 4xx replies getResponseCode returns the code without throwing, so callers can assert
        // on 400. Connection and TLS failures still throw.
        return conn.getResponseCode();
    }

    @Test
    public void httpEventReachesListenerUntilRemoved() throws Exception
    {
        WSManagementListener listener = new WSManagementListener();
        // Port 0 lets the listener choose a port. The test relies on the returned value being the
        // port it actually bound.
        int port = listener.addListener(recorder, 0, "http");

        // The id passed to the recorder is the full request URL including the path, as the next
        // assertion shows.
        assertEquals(200, post("http://localhost:" + port + "/events", event, false));
        assertEquals("[http://localhost:" + port + "/events CIM_AlertIndication Disk /dev/sda1 is 95% full]",
            got.toString());

        // Removing a port that has no listener must neither throw nor disturb the real listener.
        listener.removeListener(port + 1);
        listener.removeListener(port);
        try
        {
            // Once the listener is removed the port must refuse connections, so only
            // ConnectException counts as success here.
            post("http://localhost:" + port + "/", event, false);
            fail("the removed listener still answers");
        }
        catch (ConnectException expected)
        {
        }
    }

    @Test
    public void httpsEventReachesListenerAndTrustStoreRefusesUnknownClients() throws Exception
    {
        WSManagementListener listener = new WSManagementListener();
        listener.setProperty("javax.wbem.listener.keyStore", keyStore.getPath());
        listener.setProperty("javax.wbem.listener.keyStorePassword", "wrong");
        int free;
        // Binding and closing a socket finds a free port. The same port is reused after the failed
        // attempt, so a listener that fails with a bad password must not keep holding it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            free = socket.getLocalPort();
        }
        try
        {
            // A key store that cannot be opened with the given password is reported as
            // IllegalArgumentException.
            listener.addListener(recorder, free, "https");
            fail("a key store was read with a wrong password");
        }
        catch (IllegalArgumentException expected)
        {
        }
        listener.setProperty("javax.wbem.listener.keyStorePassword", "secret1");
        int port = listener.addListener(recorder, free, "https");
        // The trust store is set only after the first HTTPS listener exists. The first listener
        // stays open to clients without certificates, while the second requires one, so properties
        // take effect at addListener time.
        listener.setProperty("javax.wbem.listener.trustStore", keyStore.getPath());
        int trusting = listener.addListener(recorder, 0, "https");
        try
        {
            assertEquals(200, post("https://localhost:" + port + "/", event, false));
            assertEquals(200, post("https://localhost:" + trusting + "/", event, true));
            assertEquals(2, got.size());
            assertTrue(got.get(1), got.get(1).startsWith("https://localhost:" + trusting + "/ CIM_AlertIndication"));
            try
            {
                // A refused client sees the TLS handshake fail, which surfaces as an IOException
                // rather than a status code.
                post("https://localhost:" + trusting + "/", event, false);
                fail("a client without a certificate was let in");
            }
            catch (IOException expected)
            {
            }
            // The refused request must not have reached the recorder.
            assertEquals(2, got.size());
        }
        finally
        {
            listener.removeListener(port);
            listener.removeListener(trusting);
        }
    }

    @Test
    public void busyPortAndBadBodiesAreRefused() throws Exception
    {
        WSManagementListener listener = new WSManagementListener();
        int port = listener.addListener(recorder, 0, "http");
        try
        {
            // A port already held by this listener is refused with IllegalArgumentException.
            listener.addListener(recorder, port, "http");
            fail("a second listener took a busy port");
        }
        catch (IllegalArgumentException expected)
        {
        }
        try
        {
            // Non-XML, a SOAP fault and well-formed XML that is no event must each get 400. None
            // of them may reach the recorder.
            assertEquals(400, post("http://localhost:" + port + "/", "not xml".getBytes(), false));
            assertEquals(400, post("http://localhost:" + port + "/", WSCIMGetCIMTest.FAULT.getBytes(), false));
            assertEquals(400, post("http://localhost:" + port + "/", "<a><b>1</b></a>".getBytes(), false));
            assertEquals(0, got.size());
        }
        finally
        {
            listener.removeListener(port);
        }
    }
}
