/*
 * Checks the percentages CPUMonitoringData derives from two tick samples with hand-computed
 * numbers, and that a sample compared with itself keeps every usage at zero.
 */
package sigar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CPUMonitoringDataTest {

    /** Ticks in OSHI's order: user, nice, system, idle, IO wait, IRQ, soft IRQ, steal. */
    private static CPUMonitoringData sample(long[]... ticks) {
        CPUMonitoringData data = new CPUMonitoringData();
        data.setTicks(ticks);
        return data;
    }

    @Test
    public void usagesArePercentagesOfTheElapsedTimePerCpuAndMachineWide() {
        // CPU 0 sums to 960 before and 1960 after, an elapsed 1000. CPU 1 goes from 1000 to 1400,
        // an elapsed 400.
        CPUMonitoringData previous = sample(new long[] { 100, 0, 50, 800, 10, 0, 0, 0 },
                new long[] { 0, 0, 0, 1000, 0, 0, 0, 0 });
        CPUMonitoringData data = sample(new long[] { 300, 10, 100, 1400, 50, 20, 10, 70 },
                new long[] { 100, 0, 0, 1300, 0, 0, 0, 0 });
        data.recalcUsages(previous);

        assertEquals(2, data.getNbCpus());
        // CPU 0: 1000 ms elapsed
        double[] cpu0 = { 20, 1, 5, 60, 2, 1, 7, 4, 40 };
        for (int state = 0; state < cpu0.length; state++) {
            assertEquals("state " + state, cpu0[state], data.getUsage(0, state), 1e-9);
        }
        // The total column is the row sum, 1960. State 7 is IO wait, which comes from OSHI index
        // 4, giving 50.
        assertEquals(1960, data.getTime(0, 8), 0);
        assertEquals(50, data.getTime(0, 7), 0);
        // CPU 1: 400 ms elapsed, 100 busy; machine-wide: 1400 ms elapsed, 500 busy
        assertEquals(25, data.getUsage(1, 0), 1e-9);
        assertEquals(25, data.getUsage(1, 8), 1e-9);
        // Machine-wide user time rises by 200 + 100 = 300 over an elapsed 1000 + 400.
        assertEquals(300D * 100 / 1400, data.getTotalUsage(0), 1e-9);
        // Busy is 1400 elapsed less 900 idle (600 + 300), so 500.
        assertEquals(500D * 100 / 1400, data.getTotalUsage(8), 1e-9);
        assertEquals(400, data.getTotalTime(0), 0);
        // The machine total is the sum of both CPUs' totals, 1960 and 1400.
        assertEquals(1960 + 1400, data.getTotalTime(8), 0);
    }

    @Test
    public void noElapsedTimeGivesZeroUsages() {
        long[] ticks = { 100, 0, 50, 800, 10, 0, 0, 0 };
        CPUMonitoringData data = sample(ticks);
        // Both samples hold the same ticks, so elapsed is 0 for every row and the usages keep the
        // zeros of the fresh arrays.
        data.recalcUsages(sample(ticks));
        for (int state = 0; state < 9; state++) {
            assertEquals(0, data.getUsage(0, state), 0);
            assertEquals(0, data.getTotalUsage(state), 0);
        }
    }
}
