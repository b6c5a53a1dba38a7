/* Stand-in for the monitoring framework's MfInstrumManagement, written from this project's calls: a standard MBean marking the application as instrumented. */
package com.sun.mfwk.util.instrum;

public class MfInstrumManagement implements MfInstrumManagementMBean {
}
