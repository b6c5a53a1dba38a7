/* Stand-in for the monitoring framework's MfStatus, written from this project's calls: a standard MBean holding the application's operational and availability state. */
package com.sun.mfwk.util.instrum;

public class MfStatus implements MfStatusMBean {
    private volatile int operationalState, availabilityState;
    private volatile long opsStateLastChange, runningTime, availStateLastChange;

    public int getOperationalState() { return operationalState; }
    public void setOperationalState(int state) { operationalState = state; }
    public long getOpsStateLastChange() { return opsStateLastChange; }
    public void setOpsStateLastChange(long time) { opsStateLastChange = time; }
    public long getRunningTime() { return runningTime; }
    public void setRunningTime(long time) { runningTime = time; }
    public int getAvailabilityState() { return availabilityState; }
    public void setAvailabilityState(int state) { availabilityState = state; }
    public long getAvailStateLastChange() { return availStateLastChange; }
    public void setAvailStateLastChange(long time) { availStateLastChange = time; }
}
