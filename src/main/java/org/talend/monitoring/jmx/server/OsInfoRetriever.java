/*
 * Exposes operating-system, physical-memory, swap, JVM-memory, disk, CPU and network-reachability
 * readings as a management bean, and also keeps three static settings (root-server id, server
 * version, sudo flag) that are shared by every instance. Memory, OS and JVM values are read on
 * demand from the platform management beans and Runtime, and a failed read is logged and turned
 * into an ERROR or INVALID_* marker instead of an exception. CPU usage and time come from one
 * shared MyCPUListener that SigarCpuInfo feeds after the first constructor call starts monitoring,
 * which it does only when the OS matches a SupportedOs entry or FORCE_LOAD is set. Every CPU
 * getter checks isSigarStarted and returns INVALID_DOUBLE when monitoring is off, and
 * stopMonitoring turns it off again. Several interface methods throw
 * UnsupportedOperationException.
 */
package org.talend.monitoring.jmx.server;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileSystemUtils;
import org.apache.log4j.Logger;
import org.talend.monitoring.internal.MyCPUListener;
import org.talend.monitoring.jmx.api.OsInfoRetrieverMBean;
import org.talend.utils.properties.PropertiesLoader;
import org.talend.utils.properties.TypedProperties;

import sigar.SigarCpuInfo;

public class OsInfoRetriever implements OsInfoRetrieverMBean {

    /**
     * Used both as the logger category and as the owner class for the FORCE_LOAD and OS_PARTITIONS
     * property lookups.
     */
    private static final Class<OsInfoRetriever> THAT = OsInfoRetriever.class;

    private static Logger log = Logger.getLogger(THAT);

    /** The returned message if an error occured. */
    private static final String ERROR_MESSAGE = "ERROR";

    /**
     * Empty default for the OS_PARTITIONS lookup, so an unset property falls through to the root
     * scan in getPartitions.
     */
    private static final List<String> DEFAULT_PARTITIONS = new ArrayList<String>();

    private static final OperatingSystemMXBean OS_MX_BEAN = ManagementFactory.getOperatingSystemMXBean();

    private static final MemoryMXBean MEMORY_MX_BEAN = ManagementFactory.getMemoryMXBean();

    private static final Runtime RUNTIME = Runtime.getRuntime();

    /**
     * Single listener shared by all instances; getMyCPUListener runs while this field is still
     * null during class initialization, so it builds a new MyCPUListener, and later calls return
     * this same object.
     */
    private static final MyCPUListener CPU_LISTENER = getMyCPUListener();

    /**
     * Guarded by the class lock in startSigarMonitoring and stopMonitoring; read unsynchronized by
     * the CPU getters and isSigarStarted().
     */
    private static boolean isSigarStarted = false;

    private static final TypedProperties PROPS = PropertiesLoader.getProperties();

    private static final String OS_PARTITIONS_STR = "OS_PARTITIONS";

    private static final String FORCE_LOAD_STR = "FORCE_LOAD";

    /**
     * When the property is true, isOsSupported skips the SupportedOs table, so monitoring is
     * attempted on any OS.
     */
    private static final boolean FORCE_LOAD = PROPS.getBooleanValue(THAT, FORCE_LOAD_STR, false);

    /**
     * Returns the existing listener once CPU_LISTENER is set, so adding and removing the listener
     * in SigarCpuInfo always refer to the same object.
     */
    private static MyCPUListener getMyCPUListener() {
        if (CPU_LISTENER == null) {
            return new MyCPUListener();
        }
        return CPU_LISTENER;
    }

    /** <b>Operating System</b> related information. */
    private static class OS {

        /**
         * The system properties are read when an OS object is built; isOsSupported builds a fresh
         * one on each call.
         */
        String osName = System.getProperty("os.name");

        String osArch = System.getProperty("os.arch");

        String osVers = System.getProperty("os.version");

        protected OS() {
        }

        @Override
        public String toString() {
            return "OS " + osName + " " + osVers + " " + osArch;
        }
    }

    /** <b>Supported Operating Systems</b>. */
    enum SupportedOs {

        /**
         * Name is compared whole and case-insensitively, while version and architecture are prefix
         * matches in lower case; for example os.name "Linux", os.version "2.6.32", os.arch "amd64"
         * fails the first two entries on version or architecture and matches this third entry.
         */
        linux_i386_26("Linux", "2.6", "i386", true),

