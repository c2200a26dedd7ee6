/*
 * Tests OsInfoRetriever built directly, with no properties file and so no FORCE_LOAD or
 * partitions. Whether CPU monitoring starts depends on the os.name, os.version and os.arch system
 * properties, which a test overrides and the @After hook restores after stopping monitoring.
 */
package org.talend.monitoring.jmx.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.talend.monitoring.jmx.api.OsInfoRetrieverMBean;

/** Without a properties file: no FORCE_LOAD, no OS_PARTITIONS. */
public class OsInfoRetrieverTest {

    /**
     * JUnit makes a new instance for each test, so this captures the real values before that test
     * alters them.
     */
    private final String[] os = { System.getProperty("os.name"), System.getProperty("os.version"),
            System.getProperty("os.arch") };

    @After
    public void restore() {
        // Monitoring is stopped before the properties are restored, so the next test starts
        // without it.
        OsInfoRetriever.stopMonitoring();
        setOs(os[0], os[1], os[2]);
    }

    private static void setOs(String name, String version, String arch) {
        System.setProperty("os.name", name);
        System.setProperty("os.version", version);
        System.setProperty("os.arch", arch);
    }

    @Test
    public void monitoringStartsOnlyOnASupportedOs() {
        setOs("Linux", "6.1.0", "amd64");
        OsInfoRetriever retriever = new OsInfoRetriever();
        // With these properties set, monitoring stays off and the CPU figures, per CPU as well,
        // stay at INVALID_DOUBLE.
        assertFalse(retriever.isSigarStarted());
        assertEquals(OsInfoRetrieverMBean.INVALID_DOUBLE, retriever.getUserCPUUsage(), 0);
        assertEquals(OsInfoRetrieverMBean.INVALID_DOUBLE, retriever.getIdleCPUTime(0), 0);

        setOs("Linux", "2.6.32", "amd64");
        // Changing only the version turns monitoring on.
        assertTrue(new OsInfoRetriever().isSigarStarted());
    }

    @Test
    public void partitionsDefaultToTheWritableRoots() {
        // Without OS_PARTITIONS, "/" is listed only when it is writable, and the list is empty
        // otherwise.
        List<String> roots = new File("/").canWrite() ? Arrays.asList("/") : Collections.<String> emptyList();
        assertEquals(roots, new OsInfoRetriever().getPartitions());
    }
}
