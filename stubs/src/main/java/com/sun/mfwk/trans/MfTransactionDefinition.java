/* Stand-in for the monitoring framework's MfTransactionDefinition, written from this project's calls: the metrics its transactions count into. */
package com.sun.mfwk.trans;

public class MfTransactionDefinition {
    final MfTransactionMetrics metrics;

    MfTransactionDefinition(MfTransactionMetrics metrics) {
        this.metrics = metrics;
    }
}
