/* Stand-in for the monitoring framework's MfTransactionFactoryImpl, written from this project's calls. */
package com.sun.mfwk.trans;

public class MfTransactionFactoryImpl implements MfTransactionFactory {
    public MfTransactionDefinition newTransactionDefinition(String name, String uri, MfTransactionMetrics metrics) {
        return new MfTransactionDefinition(metrics);
    }

    public MfTransaction newTransaction(MfTransactionDefinition definition, MfTransaction parent) {
        return new MfTransaction(definition);
    }
}
