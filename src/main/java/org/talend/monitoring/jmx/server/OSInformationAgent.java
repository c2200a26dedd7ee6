/*
 * Registers an OsInfoRetriever-backed MBean in the JVM platform MBeanServer and, when a
 * JMXServiceURL is given, starts a JMX connector server on that URL so remote clients can reach
 * it. The constructor reads the SSL and client-authentication flags once from the properties. The
 * server version, root server id and sudo setters must be called before start, because start
 * copies their values into the MBean at that moment. When SSL is enabled, start has
 * setSslEnvFromProperties fill the connector environment with TLS profile settings. stopAgent
 * reverses the work: it unregisters every name recorded in name2bean, stops the connector and
 * stops OsInfoRetriever monitoring.
 */
package org.talend.monitoring.jmx.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.talend.monitoring.jmx.api.OsInfoRetrieverMBean;
import org.talend.utils.properties.TypedProperties;

/**
 * This class is registering the encapsulation of the Sigar calls in an MBean and initiate the JMX connectors needed to
 * reach it.
 */
public class OSInformationAgent {

	static final Class<OSInformationAgent> THAT = OSInformationAgent.class;

	private static Logger log = Logger.getLogger(OSInformationAgent.class);

	public static final String DEFAULT_URL = "service:jmx:rmi:///jndi/rmi://localhost:9999/server";

    public static final String VERSION = "2.0.0";

	/**
	 * A null URL means start only registers the MBean and never creates a connector server.
	 */
	private final JMXServiceURL jmxServiceURL;

    /** MBeanServer instance that this agent works with */
    private final MBeanServer server;

    /** JMX Connector Server */
    private JMXConnectorServer connectorServer;

	/**
	 * Becomes true only when start reaches its end without an exception; while it stays false,
	 * start may be called again.
	 */
	private boolean success = false;

	/**
	 * root server id
	 */
	private String idRootServer;

	/**
	 * Job server version
	 */
	private String serverVersion;

	private boolean isSudo;

	/** 'Registry' for bean names -> object names mapping */
	private final Map<String,ObjectName> name2bean = new HashMap<String, ObjectName>();

	public static final String JMXMP_KEYSTORE_FILE_PROPERTY = "org.talend.jmxmp.ssl.keyStore";
	public static final String JMXMP_KEYSTORE_PASSWORD_PROPERTY = "org.talend.jmxmp.ssl.keyStorePassword";
	public static final String JMXMP_KEYSTORE_TYPE_PROPERTY = "org.talend.jmxmp.ssl.keyStoreType";
	public static final String JMXMP_TRUSTSTORE_FILE_PROPERTY = "org.talend.jmxmp.ssl.trustStore";
	public static final String JMXMP_TRUSTSTORE_PASSWORD_PROPERTY = "org.talend.jmxmp.ssl.trustStorePassword";
	public static final String JMXMP_TRUSTSTORE_TYPE_PROPERTY = "org.talend.jmxmp.ssl.trustStoreType";
	public static final String JMXMP_ENABLED_PROTOCOLS_PROPERTY = "org.talend.jmxmp.ssl.enabled.protocols";
	public static final String JMXMP_ENABLED_CIPHER_SUITES_PROPERTY = "org.talend.jmxmp.ssl.enabled.cipher.suites";
    public static final String JMXMP_USE_SSL = "org.talend.jmxmp.useSSL"; //By default, false
    public static final String AUTHENTICATE_CLIENTS_PROPERTY = "org.talend.jmxmp.ssl.authenticate"; //By default, false

	/**
	 * Never null after construction; an absent argument is replaced by an empty TypedProperties.
	 */
	private TypedProperties sslProperties;
	private boolean useSSL = false;
	private boolean authenticateClients = false;

	public OSInformationAgent() {
        this(null, null);
    }

