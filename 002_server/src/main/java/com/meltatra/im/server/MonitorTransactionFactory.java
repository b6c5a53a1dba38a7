package com.meltatra.im.server;

/**
 * Makes the transactions of one kind (for example "presence").
 */
public interface MonitorTransactionFactory {
    public MonitorTransaction startTransaction();
}