        linux_i386_24("Linux", "2.4", "i386", true),

        linux_amd64_26("Linux", "2.6", "amd64", true),

        windowsXP_51_x86("Windows XP", "5.1", "x86", true),

        windowsXP("Windows XP", null, null, true),

        windows("Windows", null, null, true),

        windows2003_52_x86("Windows 2003", "5.2", "x86", true),

        /**
         * Entries built with supp false never match, because isSupported checks osSupp first.
         */
        windows2008_x86("Windows 2008", null, "x86", false),

        windows2003("Windows 2003", null, null, false),

        unsupportedOS("Unsupported OS", null, null, false);

        // enum field
        /** The operating system name (in lower case). */
        private final String osName;

        /** The operating system architecture (in lower case). */
        private final String osArch;

        /** The operating system version (in lower case). */
        private final String osVer;

        /** Is it set as supported? */
        private boolean osSupp;

        /** The internal constructor for enum objects. */
        SupportedOs(String name, String vers, String arch, boolean supp) {
            // Stored in lower case so the match methods only need to lower-case the incoming
            // value; a null argument stays null and acts as a wildcard for version and
            // architecture.
            this.osName = name != null ? name.toLowerCase() : null;
            this.osVer = vers != null ? vers.toLowerCase() : null;
            this.osArch = arch != null ? arch.toLowerCase() : null;
            this.osSupp = supp;
        }

        /**
         * Requires an exact name after lower-casing, so "Windows 7" does not match the "windows"
         * entry; a null name matches only an entry whose name is null.
         */
        private boolean isNameOK(String name) {
            if (name == null) {
                return (this.osName == null);
            }
            return (name.toLowerCase().compareTo(this.osName)) == 0;
        }

        /**
         * A null entry architecture accepts any non-null value; a null incoming architecture is
         * accepted only by a null entry.
         */
        private boolean isArchOK(String arch) {
            if (arch == null) {
                return (this.osArch == null);
            }
            if (this.osArch == null) {
                return true;
            }
            return arch.toLowerCase().startsWith(this.osArch);
        }

        /**
         * Prefix test, so entry "2.6" accepts "2.6.18" but also "2.60"; a null incoming version is
         * accepted only by a null entry.
         */
        private boolean isVersOK(String vers) {
            if (vers == null) {
                return (this.osVer == null);
            }
            if (this.osVer == null) {
                return true;
            }
            return vers.toLowerCase().startsWith(this.osVer);
        }

        /**
         * Is the SUPPORTED state set and does the given OS data match ?
         */
        public boolean isSupported(OS os) {
            // All four conditions must hold; osSupp is tested first, so disabled entries never
            // reach the string comparisons.
            return this.osSupp && isNameOK(os.osName) && isVersOK(os.osVers) && isArchOK(os.osArch);
        }

        @Override
        public String toString() {
            return this.osName;
        }
    }

    /**
     * Synchronized so that instances built at the same time cannot start monitoring twice; the
     * early return makes a second constructor call a no-op.
     */
    private static synchronized void startSigarMonitoring() {

        if (isSigarStarted || !isOsSupported()) {
            return;
        }

        try {

            findAndSetLibraryPath();

            // The listener is registered before startMonitoring, so it receives readings from the
            // start.
            SigarCpuInfo.addCPUMonitoringListener(getMyCPUListener());

            SigarCpuInfo.startMonitoring();

            // Set only after both calls return without throwing, so the CPU getters never read a
            // listener that was not started.
            isSigarStarted = true;

        } catch (Throwable e) {

            log.error("Exception when starting Sigar monitoring", e);

            if (isSigarStarted) {
                log.error("Although it seems to have been started!");
            }

            // Any Throwable, including a failure to link the native library, is logged and leaves
            // monitoring off; CPU getters then return INVALID_DOUBLE instead of failing.
            isSigarStarted = false;

        }

    }

    private static boolean isOsSupported() {

        // Property override that skips OS detection entirely.
        if (FORCE_LOAD) {
            return true;
        }

        OS os = new OS();
        // Scanned in declaration order and the first match wins; when nothing matches, only a
        // warning is logged and the caller skips Sigar.
        SupportedOs allSupportedOs[] = SupportedOs.values();

        for (int i = 0; i < allSupportedOs.length; i++) {
            if (allSupportedOs[i].isSupported(os)) {
                if (log.isInfoEnabled()) {
                    log.info(os + " is supported.");
                }
                return true;
            }
        }

        log.warn("Unsupported OS: " + os + ". Some informations will not be available.");
        return false;
    }

