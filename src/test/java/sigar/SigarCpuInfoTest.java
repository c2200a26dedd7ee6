/*
 * Tests the static monitoring in SigarCpuInfo: a listener copies each update into a queue that
 * tests poll, and stop removes the listener and stops monitoring so no static state carries into
 * the next test.
 */
package sigar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class SigarCpuInfoTest {

    /**
     * Offer from the listener drops updates once 16 are queued instead of blocking the thread that
     * delivers them.
     */
    private final BlockingQueue<CPUMonitoringData> updates = new ArrayBlockingQueue<CPUMonitoringData>(16);

    private final CPUMonitoringListener listener = new CPUMonitoringListener() {

        public void cpuMonitoringUpdate(CPUMonitoringData pCPUMonitoringData) {
            updates.offer(pCPUMonitoringData);
        }
    };

    @After
    public void stop() {
        SigarCpuInfo.removeCPUMonitoringListener(listener);
        SigarCpuInfo.stopMonitoring();
    }

    @Test
    public void firstUpdateCoversOnePeriod() throws Exception {
        SigarCpuInfo.setUpdateDelay(1000);
        SigarCpuInfo.addCPUMonitoringListener(listener);
        long start = System.nanoTime();
        SigarCpuInfo.startMonitoring();
        CPUMonitoringData first = updates.poll(10, TimeUnit.SECONDS);
        long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        assertTrue("no update", first != null);
        // The 900 ms floor leaves slack for timer jitter while still catching a first update that
        // arrives before one 1000 ms delay has passed.
        assertTrue("first update after " + elapsedMs + " ms", elapsedMs >= 900);
        double usage = first.getTotalUsage(0) + first.getTotalUsage(2) + first.getTotalUsage(3);
        // The small allowance above 100 absorbs floating-point rounding in the sum.
        assertTrue("usages " + first, usage > 0 && usage <= 100.0001);
    }

    @Test
    public void startingAgainLeavesNoTimerAfterStop() throws Exception {
        SigarCpuInfo.startMonitoring();
        SigarCpuInfo.startMonitoring();
        SigarCpuInfo.stopMonitoring();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // This prefix is the default name of java.util.Timer threads, so any timer left by the
            // second start would show up here.
            if (thread.getName().startsWith("Timer-")) {
                thread.join(5000);
                assertFalse(thread.getName() + " still runs", thread.isAlive());
            }
        }
    }
}
