/* Stand-in for the monitoring framework's instrumentation management MBean interface, written from this project's calls: nothing of it is used. */
package com.sun.mfwk.util.instrum;

public interface MfInstrumManagementMBean {
}
