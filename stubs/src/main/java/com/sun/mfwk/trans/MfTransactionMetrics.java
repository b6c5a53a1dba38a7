/* Stand-in for the monitoring framework's MfTransactionMetrics, written from this project's calls: a standard MBean with a service's state and the counts and time of its finished transactions. */
package com.sun.mfwk.trans;

public class MfTransactionMetrics implements MfTransactionMetricsMBean {
    private volatile int operationalState, availabilityState;
    private volatile long opsStateLastChange, availStateLastChange;
    private long completed, failed, responseTime;

    public int getOperationalState() { return operationalState; }
    public void setOperationalState(int state) { operationalState = state; }
    public long getOpsStateLastChange() { return opsStateLastChange; }
    public void setOpsStateLastChange(long time) { opsStateLastChange = time; }
    public int getAvailabilityState() { return availabilityState; }
    public void setAvailabilityState(int state) { availabilityState = state; }
    public long getAvailStateLastChange() { return availStateLastChange; }
    public void setAvailStateLastChange(long time) { availStateLastChange = time; }
    public synchronized long getCompletedTransactions() { return completed; }
    public synchronized long getFailedTransactions() { return failed; }
    public synchronized long getTotalResponseTime() { return responseTime; }

    /** status 0 is a success; the time counts only for successes. */
    synchronized void record(int status, long time) {
        if (status == 0) {
            completed++;
            responseTime += time;
        } else {
            failed++;
        }
    }
}
