/* Stand-in for the monitoring framework's MfTransactionFactory, written from this project's calls. */
package com.sun.mfwk.trans;

public interface MfTransactionFactory {
    MfTransactionDefinition newTransactionDefinition(String name, String uri, MfTransactionMetrics metrics);

    MfTransaction newTransaction(MfTransactionDefinition definition, MfTransaction parent);
}
