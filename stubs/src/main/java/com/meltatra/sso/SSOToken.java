/* Stand-in for the single sign-on SDK's SSOToken, written from this project's calls. */
package com.meltatra.sso;

import java.security.Principal;

public interface SSOToken {
    Principal getPrincipal() throws SSOException;

    String getTokenID();
}
