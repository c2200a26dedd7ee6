/*
 * Tests the agent built around a given JMX service URL: over plain JMXMP, over RMI with a local
 * registry, and over JMXMP with TLS, both with and without client authentication. A key store made
 * once per class with the JDK's keytool serves as both the server's key and the client's trust.
 * Each test starts its own agent on a free port and connects as a remote client reading the OsName
 * attribute; an @After hook stops whatever agent the test started.
 */
package org.talend.monitoring.jmx.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talend.utils.properties.TypedProperties;

/** The agent as a host server embeds it: a connector server on a JMX service URL. */
public class ConnectorServerTest {

    /**
     * JUnit deletes the folder, and the key store in it, after all tests of the class.
     */
    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();

    private static final String PASSWORD = "changeit";

    private static File keyStore;

    private OSInformationAgent agent;

    @BeforeClass
    public static void makeKeyStore() throws Exception {
        // Set before any RMI export, so the stubs the agent hands out point clients at localhost.
        System.setProperty("java.rmi.server.hostname", "localhost");
        keyStore = new File(DIR.getRoot(), "agent.jks");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        // Creates a self-signed RSA pair for CN=localhost. The same file later serves as the
        // agent's key store and as its trust store.
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "agent", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS",
                "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        // Exit code 0 confirms keytool succeeded; a JRE without keytool fails here, before any
        // test runs.
        assertEquals(0, process.waitFor());
    }

    @After
    public void stopAgent() throws Exception {
        // agent stays null when a test fails before start, and the hook must not throw in that
        // case.
        if (agent != null) {
            agent.stopAgent();
        }
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the OS pick a free port, which is read back and released on close
        // for the agent to take.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean accepts(int port) {
        // Only checks whether a TCP connection is accepted; no JMX exchange takes place.
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException refused) {
            return false;
        }
    }

    private JMXServiceURL start(String url, TypedProperties props) throws Exception {
        JMXServiceURL serviceURL = new JMXServiceURL(url);
        agent = new OSInformationAgent(serviceURL, props);
        // start returns false when the agent cannot open its server, so a configuration error
        // fails here.
        assertTrue(agent.start());
        return serviceURL;
    }

    private static Object readOsName(JMXServiceURL url, Map<String, ?> env) throws Exception {
        // A new connection for each read, closed at once, so no connection outlives a test or
        // keeps the server busy after stop.
        try (JMXConnector connector = JMXConnectorFactory.connect(url, env)) {
            return connector.getMBeanServerConnection()
                    .getAttribute(new ObjectName("TalendAgent:type=O.S. Informations"), "OsName");
        }
    }

    /** A client of the TLS profile that trusts the agent's certificate, and presents its key when asked. */
    private static Map<String, Object> tlsClient(boolean withKey) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(store);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // A null key manager array leaves the client with no certificate to present, which the
        // client-authentication test relies on.
        context.init(withKey ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
        Map<String, Object> env = new HashMap<String, Object>();
        // These environment keys select the TLS profile of the JMXMP connector and supply its
        // socket factory.
        env.put("jmx.remote.profiles", "TLS");
        env.put("jmx.remote.tls.socket.factory", context.getSocketFactory());
        return env;
    }

    private static TypedProperties tlsProperties() {
        TypedProperties props = new TypedProperties();
        props.setProperty(OSInformationAgent.JMXMP_USE_SSL, "true");
        props.setProperty(OSInformationAgent.JMXMP_KEYSTORE_FILE_PROPERTY, keyStore.getPath());
        props.setProperty(OSInformationAgent.JMXMP_KEYSTORE_PASSWORD_PROPERTY, PASSWORD);
        return props;
    }

    @Test
    public void jmxmpServesTheMBeanAndStopClosesIt() throws Exception {
        JMXServiceURL url = start("service:jmx:jmxmp://localhost:" + freePort(), null);
        assertEquals(System.getProperty("os.name"), readOsName(url, null));

        // A second start on a running agent returns false and leaves the first server serving.
        assertFalse(agent.start());
        assertEquals(System.getProperty("os.name"), readOsName(url, null));

        agent.stopAgent();
        // The listening socket closes only when the library's accept thread wakes up, and a connection
        // it accepts meanwhile is never answered.
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until the port refuses connections, and fails if it is still open
        // past that.
        while (accepts(url.getPort())) {
            assertTrue("still accepting after stop", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        try {
            // Only after the port refuses is a full JMX connect expected to throw IOException.
            readOsName(url, null);
            fail("connected to a stopped agent");
        } catch (IOException expected) {
            // refused
        }
    }

    @Test
    public void rmiServesTheMBean() throws Exception {
        int port = freePort();
        // The registry runs in this JVM on the free port and is not shut down after the test.
        LocateRegistry.createRegistry(port);
        // replace swaps every "9999" in the default URL for the registry's port, so the agent
        // binds where the registry listens.
        JMXServiceURL url = start(OSInformationAgent.DEFAULT_URL.replace("9999", String.valueOf(port)), null);
        assertEquals(System.getProperty("os.name"), readOsName(url, null));
    }

    @Test
    public void tlsServesAClientThatTrustsTheAgent() throws Exception {
        JMXServiceURL url = start("service:jmx:jmxmp://localhost:" + freePort(), tlsProperties());
        // Passing false gives a client that trusts the agent but offers no key, which plain TLS
        // accepts.
        assertEquals(System.getProperty("os.name"), readOsName(url, tlsClient(false)));
    }

    @Test
    public void tlsClientAuthenticationLetsInOnlyATrustedKey() throws Exception {
        TypedProperties props = tlsProperties();
        props.setProperty(OSInformationAgent.AUTHENTICATE_CLIENTS_PROPERTY, "true");
        // The agent's trust store is its own key store, so only a client holding that same key is
        // accepted.
        props.setProperty(OSInformationAgent.JMXMP_TRUSTSTORE_FILE_PROPERTY, keyStore.getPath());
        props.setProperty(OSInformationAgent.JMXMP_TRUSTSTORE_PASSWORD_PROPERTY, PASSWORD);
        JMXServiceURL url = start("service:jmx:jmxmp://localhost:" + freePort(), props);

        assertEquals(System.getProperty("os.name"), readOsName(url, tlsClient(true)));
        try {
            // The handshake fails for a client without a key, and JMXConnectorFactory reports it
            // as an IOException.
            readOsName(url, tlsClient(false));
            fail("a client without a key was let in");
        } catch (IOException expected) {
            // refused
        }
    }

    @Test
    public void clientAuthenticationWithoutTlsOpensNoServer() throws Exception {
        TypedProperties props = new TypedProperties();
        props.setProperty(OSInformationAgent.AUTHENTICATE_CLIENTS_PROPERTY, "true");
        JMXServiceURL url = new JMXServiceURL("service:jmx:jmxmp://localhost:" + freePort());
        agent = new OSInformationAgent(url, props);
        // Asking for client authentication without TLS makes start return false, and no server
        // opens on the port.
        assertFalse(agent.start());
        try {
            readOsName(url, null);
            fail("connected with no client authentication");
        } catch (IOException expected) {
            // no server
        }
    }
}