    @Override
    public void setIdRootServer(String idRootServer) {
    	// Writes a static field, so a value set through one instance is seen by every instance in
    	// the JVM; the same holds for serverVersion and isSudo.
    	OsInfoRetriever.idRootServer = idRootServer;
    }

    public String getIdRootServer() {
		return idRootServer;
	}
    
    public static String idRootServer;
    
    public static String serverVersion;
    
    public static boolean isSudo;
    
    /**
     * Only logs the current java.library.path value and changes nothing; the native library is
     * found through whatever path the JVM was started with.
     */
    private static void findAndSetLibraryPath() {

        String libPath = "java.library.path";
        String prop = System.getProperty(libPath);

        if (log.isInfoEnabled()) {
            log.info("Search for monitoring library in " + libPath + ": " + prop);
        }

    }

    /**
     * Public so a host can stop sampling; resetting the flag lets a later constructor call start
     * monitoring again.
     */
    public synchronized static void stopMonitoring() {

        if (!isSigarStarted) {
            return;
        }

        // Removes the same shared listener that was added at start-up.
        SigarCpuInfo.removeCPUMonitoringListener(getMyCPUListener());
        SigarCpuInfo.stopMonitoring();

        isSigarStarted = false;
    }

    public OsInfoRetriever() {
        // Every instance triggers the start attempt, but only the first successful one starts
        // monitoring.
        startSigarMonitoring();
    }

    /**
     * {@inheritDoc}
     */
    public String getOsArchitecture() {
        try {
            return OS_MX_BEAN.getArch();
        } catch (Exception e) {
            log.warn("Could not get the OS Architecture", e);
            return ERROR_MESSAGE;
        }
    }

    public String getOsVersion() {
        try {
            return OS_MX_BEAN.getVersion();
        } catch (Exception e) {
            log.warn("Could not get the OS Version", e);
            return ERROR_MESSAGE;
        }
    }

    public String getOsName() {
        try {
            return OS_MX_BEAN.getName();
        } catch (Exception e) {
            log.warn("Could not get the OS Name", e);
            return ERROR_MESSAGE;
        }
    }

    public int getAvailableProcessors() {
        try {
            return OS_MX_BEAN.getAvailableProcessors();
        } catch (Exception e) {
            log.warn("Could not get the available processors", e);
            return INVALID_INT;
        }
    }

    public long getTotalMemory() {
        try {
            // The cast needs the com.sun.management extension of the OS bean; catching Throwable
            // also covers a ClassCastException on JVMs that lack it, which yields INVALID_LONG.
            return ((com.sun.management.OperatingSystemMXBean) OS_MX_BEAN).getTotalPhysicalMemorySize();
        } catch (Throwable e) {
            log.warn("Could not get the total physical memory", e);
            return INVALID_LONG;
        }
    }

    public long getFreeMemory() {
        try {
            return ((com.sun.management.OperatingSystemMXBean) OS_MX_BEAN).getFreePhysicalMemorySize();
        } catch (Throwable e) {
            log.warn("Could not get the free physical memory", e);
            return INVALID_LONG;
        }
    }

    public long getUsedMemory() {
        // Two separate reads subtracted with no check for the failure marker; for example
        // 8,589,934,592 total bytes minus 2,147,483,648 free bytes gives 6,442,450,944.
        return getTotalMemory() - getFreeMemory();
    }

    public long getTotalSwapMemory() {
        try {
            return ((com.sun.management.OperatingSystemMXBean) OS_MX_BEAN).getTotalSwapSpaceSize();
        } catch (Throwable e) {
            log.warn("Could not get the total swap space size", e);
            return INVALID_LONG;
        }
    }

    public long getFreeSwapMemory() {
        try {
            return ((com.sun.management.OperatingSystemMXBean) OS_MX_BEAN).getFreeSwapSpaceSize();
        } catch (Throwable e) {
            log.warn("Could not get the free swap space size", e);
            return INVALID_LONG;
        }
    }

