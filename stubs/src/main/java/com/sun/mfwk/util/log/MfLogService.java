/* Stand-in for the monitoring framework's MfLogService, written from this project's calls: there is no separate monitoring log, the application logs on its own. */
package com.sun.mfwk.util.log;

public class MfLogService {
    public MfLogService(String appName) {
    }
}
