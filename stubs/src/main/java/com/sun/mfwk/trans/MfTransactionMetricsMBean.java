/* Stand-in for the monitoring framework's transaction metrics MBean interface, written from this project's calls. */
package com.sun.mfwk.trans;

public interface MfTransactionMetricsMBean {
    int getOperationalState();

    long getOpsStateLastChange();

    int getAvailabilityState();

    long getAvailStateLastChange();

    long getCompletedTransactions();

    long getFailedTransactions();

    long getTotalResponseTime();
}