    public long getUsedSwapMemory() {
        // Same subtraction for swap: total swap read first, then free swap, each from its own
        // call.
        return getTotalSwapMemory() - getFreeSwapMemory();
    }

    public long getBuffersInMemory() {
        // Throws on every call, so callers must not poll this attribute; the same applies to the
        // other methods that throw UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public long getCachedSwapMemory() {
        throw new UnsupportedOperationException();
    }

    public long getCacheInMemory() {
        throw new UnsupportedOperationException();
    }

    public long getJvmFreeMemory() {
        try {
            return RUNTIME.freeMemory();
        } catch (Exception e) {
            log.warn("Could not get the JVM free memory", e);
            return INVALID_LONG;
        }
    }

    public long getJvmMaxMemory() {
        try {
            return RUNTIME.maxMemory();
        } catch (Exception e) {
            log.warn("Could not get the JVM max memory", e);
            return INVALID_LONG;
        }
    }

    public long getJvmTotalMemory() {
        try {
            return RUNTIME.totalMemory();
        } catch (Exception e) {
            log.warn("Could not get the JVM total memory", e);
            return INVALID_LONG;
        }
    }

    public int getJvmNbProc() {
        try {
            return RUNTIME.availableProcessors();
        } catch (Exception e) {
            log.warn("Could not get the available processor via the JVM runtime class.", e);
            return INVALID_INT;
        }
    }

    /**
     * Each call takes a new MemoryUsage snapshot, so init, committed, used and max read through
     * separate getters can come from different moments; the same holds for the non-heap getters.
     */
    public long getHeapMemoryInit() {
        try {
            return MEMORY_MX_BEAN.getHeapMemoryUsage().getInit();
        } catch (Exception e) {
            log.warn("Could not get the initial heap memory", e);
            return INVALID_LONG;
        }
    }

    public long getHeapMemoryCommitted() {
        try {
            return MEMORY_MX_BEAN.getHeapMemoryUsage().getCommitted();
        } catch (Exception e) {
            log.warn("Could not get the committed heap memory", e);
            return INVALID_LONG;
        }
    }

    public long getHeapMemoryUsed() {
        try {
            return MEMORY_MX_BEAN.getHeapMemoryUsage().getUsed();
        } catch (Exception e) {
            log.warn("Could not get the used heap memory", e);
            return INVALID_LONG;
        }
    }

    /**
     * MemoryUsage reports -1 for max when no limit is defined, and that value is passed through
     * unchanged.
     */
    public long getHeapMemoryMax() {
        try {
            return MEMORY_MX_BEAN.getHeapMemoryUsage().getMax();
        } catch (Exception e) {
            log.warn("Could not get the max heap memory", e);
            return INVALID_LONG;
        }
    }

    public long getNonHeapMemoryInit() {
        try {
            return MEMORY_MX_BEAN.getNonHeapMemoryUsage().getInit();
        } catch (Exception e) {
            log.warn("Could not get the non heap initial memory", e);
            return INVALID_LONG;
        }
    }

    public long getNonHeapMemoryCommitted() {
        try {
            return MEMORY_MX_BEAN.getNonHeapMemoryUsage().getCommitted();
        } catch (Exception e) {
            log.warn("Could not get the non heap commited memory", e);
            return INVALID_LONG;
        }
    }

    public long getNonHeapMemoryUsed() {
        try {
            return MEMORY_MX_BEAN.getNonHeapMemoryUsage().getUsed();
        } catch (Exception e) {
            log.warn("Could not get the non heap used memory", e);
            return INVALID_LONG;
        }
    }

    public long getNonHeapMemoryMax() {
        try {
            return MEMORY_MX_BEAN.getNonHeapMemoryUsage().getMax();
        } catch (Exception e) {
            log.warn("Could not get the non heap max memory", e);
            return INVALID_LONG;
        }
    }

    public int getNbDrives() {
        throw new UnsupportedOperationException();
    }

    public long getTotalDiskSpace() {
        throw new UnsupportedOperationException();
    }

    public long getTotalDiskSpace(int diskNumber) {
        throw new UnsupportedOperationException();
    }

