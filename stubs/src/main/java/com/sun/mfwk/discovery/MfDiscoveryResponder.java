/* Stand-in for the monitoring framework's MfDiscoveryResponder, written from this project's calls: it holds what the application gives out about itself (product, instance, JMX address, user data) and nothing else. */
package com.sun.mfwk.discovery;

public class MfDiscoveryResponder {
    private final String product, instance, jmxUrl;
    private final byte[] userData;

    public MfDiscoveryResponder(String product, String instance, String jmxUrl, byte[] userData) {
        this.product = product;
        this.instance = instance;
        this.jmxUrl = jmxUrl;
        this.userData = userData;
    }

    public String toString() {
        return product + "/" + instance + " at " + jmxUrl + " (" + new String(userData, java.nio.charset.StandardCharsets.US_ASCII) + ")";
    }
}
