/* Stand-in for the identity server SDK's AdminDNAction, written from this project's calls: the admin DN is the setting com.meltatra.am.admindn. */
package com.sun.identity.security;

import com.meltatra.am.util.SystemProperties;

import java.security.PrivilegedAction;

public class AdminDNAction implements PrivilegedAction<String> {
    public String run() {
        return SystemProperties.get("com.meltatra.am.admindn");
    }
}