    public long getFreeDiskSpace(String path) throws IOException {
        // Both branches return kilobytes: commons-io reports free space in KB, and the
        // usable-space byte count is divided by 1024, so 10,485,760 bytes becomes 10240.
        if (isVersionLowerThan1_6()) {
            return FileSystemUtils.freeSpaceKb(path);
        } else {
            // A path that does not exist gives zero usable space and no exception.
            return new File(path).getUsableSpace() / 1024;
        }

    }

    private boolean isVersionLowerThan1_6() {
        // Parses the first three characters as a float: "1.5.0" gives 1.5, which is below 1.6;
        // "1.8.0_292" gives 1.8, and "11.0.2" gives "11.", which parses as 11.0.
        String fullVersion = System.getProperty("java.version");
        // short version strings such as "17" are taken whole
        String version = fullVersion.substring(0, Math.min(3, fullVersion.length()));
        Float javaVersion = Float.valueOf(version);
        return javaVersion < 1.6F;
    }

    // ////////////////////////////////
    // CPU usage
    // ////////////////////////////////

    public double getNiceCPUUsage() {
        // The index selects the counter in the listener; the getters here pass 0 for user, 1 nice,
        // 2 system, 3 idle, 4 IRQ, 5 soft IRQ, 6 steal, 7 IO wait and 8 total, and the per-CPU and
        // time methods below use the same mapping.
        return getTotalUsage(1);
    }

    public double getSoftIRQCPUUsage() {
        return getTotalUsage(5);
    }

    public double getStealCPUUsage() {
        return getTotalUsage(6);
    }

    public double getSystemCPUUsage() {
        return getTotalUsage(2);
    }

    public double getTotalCPUUsage() {
        return getTotalUsage(8);
    }

    public double getIdleCPUUsage() {
        return getTotalUsage(3);
    }

    public double getIOWaitCPUUsage() {
        return getTotalUsage(7);
    }

    public double getIRQCPUUsage() {
        return getTotalUsage(4);
    }

    public double getUserCPUUsage() {
        return getTotalUsage(0);
    }

