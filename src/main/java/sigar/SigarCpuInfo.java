/*
 * Samples CPU usage through CPUMonitoringData on a java.util.Timer and pushes the results to
 * registered listeners, using static state shared by all callers. startMonitoring takes a baseline
 * sample on the calling thread and then schedules the repeating task. Each later sample is
 * recalculated against the stored previous one before listeners are notified. Sampling does
 * nothing while no listener is registered.
 */
package sigar;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Use this class to gather system information using sigar
 */
public class SigarCpuInfo {

	private static final Logger log = Logger.getLogger(SigarCpuInfo.class);

	private static final long DEFAULT_UPDATE_DELAY = 5000;

	/**
	 * Milliseconds, used as both the initial delay and the period, so the default 5000 gives
	 * updates about every 5 s.
	 */
	private static long updateDelay = DEFAULT_UPDATE_DELAY;

	private static Timer timer = null;

	private static TimerTask currentTask = null;

	private static CPUMonitoringData latestCPUMonitoringData = null;

	/**
	 * Copy-on-write lets the timer thread iterate listeners while other threads add or remove
	 * them.
	 */
	private static List<CPUMonitoringListener> cpuMonitoringListeners =
	                                                                    new CopyOnWriteArrayList<CPUMonitoringListener>();

	public static void setUpdateDelay(long _updateDelay) {
		if (log.isDebugEnabled()) {
			log.debug("Changing Update Delay to " + _updateDelay + "ms");
		}
		SigarCpuInfo.updateDelay = _updateDelay;
	}

	public static void addCPUMonitoringListener(CPUMonitoringListener listener) {
		if (!cpuMonitoringListeners.contains(listener)) {
			cpuMonitoringListeners.add(listener);
		}
	}

	public static void removeCPUMonitoringListener(CPUMonitoringListener listener) {
		cpuMonitoringListeners.remove(listener);
		// Dropping the stored sample means the next run rebuilds a baseline instead of diffing
		// against stale data.
		if (cpuMonitoringListeners.isEmpty()) {
			// reset latest CPU Data
			latestCPUMonitoringData = null;
		}
	}

	private static void notifyCPUMonitoringListeners(CPUMonitoringData data) {
		if (log.isDebugEnabled()) {
			log.debug("Notifying new CPU Monitoring Data : " + data);
		}
		for (CPUMonitoringListener cpuMonitoringListener : cpuMonitoringListeners) {
			try {
				cpuMonitoringListener.cpuMonitoringUpdate(data);
			} catch (Exception exc) {
				// exceptions in cpuMonitoringListeners do not affect internal
				// execution
				log.error("Exception in Listener : " + exc.getMessage(), exc);
			}
		}
	}

	/**
	 * Runs the baseline sample on the calling thread, then the timer samples once a period, the
	 * first one period later. The period is read only here, so setUpdateDelay applies from the
	 * next start.
	 */
	public static void startMonitoring() {

		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();

		if (currentTask != null) {
			currentTask.cancel();
		}
		// A fresh TimerTask is needed each start because Timer rejects a task that was cancelled
		// or already scheduled.
		currentTask = new TimerTask() {
			@Override
			public void run() {
				computeCPUMonitoringData();
			}
		};
		// With no stored sample this only sets the baseline, so listeners hear nothing until the
		// first timed run.
		currentTask.run();
		try {
			timer.schedule(currentTask, updateDelay, updateDelay);
		} catch (Throwable e) {
			log.error("Exception when schedule the currentTask on the timer)", e);
		}
		if (log.isDebugEnabled()) {
			log.debug("Sigar Monitoring Started");
		}
	}

	private static void computeCPUMonitoringData() {
		if (!cpuMonitoringListeners.isEmpty()) {
			CPUMonitoringData newData = new CPUMonitoringData();
			newData.fillCPUMonitoringData();
			boolean notifyCPUListeners = false;
			// The local copy keeps the null check and recalculation on the same object even if the
			// field is cleared concurrently.
			CPUMonitoringData previousData = latestCPUMonitoringData;
			if (previousData != null) {
				newData.recalcUsages(previousData);
				notifyCPUListeners = true;
			}
			latestCPUMonitoringData = newData;
			if (notifyCPUListeners) {
				notifyCPUMonitoringListeners(latestCPUMonitoringData);
			}

		}
	}

	public static void stopMonitoring() {
		if (currentTask != null) {
			currentTask.cancel();
		}
		if (log.isDebugEnabled()) {
			log.debug("Sigar Monitoring Stopped");
		}
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Returns null until a sample exists, and again after the last listener is removed.
	 */
	public static CPUMonitoringData getLatestSystemData() {
		return latestCPUMonitoringData;
	}
}
