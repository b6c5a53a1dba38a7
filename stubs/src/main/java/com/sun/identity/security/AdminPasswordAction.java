/* Stand-in for the identity server SDK's AdminPasswordAction, written from this project's calls: the admin password is the setting com.meltatra.am.adminpassword. */
package com.sun.identity.security;

import com.meltatra.am.util.SystemProperties;

import java.security.PrivilegedAction;

public class AdminPasswordAction implements PrivilegedAction<String> {
    public String run() {
        return SystemProperties.get("com.meltatra.am.adminpassword");
    }
}
