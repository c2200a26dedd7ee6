/*
 * Declares the operations a standard JMX MBean exposes about the host: OS identity, system and
 * swap memory, JVM and heap figures, disks and partitions, CPU usage and time per state, and
 * network reachability. Under the standard MBean rules, a no-argument getX or isX becomes the
 * attribute X, and overloads with parameters become operations. The tests read "UserCPUUsage" as
 * an attribute but invoke "getUserCPUUsage" with an int. Setters turn IdRootServer, ServerVersion
 * and Sudo into writable attributes.
 */
package org.talend.monitoring.jmx.api;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Management interface of the operating system information MBean. The getters return the INVALID_* values when a
 * figure cannot be read.
 */
public interface OsInfoRetrieverMBean {

    /**
     * The INVALID_* sentinels are all -1, so clients test for -1 of the matching type; the tests
     * poll TotalCPUUsage until it leaves -1D.
     */
    int INVALID_INT = -1;

    long INVALID_LONG = -1L;

    double INVALID_DOUBLE = -1D;

    /**
     * These values are stored and echoed back by the matching getters; the tests set them on the
     * agent and read them back as attributes.
     */
    void setIdRootServer(String idRootServer);
    String getIdRootServer();
    String getOsArchitecture();
    String getOsVersion();
    String getOsName();
    int getAvailableProcessors();
    long getTotalMemory();
    long getFreeMemory();
    long getUsedMemory();
    long getTotalSwapMemory();
    long getFreeSwapMemory();
    long getUsedSwapMemory();
    long getBuffersInMemory();
    long getCachedSwapMemory();
    long getCacheInMemory();
    long getJvmFreeMemory();
    long getJvmMaxMemory();
    long getJvmTotalMemory();
    int getJvmNbProc();
    long getHeapMemoryInit();
    long getHeapMemoryCommitted();
    long getHeapMemoryUsed();
    long getHeapMemoryMax();
    long getNonHeapMemoryInit();
    long getNonHeapMemoryCommitted();
    long getNonHeapMemoryUsed();
    long getNonHeapMemoryMax();
    int getNbDrives();
    long getTotalDiskSpace();
    long getTotalDiskSpace(int diskNumber);
    /**
     * The tests read this result in kilobytes, compared against File.getUsableSpace divided by
     * 1024.
     */
    long getFreeDiskSpace(String path) throws IOException;
    /**
     * The no-argument CPU getters give machine-wide figures, in percent between 0 and 100 in the
     * tests.
     */
    double getNiceCPUUsage();
    double getSoftIRQCPUUsage();
    double getStealCPUUsage();
    double getSystemCPUUsage();
    double getTotalCPUUsage();
    double getIdleCPUUsage();
    double getIOWaitCPUUsage();
    double getIRQCPUUsage();
    double getUserCPUUsage();
    /**
     * The cpuIndex overloads give the same figure for one processor, from 0 to the number of
     * processors minus one.
     */
    double getNiceCPUUsage(int cpuIndex);
    double getSoftIRQCPUUsage(int cpuIndex);
    double getStealCPUUsage(int cpuIndex);
    double getSystemCPUUsage(int cpuIndex);
    double getTotalCPUUsage(int cpuIndex);
    double getIdleCPUUsage(int cpuIndex);
    double getIOWaitCPUUsage(int cpuIndex);
    double getIRQCPUUsage(int cpuIndex);
    double getUserCPUUsage(int cpuIndex);
    double getNiceCPUTime();
    double getSoftIRQCPUTime();
    double getStealCPUTime();
    double getSystemCPUTime();
    double getTotalCPUTime();
    double getIdleCPUTime();
    double getIOWaitCPUTime();
    double getIRQCPUTime();
    double getUserCPUTime();
    double getNiceCPUTime(int cpuIndex);
    double getSoftIRQCPUTime(int cpuIndex);
    double getStealCPUTime(int cpuIndex);
    double getSystemCPUTime(int cpuIndex);
    double getTotalCPUTime(int cpuIndex);
    double getIdleCPUTime(int cpuIndex);
    double getIOWaitCPUTime(int cpuIndex);
    double getIRQCPUTime(int cpuIndex);
    double getUserCPUTime(int cpuIndex);
    /**
     * Declares UnknownHostException, so a name that does not resolve surfaces as an exception
     * rather than as INVALID_LONG.
     */
    long getTimeToLive(String hostname) throws UnknownHostException;
    /**
     * Two overloads: one takes a host name, the other raw address bytes. The tests expect false,
     * not an exception, for an unknown host and for a three-byte array.
     */
    boolean isReachable(String hostname, int timeout);
    boolean isReachable(byte[] address, int timeout);
    List<NetworkInterface> getUpNetworkIfs();
    boolean isDbReachable(String url);
    /**
     * Writes the report through the implementation's logger, not to a stream, and returns nothing.
     */
    void print();
    /**
     * The tests show this taking the OS_PARTITIONS property when set, and otherwise the writable
     * file system roots.
     */
    List<String> getPartitions();
    /**
     * Exposed as the boolean attribute SigarStarted; the CPU figures stay at INVALID_DOUBLE while
     * it is false.
     */
    boolean isSigarStarted();
    void setServerVersion(String serverVersion);
    String getServerVersion();
    boolean isSudo();
    void setSudo(boolean isSudo);
}
