/* Stand-in for the monitoring framework's MfObjectNameFactory, written from this project's calls. */
package com.sun.mfwk.util.instrum;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class MfObjectNameFactory {
    public static ObjectName getStatusName() throws MalformedObjectNameException {
        return new ObjectName("mfwk:type=Status");
    }

    public static ObjectName getInstrumManagementName() throws MalformedObjectNameException {
        return new ObjectName("mfwk:type=InstrumManagement");
    }

    public static ObjectName getTransactionMetricsName(String name) throws MalformedObjectNameException {
        return new ObjectName("mfwk:type=TransactionMetrics,name=" + ObjectName.quote(name));
    }
}
