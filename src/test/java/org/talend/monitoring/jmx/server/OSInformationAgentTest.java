/*
 * Tests the default agent, which registers its MBean under "TalendAgent:type=O.S. Informations" in
 * the platform MBean server, through that server, as a local JMX client would. A temporary
 * properties file, named by the loader's system property before any agent exists, turns on
 * FORCE_LOAD and lists the partitions. Each test gets a freshly started agent with known settings,
 * and the agent is stopped afterwards. One test also runs main in a child JVM to check its
 * start-up and shutdown on Enter.
 */
package org.talend.monitoring.jmx.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.monitor.StringMonitor;
import javax.management.timer.Timer;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.talend.utils.properties.PropertiesLoader;

import sigar.SigarCpuInfo;

/** The agent as main starts it, with FORCE_LOAD and OS_PARTITIONS set in its properties file. */
public class OSInformationAgentTest {

    /**
     * Attribute name prefixes in the same order as the state index, so "User" + "CPUUsage" matches
     * state 0.
     */
    static final String[] STATES = { "User", "Nice", "System", "Idle", "IRQ", "SoftIRQ", "Steal", "IOWait",
            "Total" };

    /**
     * The same server the agent registers into, so the tests need no connector.
     */
    private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();

    private static ObjectName name;

    private static File propertiesFile;

    private OSInformationAgent agent;

    @BeforeClass
    public static void setUpClass() throws Exception {
        name = new ObjectName("TalendAgent:type=O.S. Informations");
        propertiesFile = File.createTempFile("agent", ".properties");
        propertiesFile.deleteOnExit();
        try (FileWriter out = new FileWriter(propertiesFile)) {
            // The partition value has spaces around each item; the expected list has none, which
            // checks the trimming in TypedProperties.
            out.write("org.talend.monitoring.jmx.server.OsInfoRetriever.FORCE_LOAD=true\n"
                    + "org.talend.monitoring.jmx.server.OsInfoRetriever.OS_PARTITIONS= /tmp , /\n");
        }
        // Must be set before startAgent, because the retriever reads its properties when the agent
        // builds it.
        System.setProperty(PropertiesLoader.FILE_PROPERTY, propertiesFile.getPath());
        // Set once for the whole class, before any agent starts sampling.
        SigarCpuInfo.setUpdateDelay(300);
    }

    @Before
    public void startAgent() {
        agent = new OSInformationAgent();
        agent.setIdRootServer("root-7");
        agent.setServerVersion("8.0.1");
        agent.setSudo(true);
        // start returns false when the MBean or server cannot be set up, so a broken start-up
        // fails every test here.
        assertTrue(agent.start());
    }

    @After
    public void stopAgent() throws Exception {
        agent.stopAgent();
    }

    private static Object get(String attribute) throws Exception {
        return SERVER.getAttribute(name, attribute);
    }

    private static Object invoke(String operation, Object arg) throws Exception {
        // Operations declared with an int parameter need the primitive signature "int"; any other
        // argument uses its class name, such as java.lang.String.
        String type = arg instanceof Integer ? "int" : arg.getClass().getName();
        return SERVER.invoke(name, operation, new Object[] { arg }, new String[] { type });
    }

    private static void awaitCpuSample() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // -1 is INVALID_DOUBLE, which TotalCPUUsage returns until a sample is available. The wait
        // gives up after 10 s and leaves the calling test's assertions to fail.
        while ((Double) get("TotalCPUUsage") == -1D && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @Test
    public void mainStartsAndStopsOnEnter() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child JVM reuses this test's class path and properties file. Merging stderr into
        // stdout lets one reader see both the log and the prompt.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-D" + PropertiesLoader.FILE_PROPERTY + "=" + propertiesFile.getPath(),
                OSInformationAgent.class.getName()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder log = new StringBuilder();
        String line;
        // Reads up to the prompt line. A null line means the child ended without ever prompting,
        // which the next assertion reports along with the collected log.
        while ((line = out.readLine()) != null && !line.contains("Press Enter")) {
            log.append(line).append('\n');
        }
        assertTrue(log.toString(), line != null && log.toString().contains("Register the OsInfoRetrieverMBean"));
        // The newline answers the prompt. It must be flushed, or the child never sees it.
        process.getOutputStream().write('\n');
        process.getOutputStream().flush();
        // the JVM exits only once the CPU timer is stopped
        assertTrue("the agent did not exit", process.waitFor(30, TimeUnit.SECONDS));
        // Drains what the child wrote after the prompt, including the goodbye message checked
        // below.
        while ((line = out.readLine()) != null) {
            log.append(line).append('\n');
        }
        assertTrue(log.toString(), log.toString().contains("Exiting main. bye !"));
        // Any ERROR line, during start-up or shutdown, fails the test.
        assertFalse(log.toString(), log.toString().contains("ERROR"));
    }

    @Test
    public void attributesReportOsMemoryAndJvm() throws Exception {
        assertEquals(System.getProperty("os.name"), get("OsName"));
        assertEquals(System.getProperty("os.arch"), get("OsArchitecture"));
        assertEquals(System.getProperty("os.version"), get("OsVersion"));
        assertEquals(Runtime.getRuntime().availableProcessors(), get("AvailableProcessors"));
        long total = (Long) get("TotalMemory");
        assertTrue(total > 0 && (Long) get("FreeMemory") > 0 && (Long) get("UsedMemory") > 0);
        // Used memory must be strictly less than total, which also rules out -1 for total.
        assertTrue((Long) get("UsedMemory") < total);
        assertTrue((Long) get("TotalSwapMemory") >= 0 && (Long) get("UsedSwapMemory") >= 0);
        assertEquals(Runtime.getRuntime().maxMemory(), get("JvmMaxMemory"));
        assertTrue((Long) get("JvmFreeMemory") > 0 && (Long) get("JvmTotalMemory") > 0);
        assertEquals(Runtime.getRuntime().availableProcessors(), get("JvmNbProc"));
        // Equality with the MemoryMXBean's maximum shows the figure is read live, not cached.
        assertEquals(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax(), get("HeapMemoryMax"));
        assertTrue((Long) get("HeapMemoryCommitted") >= (Long) get("HeapMemoryUsed"));
        assertTrue((Long) get("NonHeapMemoryUsed") > 0 && (Long) get("NonHeapMemoryCommitted") > 0);
    }