    /**
     * If <tt>serviceURL</tt> is <code>null</code>, no JMX connector server is started and the MBean is only
     * registered in the JVM platform MBeanServer.
     */
    public OSInformationAgent(JMXServiceURL serviceURL, TypedProperties props) {
        this.jmxServiceURL = serviceURL;
        this.sslProperties = props;
        // With empty properties, containsKey is false for both flags, so useSSL and
        // authenticateClients stay false and later lookups need no null checks.
        if(sslProperties == null){
			sslProperties = new TypedProperties();
		}

        if (log.isInfoEnabled()) {
            log.info("Talend OS Information agent Version: " + VERSION);
            log.info("Create the MBean server with service URL: " + (jmxServiceURL != null ? jmxServiceURL.toString() : "none"));
        }

        server = ManagementFactory.getPlatformMBeanServer();
		// An absent key gives false without calling getBooleanValue; a present key is read with
		// false as its default.
		useSSL = sslProperties.containsKey(JMXMP_USE_SSL) ? sslProperties.getBooleanValue(JMXMP_USE_SSL,false) : false;
		authenticateClients = sslProperties.containsKey(AUTHENTICATE_CLIENTS_PROPERTY) ? sslProperties.getBooleanValue(AUTHENTICATE_CLIENTS_PROPERTY, false) : false;

	}

	/**
	 * Starts the JMX MBean server, using the server URL set during construction.
	 *
	 * @return <code>true</code> if agent was successfully started.
	 */
	public boolean start() {
		// A second call after a successful start returns false without creating another MBean or
		// connector.
		if (success) {
			//It means that the start has already been called
			log.warn("JMX Agent already started.");
			return false;
		}
		log.info("job server version from jobserver project: " + serverVersion);
		// The agent's fields are copied into the bean here, so setter calls made after start never
		// reach the registered MBean.
		OsInfoRetrieverMBean tBean = new OsInfoRetriever();
		tBean.setServerVersion(serverVersion);
		tBean.setIdRootServer(this.idRootServer);
		tBean.setSudo(this.isSudo);
		// The false argument makes this a standard MBean, not an MXBean; the interface limits what
		// JMX exposes to OsInfoRetrieverMBean's methods.
		StandardMBean tStandardMBean = new StandardMBean(tBean, OsInfoRetrieverMBean.class, false);
		try {
            log.info("Register the OsInfoRetrieverMBean");
			// registerMBean has already logged the cause; returning here leaves success false and
			// no connector created.
			if (!registerMBean("TalendAgent:type=O.S. Informations", tStandardMBean)) {
				return false;
			}

			log.info("Create and start the JMX connector server");

			// Without a URL, success is still set to true after registration alone.
			if (jmxServiceURL != null) {
				log.info("jmxServiceURL = " + jmxServiceURL);

				Map<String,Object> env = new LinkedHashMap<String,Object>();

				if (useSSL) {

					setSslEnvFromProperties(env, sslProperties);
					connectorServer =
							JMXConnectorServerFactory.newJMXConnectorServer(jmxServiceURL,
									env, server);
				}
				else {
					// This exception is caught below, so start logs it and returns false, while
					// the MBean registered above stays registered.
					if (authenticateClients) {
						throw new IllegalArgumentException("Client authentication not supported when not using SSL");
					}
					connectorServer =
							JMXConnectorServerFactory.newJMXConnectorServer(jmxServiceURL,
									null, server);
				}

				// The connector does not accept connections until start; if start throws, success
				// stays false and connectorServer remains set for stopAgent to stop.
				connectorServer.start();
            log.info("The JMX connector server successfully started.");
			}
			success = true;
		} catch (Exception e) {
			handleException(e);
		}
		return success;
	}

	/**
	 * Client and server certificate checks are forwarded unchanged to the truststore-backed
	 * delegate; only getAcceptedIssuers differs, always reporting an empty array.
	 */
	private static final TrustManager newInspectAllTrustManager(final X509TrustManager delegate) {
		return new X509TrustManager()
		{
			public X509Certificate[] getAcceptedIssuers()
			{
			return new X509Certificate[0];
			}

			public void checkClientTrusted(X509Certificate[] chain, String
					authType) throws CertificateException
			{
			delegate.checkClientTrusted(chain, authType);
			}

			public void checkServerTrusted(X509Certificate[] chain, String
					authType) throws CertificateException
			{
			delegate.checkServerTrusted(chain, authType);
			}
		};
	}


