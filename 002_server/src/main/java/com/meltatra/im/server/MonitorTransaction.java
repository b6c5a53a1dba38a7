package com.meltatra.im.server;

/**
 * One measured request. hold() and resume() leave out the time spent waiting in a queue.
 */
public interface MonitorTransaction {
    public void stop(boolean success);

    public void hold();

    public void resume();
}
