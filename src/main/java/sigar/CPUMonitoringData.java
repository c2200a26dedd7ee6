/*
 * Turns one reading of OSHI's cumulative per-processor tick counters into a table of times, with a
 * total column and a machine-wide row added. recalcUsages then turns the difference between this
 * sample and an earlier one into percentages. The order of calls is fill or setTicks first, then
 * recalcUsages with a previous sample of the same shape, then the getters. Before recalcUsages is
 * called, every usage is 0.
 */
package sigar;

import java.util.Arrays;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.CentralProcessor.TickType;

/**
 * One sample of the cumulative CPU times, per CPU and machine-wide, and the usages over the interval since the
 * previous sample. State index: 0 user, 1 nice, 2 system, 3 idle, 4 IRQ, 5 soft IRQ, 6 steal, 7 IO wait, 8 total.
 * Times are in milliseconds, usages in percent.
 */
public class CPUMonitoringData {

    /** The tick types in the order of the state index; the total follows them. */
    private static final TickType[] STATES = { TickType.USER, TickType.NICE, TickType.SYSTEM, TickType.IDLE,
            TickType.IRQ, TickType.SOFTIRQ, TickType.STEAL, TickType.IOWAIT };

    /**
     * Column of the idle state; the total usage is derived from it.
     */
    private static final int IDLE = 3;

    /**
     * Equal to 8: it is both the number of real states and the column index of the per-row sum.
     */
    private static final int TOTAL = STATES.length;

    /**
     * Shared by every instance and created once, lazily, inside getProcessor.
     */
    private static CentralProcessor processor;

    /** [cpu][state], with one last row for the whole machine. */
    private long[][] times;

    /**
     * Same shape as times; filled only by recalcUsages.
     */
    private double[][] usages;

    /**
     * Synchronized, so threads calling for the first time at the same moment still create a single
     * processor.
     */
    private static synchronized CentralProcessor getProcessor() {
        if (processor == null) {
            processor = new SystemInfo().getHardware().getProcessor();
        }
        return processor;
    }

    public void fillCPUMonitoringData() {
        setTicks(getProcessor().getProcessorCpuLoadTicks());
    }

    /** @param ticks the cumulative times [cpu][tick type index] */
    void setTicks(long[][] ticks) {
        int nbCpus = ticks.length;
        // One extra row for the machine and one extra column for the total. Fresh zeroed arrays
        // mean the usages from any earlier recalcUsages are discarded.
        times = new long[nbCpus + 1][TOTAL + 1];
        usages = new double[nbCpus + 1][TOTAL + 1];
        for (int cpu = 0; cpu < nbCpus; cpu++) {
            for (int state = 0; state < TOTAL; state++) {
                // Maps this class's state order onto OSHI's tick order, which differs: IO wait is
                // OSHI index 4 but state 7 here.
                long time = ticks[cpu][STATES[state].getIndex()];
                times[cpu][state] = time;
                // Each tick is added three times: to this CPU's total column, to the machine row's
                // state column, and to the machine total. The bottom-right cell is therefore the
                // sum of all ticks.
                times[cpu][TOTAL] += time;
                times[nbCpus][state] += time;
                times[nbCpus][TOTAL] += time;
            }
        }
    }

    /**
     * Computes the usages over the time elapsed since the previous sample. The total usage is the busy share, 100
     * less the idle usage. With no elapsed time, the usages stay 0.
     */
    public void recalcUsages(CPUMonitoringData previous) {
        for (int row = 0; row < times.length; row++) {
            // Requires previous to have the same number of rows, or the indexing fails. A counter
            // that went backwards gives elapsed <= 0 and leaves that row at 0.
            long elapsed = times[row][TOTAL] - previous.times[row][TOTAL];
            if (elapsed > 0) {
                for (int state = 0; state < TOTAL; state++) {
                    // Example: user rises from 100 to 300 over an elapsed 1000 gives 100 * 200 /
                    // 1000 = 20.
                    usages[row][state] = 100D * (times[row][state] - previous.times[row][state]) / elapsed;
                }
                // With 60 idle, the total is 40. Every state except idle counts as busy, including
                // IO wait and steal.
                usages[row][TOTAL] = 100D - usages[row][IDLE];
            }
        }
    }

    public int getNbCpus() {
        // The last row is the machine-wide one, so the CPU count is the row count minus one.
        return times.length - 1;
    }

    public double getTime(int cpu, int state) {
        return times[cpu][state];
    }

    public double getUsage(int cpu, int state) {
        return usages[cpu][state];
    }

    public double getTotalTime(int state) {
        // The machine row sits at index getNbCpus(); getTime(getNbCpus(), state) would return the
        // same value.
        return times[getNbCpus()][state];
    }

    public double getTotalUsage(int state) {
        return usages[getNbCpus()][state];
    }

    @Override
    public String toString() {
        return "CPUMonitoringData " + getNbCpus() + " CPUs, times " + Arrays.toString(times[getNbCpus()])
                + ", usages " + Arrays.toString(usages[getNbCpus()]);
    }
}
