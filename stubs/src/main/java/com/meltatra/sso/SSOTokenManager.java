/* Stand-in for the single sign-on SDK's SSOTokenManager, written from this project's calls: tokens are issued in memory for principals whose password the directory stand-in holds, and stay valid while they are in use. */
package com.meltatra.sso;

import com.meltatra.am.sdk.Directory;

import java.security.Principal;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class SSOTokenManager {
    private static final SSOTokenManager instance = new SSOTokenManager();
    private final Map<SSOToken, String> tokens = Collections.synchronizedMap(new WeakHashMap<>());

    public static SSOTokenManager getInstance() throws SSOException {
        return instance;
    }

    public SSOToken createSSOToken(Principal principal, String password) throws SSOException {
        if (!Directory.checkPassword(principal.getName(), password)) {
            throw new SSOException("Invalid credentials for " + principal.getName());
        }
        String id = UUID.randomUUID().toString();
        SSOToken token = new SSOToken() {
            public Principal getPrincipal() { return principal; }
            public String getTokenID() { return id; }
        };
        tokens.put(token, id);
        return token;
    }

    public SSOToken createSSOToken(String tokenId) throws SSOException {
        synchronized (tokens) {
            for (Map.Entry<SSOToken, String> e : tokens.entrySet()) {
                if (e.getValue().equals(tokenId)) return e.getKey();
            }
        }
        throw new SSOException("Invalid token " + tokenId);
    }

    public boolean isValidToken(SSOToken token) {
        return token != null && tokens.containsKey(token);
    }
}
