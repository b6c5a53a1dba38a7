/*
 * Checks the server through JMX. checkOperational reads the port from the first line of the jmx
 * port file and connects with JMXMP on localhost. It passes only if the status MBean's
 * OperationalState is the number 1. Every failure leaves _operational false, and the connector is
 * always closed.
 */
package com.meltatra.im.server;

import com.sun.mfwk.util.instrum.MfObjectNameFactory;

import java.io.BufferedReader;
import java.io.FileReader;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Watches the server through its monitoring: the JMXMP port written by MonitorImpl to the jmx
 * port file must answer, and the server's status must be RUNNING (1).
 */
public class WatchdogComponentMFWK extends WatchdogComponent {
    private String _jmxPortFile;

    WatchdogComponentMFWK(String configFile, String pidFileName, String module, String jmxPortFile) {
        super(configFile, pidFileName, module);
        _jmxPortFile = jmxPortFile;
    }

    protected boolean checkOperational() {
        _operational = false;
        JMXConnector c = null;
        try {
            BufferedReader r = new BufferedReader(new FileReader(_jmxPortFile));
            int port;
            try {
                // Only the first line is read, and it must hold a whole number. An empty file
                // makes readLine return null, and that exception is logged below as an unreadable
                // status.
                port = Integer.parseInt(r.readLine().trim());
            } finally {
                r.close();
            }
            c = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:jmxmp://localhost:" + port));
            MBeanServerConnection mbs = c.getMBeanServerConnection();
            Object state = mbs.getAttribute(MfObjectNameFactory.getStatusName(), "OperationalState");
            // A state that is not a number, such as a string, also counts as not running.
            _operational = (state instanceof Number) && ((Number) state).intValue() == 1;
            if (!_operational) Log.warning("[Watchdog] " + getModule() + " status is " + state);
        } catch (Exception e) {
            Log.warning("[Watchdog] cannot read the status of " + getModule() + ": " + e);
        } finally {
            try {
                if (c != null) c.close();
            } catch (Exception e) {
            }
        }
        return _operational;
    }
}