	/**
	 * Called only when useSSL is true; it adds the client-authentication flag, a socket factory
	 * built from the key and trust stores, and optional protocol and cipher lists to env.
	 */
	private void setSslEnvFromProperties(Map<String,Object> env, TypedProperties properties)
			throws Exception {

		if (authenticateClients) {
			// The environment value is the string "true", not a Boolean.
			env.put("jmx.remote.tls.need.client.authentication", Boolean.toString(true));
		}

		String keyStoreFile = properties.getProperty(JMXMP_KEYSTORE_FILE_PROPERTY);

		String keyStorePass = properties.getProperty(JMXMP_KEYSTORE_PASSWORD_PROPERTY,"");

		String keyStoreType = properties.getProperty(JMXMP_KEYSTORE_TYPE_PROPERTY,"JKS");

		// Both the store type and, below, the file path and password are trimmed before use; the
		// type defaults to JKS.
		KeyStore keyStore = KeyStore.getInstance(keyStoreType.trim());

		if (keyStoreFile != null) {
			keyStore.load(new FileInputStream(keyStoreFile.trim()), keyStorePass.trim().toCharArray());
		}
		else {
			// KeyStore.getInstance returns an uninitialized store, and load(null, null)
			// initializes it as empty so that kmf.init below can use it.
			keyStore.load(null, null);
		}

		String trustStoreFile = properties.getProperty(JMXMP_TRUSTSTORE_FILE_PROPERTY);

		String trustStorePass = properties.getProperty(JMXMP_TRUSTSTORE_PASSWORD_PROPERTY,"");

		String trustStoreType = properties.getProperty(JMXMP_TRUSTSTORE_TYPE_PROPERTY, "JKS");

		// Left null when no truststore file is set, in which case SSLContext.init falls back to
		// the default trust managers.
		TrustManager[] tms = null;

		if (trustStoreFile != null) {

			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			KeyStore trustStore = KeyStore.getInstance(trustStoreType.trim());

			trustStore.load(new FileInputStream(trustStoreFile.trim()), trustStorePass.trim().toCharArray());
			tmf.init(trustStore);

			// Only the first trust manager from the factory is used, and it is cast to
			// X509TrustManager.
			tms = new TrustManager[]{ newInspectAllTrustManager((X509TrustManager)tmf.getTrustManagers()[0]) };
		}
		else if (authenticateClients) {
				// Only logs; the TLS setup continues and the connector still starts.
				log.error("Authentication required but no truststore " +
						"supplied to OSInformationAgent. Client connections will likely fail.");
			}

		// set up the key manager factory
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		// The keystore password is also used as the key password.
		kmf.init(keyStore, keyStorePass.trim().toCharArray());

		// The JMXMP TLS profile reads SSLSession.getPeerCertificateChain, which the JDK's own provider no
		// longer implements since Java 15; the BouncyCastle provider does.
		SSLContext ctx = SSLContext.getInstance("TLS", new BouncyCastleJsseProvider(new BouncyCastleProvider()));
		// A null SecureRandom lets SSLContext pick its default source of randomness.
		ctx.init(kmf.getKeyManagers(), tms, null);
		SSLSocketFactory ssf = ctx.getSocketFactory();

		String enabledProtocols = properties.getProperty(JMXMP_ENABLED_PROTOCOLS_PROPERTY);

		String enabledCipherSuites = properties.getProperty(JMXMP_ENABLED_CIPHER_SUITES_PROPERTY);

		// These keys are read by the JMXMP TLS profile; the protocol and cipher strings are passed
		// exactly as configured.
		env.put("jmx.remote.profiles", "TLS");
		env.put("jmx.remote.tls.socket.factory", ssf);
		if (enabledProtocols != null) {
			env.put("jmx.remote.tls.enabled.protocols", enabledProtocols);
		}
		if (enabledCipherSuites != null) {
			env.put("jmx.remote.tls.enabled.cipher.suites", enabledCipherSuites);
		}

	}


