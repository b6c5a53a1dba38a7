package com.meltatra.im.server;

/**
 * Monitoring of the server: life-cycle states and transaction factories per handler.
 * NMS.getMonitorInterface() is null when monitoring is off.
 */
public interface MonitorInterface {
    public MonitorTransactionFactory getTransactionFactory(String name) throws Exception;

    public void starting();

    public void running();

    public void stopping();

    public void stopped();
}