    @Test
    public void heapFiguresFollowTheJvm() throws Exception {
        long before = (Long) get("HeapMemoryUsed");
        byte[][] held = new byte[8][];
        for (int i = 0; i < held.length; i++) {
            // 8 arrays of 4 << 20 bytes, 4 MiB each, add 32 MiB of live heap, enough to move
            // HeapMemoryUsed.
            held[i] = new byte[4 << 20];
        }
        assertNotEquals(before, get("HeapMemoryUsed"));
        // Reading held after the check keeps the arrays reachable until the figure has been taken.
        assertTrue(held[7].length > 0);
    }

    @Test
    public void cpuUsageAndTimeOnceMonitoringRuns() throws Exception {
        // FORCE_LOAD in the properties file is what starts monitoring here, whatever the host OS.
        assertEquals(Boolean.TRUE, get("SigarStarted"));
        awaitCpuSample();
        int nbCpus = Runtime.getRuntime().availableProcessors();
        for (String state : STATES) {
            double usage = (Double) get(state + "CPUUsage");
            assertTrue(state + " " + usage, usage >= 0 && usage <= 100);
            assertTrue(state, (Double) get(state + "CPUTime") >= 0);
            // Checks every state for every processor through the int operations, not only the
            // machine-wide attributes.
            for (int cpu = 0; cpu < nbCpus; cpu++) {
                usage = (Double) invoke("get" + state + "CPUUsage", cpu);
                assertTrue(state + cpu + " " + usage, usage >= 0 && usage <= 100);
                assertTrue(state + cpu, (Double) invoke("get" + state + "CPUTime", cpu) >= 0);
            }
        }
        assertTrue((Double) get("TotalCPUTime") > 0);
        // Index nbCpus - 1 is the last valid processor.
        assertTrue((Double) invoke("getTotalCPUTime", nbCpus - 1) > 0);
    }

    @Test
    public void reachability() throws Exception {
        assertEquals(true, SERVER.invoke(name, "isReachable", new Object[] { "localhost", 2000 },
                new String[] { "java.lang.String", "int" }));
        // The .invalid top-level domain never resolves, so this expects false rather than an
        // exception.
        assertEquals(false, SERVER.invoke(name, "isReachable", new Object[] { "no-such-host.invalid", 500 },
                new String[] { "java.lang.String", "int" }));
        assertEquals(true, SERVER.invoke(name, "isReachable", new Object[] { new byte[] { 127, 0, 0, 1 }, 2000 },
                new String[] { "[B", "int" }));
        // Three bytes is not a valid address length; the call must still return false rather than
        // throw.
        assertEquals(false, SERVER.invoke(name, "isReachable", new Object[] { new byte[] { 127, 0, 0 }, 500 },
                new String[] { "[B", "int" }));
    }

    @Test
    public void partitionsFromPropertiesAndFreeDiskSpace() throws Exception {
        assertEquals(Arrays.asList("/tmp", "/"), get("Partitions"));
        long kb = (Long) invoke("getFreeDiskSpace", "/tmp");
        long expected = new File("/tmp").getUsableSpace() / 1024;
        // Free space changes between the two reads, so a 65536 KB tolerance (64 MiB) is allowed.
        assertTrue(kb + " vs " + expected, kb > 0 && Math.abs(kb - expected) < 65536);
    }

    @Test
    public void printLogsTheWholeReport() throws Exception {
        awaitCpuSample();
        StringWriter text = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), text);
        // The appender captures what print logs through the OsInfoRetriever logger; the finally
        // block detaches it even when invoke fails.
        Logger.getLogger(OsInfoRetriever.class).addAppender(appender);
        try {
            SERVER.invoke(name, "print", null, null);
        } finally {
            Logger.getLogger(OsInfoRetriever.class).removeAppender(appender);
        }
        for (String section : new String[] { "### OS informations ###", "### Memory ###",
                "### JVM informations ###", "### Heap Memory ###", "### Non Heap Memory ###", "### CPU ###",
                "Total CPU usage: ", "    CPU 0: usage=" }) {
            assertTrue(section, text.toString().contains(section));
        }
    }

    @Test
    public void settingsRegistrationAndStop() throws Exception {
        assertEquals("root-7", get("IdRootServer"));
        assertEquals("8.0.1", get("ServerVersion"));
        assertEquals(Boolean.TRUE, get("Sudo"));

        // A malformed object name makes registerMBean return false instead of throwing.
        assertFalse(agent.registerMBean("not an object name", new Timer()));
        ObjectName probe = new ObjectName("Test:type=Probe");
        assertTrue(agent.registerMBean(probe.toString(), new Timer()));
        // Registering again under the same name succeeds, and the later StringMonitor's attribute
        // is the one readable afterwards.
        assertTrue(agent.registerMBean(probe.toString(), new StringMonitor()));
        assertEquals("", SERVER.getAttribute(probe, "StringToCompare"));

        // Stopping unregisters the agent's MBean and the extra one registered through it.
        assertTrue(agent.stopAgent());
        assertFalse(SERVER.isRegistered(name));
        assertFalse(SERVER.isRegistered(probe));
    }
}
