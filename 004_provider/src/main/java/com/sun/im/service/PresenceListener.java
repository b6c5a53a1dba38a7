package com.sun.im.service;

/**
 * Receives presence changes and watch requests.
 */
public interface PresenceListener {

    public void onPresence(String address, String status, String note);

    public void onSubscribeRequest(String address);
}