    /**
     * Aggregate over all CPUs; when monitoring is off, the listener is still asked for the label
     * so the log line names the counter, but no usage is read.
     */
    private static double getTotalUsage(int index) {
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info(CPU_LISTENER.getLabel(index) + " not accessible!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getTotalUsage(index);
    }

    public double getNiceCPUUsage(int cpuIndex) {
        return getUsage(cpuIndex, 1);
    }

    public double getSoftIRQCPUUsage(int cpuIndex) {
        return getUsage(cpuIndex, 5);
    }

    public double getStealCPUUsage(int cpuIndex) {
        return getUsage(cpuIndex, 6);
    }

    public double getSystemCPUUsage(int cpuIndex) {
        return getUsage(cpuIndex, 2);
    }

    public double getTotalCPUUsage(int cpuIndex) {
        return getUsage(cpuIndex, 8);
    }

    public double getIdleCPUUsage(int cpuIndex) {
        return getUsage(cpuIndex, 3);
    }

    public double getIOWaitCPUUsage(int cpuIndex) {
        return getUsage(cpuIndex, 7);
    }

    public double getIRQCPUUsage(int cpuIndex) {
        return getUsage(cpuIndex, 4);
    }

    public double getUserCPUUsage(int cpuIndex) {
        return getUsage(cpuIndex, 0);
    }

    /**
     * Per-CPU form of getTotalUsage; cpuIndex is passed to the listener unchecked.
     */
    private static double getUsage(int cpuIndex, int index) {
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info(CPU_LISTENER.getLabel(index) + " not accessible for CPU " + cpuIndex + "!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getUsage(cpuIndex, index);
    }

    // ////////////////////////////////
    // CPU time
    // ////////////////////////////////

    public double getNiceCPUTime() {
        // The time getters repeat the isSigarStarted gate inline with fixed log text instead of
        // reading the listener's label, and return the listener's total time for the mapped index.
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info("Nice CPU time not accessible!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getTotalTime(1);
    }

    public double getSoftIRQCPUTime() {
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info("Soft IRQ CPU time not accessible!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getTotalTime(5);
    }

    public double getStealCPUTime() {
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info("Steal CPU time not accessible!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getTotalTime(6);
    }

    public double getSystemCPUTime() {
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info("System CPU time not accessible!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getTotalTime(2);
    }

    public double getTotalCPUTime() {
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info("Total CPU time not accessible!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getTotalTime(8);
    }

    public double getIdleCPUTime() {
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info("Idle CPU time not accessible!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getTotalTime(3);
    }

    public double getIOWaitCPUTime() {
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info("IO wait CPU time not accessible!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getTotalTime(7);
    }

    public double getIRQCPUTime() {
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info("IRQ CPU time not accessible!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getTotalTime(4);
    }

    public double getUserCPUTime() {
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info("User CPU time not accessible!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getTotalTime(0);
    }

    /**
     * Per-CPU time getters use the same gate and pass both the CPU index and the counter index to
     * the listener.
     */
    public double getNiceCPUTime(int cpuIndex) {
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info("Nice CPU time not accessible for CPU " + cpuIndex + "!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getTime(cpuIndex, 1);
    }

    public double getSoftIRQCPUTime(int cpuIndex) {
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info("Soft IRQ CPU time not accessible for CPU " + cpuIndex + "!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getTime(cpuIndex, 5);
    }

    public double getStealCPUTime(int cpuIndex) {
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info("Steal CPU time not accessible for CPU " + cpuIndex + "!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getTime(cpuIndex, 6);
    }

    public double getSystemCPUTime(int cpuIndex) {
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info("System CPU time not accessible for CPU " + cpuIndex + "!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getTime(cpuIndex, 2);
    }

    public double getTotalCPUTime(int cpuIndex) {
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info("Total CPU time not accessible for CPU " + cpuIndex + "!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getTime(cpuIndex, 8);
    }

    public double getIdleCPUTime(int cpuIndex) {
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info("Idle CPU time not accessible for CPU " + cpuIndex + "!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getTime(cpuIndex, 3);
    }

    public double getIOWaitCPUTime(int cpuIndex) {
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info("IO wait CPU time not accessible for CPU " + cpuIndex + "!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getTime(cpuIndex, 7);
    }

    public double getIRQCPUTime(int cpuIndex) {
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info("IRQ CPU time not accessible for CPU " + cpuIndex + "!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getTime(cpuIndex, 4);
    }

    public double getUserCPUTime(int cpuIndex) {
        if (!isSigarStarted) {
            if (log.isInfoEnabled()) {
                log.info("User CPU time not accessible for CPU " + cpuIndex + "!!");
            }
            return INVALID_DOUBLE;
        }
        return CPU_LISTENER.getTime(cpuIndex, 0);
    }

    // ////////////////////////////////
    // OTHER
    // ////////////////////////////////

    public long getTimeToLive(String hostname) throws UnknownHostException {
        throw new UnsupportedOperationException();
    }

    /**
     * Resolves the name first; an unresolvable host is logged through handleException and reported
     * as unreachable rather than thrown.
     */
    public synchronized boolean isReachable(String hostname, int timeout) {
        try {
            InetAddress address = InetAddress.getByName(hostname);
            return isReachable(address, timeout);
        } catch (UnknownHostException e) {
            handleException(e);
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isReachable(byte[] address, int timeout) {
        try {
            // getByAddress accepts only 4-byte or 16-byte arrays and throws UnknownHostException
            // for other lengths, so a malformed address gives false.
            InetAddress inetAddress = InetAddress.getByAddress(address);
            return isReachable(inetAddress, timeout);
        } catch (UnknownHostException e) {
            handleException(e);
            return false;
        }
    }

    public List<NetworkInterface> getUpNetworkIfs() {
        throw new UnsupportedOperationException();
    }

    public boolean isDbReachable(String url) {
        throw new UnsupportedOperationException();
    }

    /**
     * toString is built only when info logging is on, so the many bean reads are skipped
     * otherwise.
     */
    public void print() {
        if (log.isInfoEnabled()) {
            log.info(this.toString());
        }
    }

    @Override
    public String toString() {

        // Each line comes from a public getter, so a failed read shows as ERROR or the INVALID_*
        // marker instead of aborting the dump.
        StringBuilder buf = new StringBuilder();

        buf.append("### OS informations ###");
        buf.append("\nname                  ").append(getOsName());
        buf.append("\narchitecture          ").append(getOsArchitecture());
        buf.append("\nversion               ").append(getOsVersion());

        buf.append("\n\n### Processors ###");
        buf.append("\nnb available procs    ").append(getAvailableProcessors());

        buf.append("\n\n### Memory ### ");
        buf.append("\nfree mem              ").append(getFreeMemory());
        buf.append("\ntotal mem             ").append(getTotalMemory());
        buf.append("\ntotal swap mem        ").append(getTotalSwapMemory());
        buf.append("\nfree swap mem         ").append(getFreeSwapMemory());

        buf.append("\n\n### JVM informations ###");
        buf.append("\njvm free memory       ").append(getJvmFreeMemory());
        buf.append("\njvm total mem         ").append(getJvmTotalMemory());
        buf.append("\njvm max mem           ").append(getJvmMaxMemory());
        buf.append("\njvm nb procs          ").append(getJvmNbProc());

        buf.append("\n\n### Heap Memory ###");
        buf.append("\nheap mem init         ").append(getHeapMemoryInit());
        buf.append("\nheap mem commited     ").append(getHeapMemoryCommitted());
        buf.append("\nheap mem max          ").append(getHeapMemoryMax());
        buf.append("\nheap mem used         ").append(getHeapMemoryUsed());
        buf.append("\n### Non Heap Memory ###");
        buf.append("\nNon heap mem init     ").append(getNonHeapMemoryInit());
        buf.append("\nNon heap mem commited ").append(getNonHeapMemoryCommitted());
        buf.append("\nNon heap mem max      ").append(getNonHeapMemoryMax());
        buf.append("\nNon heap mem used     ").append(getNonHeapMemoryUsed());

        // The CPU block reads the listener directly without checking isSigarStarted; when it
        // reports zero CPUs, a message goes to standard error and the section is left out.
        int nbCPUs = CPU_LISTENER.getNbCpus();
        if (nbCPUs == 0) {
            System.err.println("No CPU found !! ");
        } else {
            buf.append("\n\n### CPU ###");
            // For each counter label, the aggregate usage comes first, then usage and time for
            // each CPU; for example 9 labels and 2 CPUs produce 9 label lines and 18 CPU lines.
            for (int i = 0; i < CPU_LISTENER.getNbLabels(); i++) {
                buf.append("\n").append(CPU_LISTENER.getLabel(i)).append(": ");
                buf.append(CPU_LISTENER.getTotalUsage(i));

                for (int p = 0; p < nbCPUs; p++) {

                    buf.append("\n    CPU ").append(p);
                    buf.append(": usage=").append(CPU_LISTENER.getUsage(p, i));
                    buf.append(" time=").append(CPU_LISTENER.getTime(p, i));

                }
            }
        }

        return buf.toString();

    }

    // Private methods

    private boolean isReachable(InetAddress address, int timeout) {
        // Timeout is in milliseconds; an IOException from the network probe is logged and reported
        // as unreachable.
        try {
            return address.isReachable(timeout);
        } catch (IOException e) {
            handleException(e);
            return false;
        }
    }

    /**
     * Only the message goes to the error log; the stack trace is added at debug level.
     */
    private static void handleException(Exception e) {
        log.error(e.getLocalizedMessage());
        if (log.isDebugEnabled()) {
            log.debug(e, e);
        }
    }

    /**
     * Configured partitions take precedence over the scan of filesystem roots.
     */
    public List<String> getPartitions() {
        // we search in the properties if the user has choosen the partitions
        List<String> partitions = PROPS.getValuesWithoutWarning(THAT, OS_PARTITIONS_STR, DEFAULT_PARTITIONS);
        // A null or empty configured list falls through to the scan.
        if (partitions != null && partitions.size() > 0) {
            return partitions;
        }
        // default behaviour : we look for all partitions mounted and write able
        File[] files = File.listRoots();
        List<String> paths = new ArrayList<String>();
        for (File path : files) {
            if (path.canWrite()) {
                paths.add(path.getAbsolutePath());
            }
        }
        return paths;
    }

    /**
     * Reflects the shared static flag, so all instances report the same state.
     */
    public boolean isSigarStarted() {
        return isSigarStarted;
    }

	@Override
	public void setServerVersion(String serverVersion) {
		OsInfoRetriever.serverVersion = serverVersion;
	}

	public String getServerVersion() {
		return serverVersion;
	}
	
    public boolean isSudo() {
		return isSudo;
	}

	@Override
	public void setSudo(boolean isSudo) {
		// Static like idRootServer and serverVersion, so the value is shared across instances.
		OsInfoRetriever.isSudo = isSudo;
	}
}
