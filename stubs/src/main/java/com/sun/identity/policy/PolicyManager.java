/* Stand-in for the identity server policy SDK's PolicyManager, written from this project's calls: a policy is found by its ou among the entries of class policy in the directory stand-in. */
package com.sun.identity.policy;

import com.meltatra.am.sdk.Directory;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

public class PolicyManager {
    private final SSOToken token;

    public PolicyManager(SSOToken token) throws SSOException, PolicyException {
        this.token = token;
        if (!SSOTokenManager.getInstance().isValidToken(token)) throw new SSOException("Invalid token");
    }

    public Policy getPolicy(String name) throws SSOException, PolicyException {
        if (!SSOTokenManager.getInstance().isValidToken(token)) throw new SSOException("Invalid token");
        for (Directory.Entry e : Directory.search(null, "objectclass", "policy")) {
            if (e.has("ou", name)) return new Policy(e.dn);
        }
        throw new PolicyException("No policy " + name);
    }

    public SubjectTypeManager getSubjectTypeManager() {
        return new SubjectTypeManager();
    }
}