	/**
     * Close JMX Agent
     */
    public boolean stopAgent() throws InstanceNotFoundException, MBeanRegistrationException, IOException
    {
        // Unregister all registered MBeans from server
        boolean mBeanUnregistered = true;
        // Each registered name is attempted in turn; any exception from unregisterMBean propagates
        // and skips the connector stop and the monitoring stop below.
        for (ObjectName objectName : name2bean.values()) {
            if (!unregister(objectName))
            {
                mBeanUnregistered = false;
            }
        }

        // Stop connector server to refuse new connections
        if (connectorServer != null) {
            // connectorServer is null when no URL was set or when start failed before creating it.
            connectorServer.stop();
        }

        // Stop the thread that monitors the CPU and the process
        OsInfoRetriever.stopMonitoring();

        return mBeanUnregistered;
    }

    /** Unregister an MBean. */
    private boolean unregister(ObjectName objectName) throws InstanceNotFoundException, MBeanRegistrationException
    {
        // Returns true for a name that is no longer registered and false only for a null name.
        boolean mBeanUnregistered = false;
        if (objectName != null)
        {
            // Checking first avoids InstanceNotFoundException when the MBean was already removed
            // or never registered.
            if (server.isRegistered(objectName))
            {
                server.unregisterMBean(objectName);
            }

            mBeanUnregistered = true;
        }
        else
        {
            mBeanUnregistered = false;
        }

        return mBeanUnregistered;
    }

	/**
    * Register an MBean in the platform MBeanServer.
    * <p>
    * This exposes the server 'object' under the name 'beanName' (which serves as a string representation for an
    * {@link ObjectName}).
    *
    * @param beanName name of MBean
    * @param object object to serve as MBean
    * @return <code>true</code> if the MBean was registered
    */
    public boolean registerMBean(String beanName, Object object)
    {
        try
        {
            // A malformed name throws MalformedObjectNameException, which the catch below logs
            // before returning false.
            ObjectName objectName = new ObjectName(beanName);
            // The map is updated before registration; for example, a second registration of
            // "TalendAgent:type=O.S. Informations" gets back the first ObjectName, unregisters it
            // and then registers the new object under the same name. If registration then fails,
            // the name stays in the map, and stopAgent skips it through the isRegistered check.
            ObjectName previousBean = name2bean.put(beanName, objectName);
            if (previousBean != null)
            {
                if (!unregister(previousBean))
                {
                    return false;
                }
            }

            server.registerMBean(object, objectName);
            return true;
        }
        catch (Exception e)
        {
            handleException(e);
            return false;
        }
    }

	/**
	 * Uses the no-argument constructor, so no connector server is started and the MBean is
	 * reachable only through the platform MBeanServer.
	 */
	public static void main(String[] args) {
		OSInformationAgent agent =null;
		try {
			agent = new OSInformationAgent();

			agent.start();
			// wait until Enter is pressed
			System.out.println("OSInformation agent is ready... Press Enter to close");
			// Blocks until a byte or end of stream arrives on standard input.
			System.in.read();
			log.info("Closing...");
		} catch (Exception e) {
			handleException(e);
		}finally {
			if (agent!=null)
			{
				try
				{
					// Reached through finally, so the agent is stopped even when start or the read
					// throws.
					agent.stopAgent();
				}
				catch (Exception e)
				{
					handleException(e);
				}
			}
			log.info("Exiting main. bye !");
		}
	}

	/**
	 * Only the message is logged at error level; the stack trace is logged only when debug is
	 * enabled.
	 */
	private static void handleException(Exception e) {
		log.error(e.getLocalizedMessage());
		if (log.isDebugEnabled()) {
			log.debug(e, e);
		}
	}

	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return this.success;
	}

	/**
	 * @param pIdRootServer the idRootServer to set
	 */
	public void setIdRootServer(String pIdRootServer) {
		this.idRootServer = pIdRootServer;
	}

	/**
	 * @return the serverVersion
	 */
	public String getServerVersion() {
		return this.serverVersion;
	}

	/**
	 * @param pServerVersion the serverVersion to set
	 */
	public void setServerVersion(String pServerVersion) {
		this.serverVersion = pServerVersion;
	}

	/**
	 * @return the isSudo
	 */
	public boolean isSudo() {
		return this.isSudo;
	}

	/**
	 * @param pIsSudo the isSudo to set
	 */
	public void setSudo(boolean pIsSudo) {
		this.isSudo = pIsSudo;
	}
}
