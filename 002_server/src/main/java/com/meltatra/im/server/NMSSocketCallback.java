package com.meltatra.im.server;

/**
 * Callback type of a multiplexed channel.
 */
public interface NMSSocketCallback {
}
