package sigar;

/**
 * CPU Monitoring Listener Interface.
 */
public interface CPUMonitoringListener {

    /**
     * Called with the value of the CPU usage for the listening component.
     * 
     * @param pCPUMonitoringData Represents the CPU usage of a process <br>
     * The data provided by this function should be used as readonly !
     */
    void cpuMonitoringUpdate(CPUMonitoringData pCPUMonitoringData);
}
