/* Stand-in for the monitoring framework's status MBean interface, written from this project's calls. */
package com.sun.mfwk.util.instrum;

public interface MfStatusMBean {
    int getOperationalState();

    long getOpsStateLastChange();

    long getRunningTime();

    int getAvailabilityState();

    long getAvailStateLastChange();
}
