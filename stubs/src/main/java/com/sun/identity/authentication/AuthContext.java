/* Stand-in for the identity server SDK's AuthContext, written from this project's calls: a login asks for a user name and password and checks them against a user (uid) of the organization in the directory stand-in. */
package com.sun.identity.authentication;

import com.meltatra.am.sdk.Directory;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

public class AuthContext {
    public static class Status {
        public static final Status IN_PROGRESS = new Status("in progress");
        public static final Status SUCCESS = new Status("success");
        public static final Status FAILED = new Status("failed");
        private final String name;
        private Status(String name) { this.name = name; }
        public String toString() { return name; }
    }

    private final String orgDN;
    private Status status = Status.IN_PROGRESS;
    private Callback[] requirements;
    private SSOToken token;

    public AuthContext(String orgDN) throws LoginException {
        if (Directory.get(orgDN) == null) throw new LoginException("No organization " + orgDN);
        this.orgDN = orgDN;
    }

    public void login() throws LoginException {
        // This stub always asks for the same name and password pair and settles the status after
        // one submission, unlike the SDK's AuthContext, which asks for the callbacks of the
        // configured authentication modules.
        requirements = new Callback[] { new NameCallback("User name: "), new PasswordCallback("Password: ", false) };
    }

    public boolean hasMoreRequirements() {
        return status == Status.IN_PROGRESS && requirements != null;
    }

    public Callback[] getRequirements() {
        return requirements;
    }

    public void submitRequirements(Callback[] callbacks) {
        String uid = ((NameCallback) callbacks[0]).getName();
        char[] password = ((PasswordCallback) callbacks[1]).getPassword();
        status = Status.FAILED;
        for (Directory.Entry user : Directory.search(orgDN, "uid", uid)) {
            try {
                token = SSOTokenManager.getInstance().createSSOToken(() -> user.dn, password == null ? null : new String(password));
                status = Status.SUCCESS;
            } catch (SSOException e) {
                token = null;
            }
            return;
        }
    }

    public Status getStatus() {
        return status;
    }

    public SSOToken getSSOToken() {
        return token;
    }
}
