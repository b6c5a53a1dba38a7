/* Stand-in for the monitoring framework's MfTransaction, written from this project's calls: it times one transaction, less the time it was blocked, into its definition's metrics. */
package com.sun.mfwk.trans;

public class MfTransaction {
    private final MfTransactionDefinition definition;
    private long started, blockedSince, blocked;

    MfTransaction(MfTransactionDefinition definition) { this.definition = definition; }

    public void start() {
        started = System.currentTimeMillis();
        blocked = 0;
    }

    public void block() { blockedSince = System.currentTimeMillis(); }

    public void unblock() { blocked += System.currentTimeMillis() - blockedSince; }

    /** status 0 is a success, anything else a failure. */
    public void stop(int status) {
        definition.metrics.record(status, System.currentTimeMillis() - started - blocked);
    }
}
