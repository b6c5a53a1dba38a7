/*
 * Base class for socket listeners that holds two timeouts in milliseconds: setup, 30 seconds by
 * default, and inactivity, 15 minutes by default. startActivityMonitor reads both from
 * configuration and starts the given monitor thread only for a positive inactivity timeout.
 * Subclasses supply closeChannel.
 */
package com.meltatra.im.server;

public abstract class ServerSocketListener {

    long _inactivityTimeout = 1000L*60L*15L; // 15 minutes inactivity
                                                   // timeout
    long _setupTimeout = 1000L*30L;

    public static final String INACTIVITY_TIMEOUT = "iim_server.clienttimeout";

    public static final String SETUP_TIMEOUT = "iim_server.clientsetuptimeout";

    /**
     * read in configurable values
     */
    Thread startActivityMonitor(Runnable r) {
    	Thread t=null;
        ServerConfig sc = ServerConfig.getServerConfig();
        // Given in milliseconds; an unparsable value keeps the current one and a negative value
        // becomes 30000.
        String s = sc.getSetting(SETUP_TIMEOUT, "30000");
        try {
            _setupTimeout = Long.parseLong(s);
        } catch (Exception e) {
            // quietly ignore
        }
        if (_setupTimeout < 0) {
            _setupTimeout = 1000*30;
        }
        // Given in minutes: "20" becomes 1,200,000 ms, while a negative or zero value starts no
        // thread and the method returns null.
        s = sc.getSetting(INACTIVITY_TIMEOUT, "15");
        long inactiveTime = 15;
        try {
            inactiveTime = Long.parseLong(s);
        } catch (Exception e) {
            // quietly ignore
        }
        if (inactiveTime < 0) {
            // set time to less than 0 if you don't want timeouts
            _inactivityTimeout = inactiveTime;
        } else {
            _inactivityTimeout = inactiveTime*60L*1000L;
        }

        if (_inactivityTimeout > 0) {
        	t = new Thread(r);
        	t.start();
        }
        
        return t;
    }

    public abstract void closeChannel(Object channel);
}
