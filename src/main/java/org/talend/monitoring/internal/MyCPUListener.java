/*
 * Holds the most recent CPU sample pushed in through cpuMonitoringUpdate and answers the CPU
 * count, the state labels, and the usages and times from that sample. Every reader copies the
 * volatile field once, so a sample swapped in mid-call is never mixed with the one being read.
 * Until the first sample arrives, the count is 0 and every figure is the MBean's INVALID_DOUBLE.
 */
package org.talend.monitoring.internal;

import org.talend.monitoring.jmx.api.OsInfoRetrieverMBean;

import sigar.CPUMonitoringData;
import sigar.CPUMonitoringListener;

/**
 * Keeps the latest CPU data handed by SigarCpuInfo and answers the CPU figures of the MBean from it.
 */
public class MyCPUListener implements CPUMonitoringListener {

    /**
     * Labels in the state index order of CPUMonitoringData, so LABELS[i] names the figure that
     * getUsage(cpu, i) returns; index 8 is the busy total.
     */
    private static final String[] LABELS = { "User CPU usage", "Nice CPU usage", "System CPU usage",
            "Idle CPU usage", "IRQ CPU usage", "Soft IRQ CPU usage", "Steal CPU usage", "IO wait CPU usage",
            "Total CPU usage" };

    /**
     * Written by the sampling side and read by MBean callers on other threads; volatile makes a
     * newly assigned sample visible to those readers.
     */
    private volatile CPUMonitoringData data;

    /**
     * Replaces the whole sample rather than merging into it, so readers always see one consistent
     * snapshot.
     */
    public void cpuMonitoringUpdate(CPUMonitoringData pCPUMonitoringData) {
        data = pCPUMonitoringData;
    }

    /** @return the number of CPUs, 0 before the first update */
    public int getNbCpus() {
        CPUMonitoringData current = data;
        return current != null ? current.getNbCpus() : 0;
    }

    public int getNbLabels() {
        return LABELS.length;
    }

    public String getLabel(int index) {
        // Throws ArrayIndexOutOfBoundsException outside 0 to 8; no range check is made here.
        return LABELS[index];
    }

    public double getTotalUsage(int index) {
        // A local copy keeps the null check and the call on the same object even if an update
        // lands between them.
        CPUMonitoringData current = data;
        return current != null ? current.getTotalUsage(index) : OsInfoRetrieverMBean.INVALID_DOUBLE;
    }

    public double getUsage(int cpu, int index) {
        CPUMonitoringData current = data;
        // cpu runs from 0 to getNbCpus() - 1; the last row of the sample holds the machine-wide
        // figures and is reached through getTotalUsage instead.
        return current != null ? current.getUsage(cpu, index) : OsInfoRetrieverMBean.INVALID_DOUBLE;
    }

    public double getTotalTime(int index) {
        CPUMonitoringData current = data;
        return current != null ? current.getTotalTime(index) : OsInfoRetrieverMBean.INVALID_DOUBLE;
    }

    public double getTime(int cpu, int index) {
        CPUMonitoringData current = data;
        return current != null ? current.getTime(cpu, index) : OsInfoRetrieverMBean.INVALID_DOUBLE;
    }
}
