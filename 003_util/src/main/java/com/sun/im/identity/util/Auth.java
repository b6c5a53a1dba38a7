/*
 * Gets single sign-on tokens and directory store connections. getSSOToken logs a user in through
 * an AuthContext, answers its name and password callbacks through addLoginCallbackMessage, and
 * returns a token only when the final status is SUCCESS. The admin helpers read the admin DN and
 * password through privileged actions, wrap the DN in MyPrincipal to make a token straight from
 * the token manager, and open an AMStoreConnection on it. getOrganizationDN maps a token string to
 * its user's organization, and isServicesAssigned checks a user's object classes.
 */
package com.sun.im.identity.util;

import com.meltatra.am.sdk.AMException;
import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.am.sdk.AMUser;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.identity.authentication.AuthContext;
import com.sun.identity.security.AdminDNAction;
import com.sun.identity.security.AdminPasswordAction;

import java.security.AccessController;
import java.security.Principal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

public class Auth {

    /**
     * Puts adminStr into each NameCallback and password into each PasswordCallback, and leaves
     * other callback types untouched. Any exception, such as a NullPointerException from a null
     * password, is rethrown as an UnsupportedCallbackException that names the callback being
     * handled and keeps the original as its cause.
     */
    private static void addLoginCallbackMessage(Callback[] callbacks,
                                               String adminStr,
                                               String password)
        throws UnsupportedCallbackException
    {
        // i is declared outside the loop so the catch block can report which callback failed.
        int i=0;
        try {
            for (i=0; i<callbacks.length; i++) {
                if (callbacks[i] instanceof NameCallback) {
                    NameCallback nc = (NameCallback)callbacks[i];
                    nc.setName(adminStr);
                } else if (callbacks[i] instanceof PasswordCallback) {
                    PasswordCallback pc = (PasswordCallback)callbacks[i];
                    pc.setPassword(password.toCharArray());
                }
            }
        } catch (Exception ex) {
            UnsupportedCallbackException uce =
                new UnsupportedCallbackException(callbacks[i], ex.getMessage());
            uce.initCause(ex);
            throw uce;
        }
    }
    
    /*
     * return a SSOToken for valid user and password
     * 
     * return null if invalid user and password
     */
    public static SSOToken getSSOToken(
        String orgDN, String user, String password)
        throws UnsupportedCallbackException, LoginException, Exception {
        AuthContext lc = null;
        // A LoginException from building the context or starting the login counts as a failed
        // login and is not thrown.
        try {
            lc = new AuthContext(orgDN);
            lc.login();
        } catch (LoginException le) {
            return (null);
        }

        Callback callbacks[] = null;
        // Check if there is more requirements
        if (lc.hasMoreRequirements()) {
            // The requirements are answered in one round, and the status read afterwards decides
            // the result.
            callbacks = lc.getRequirements();
            if (callbacks != null) {
                addLoginCallbackMessage(callbacks, user, password);
                lc.submitRequirements(callbacks);
            }
        }

        AuthContext.Status status = lc.getStatus();

        // Any status other than SUCCESS prints that status and returns null.
        if (status != AuthContext.Status.SUCCESS) {
            System.out.println(
            "Authentication Failed! - status=" + lc.getStatus());
            return (null);
        }

        return (lc.getSSOToken());
    }

    /**
     * A Principal that holds only a DN, so a token can be requested for the admin DN without a
     * login. Two instances are equal when the other object's toString matches the name, and the
     * hash is the name's hash.
     */
    static class MyPrincipal implements Principal 
    {
        String name;
        MyPrincipal(String dn) {
            name = dn;
        }
        public String getName() {
            return name;
        }
        public String toString() {
            return name;
        }
        public boolean equals(Object o){
            if (o == null) {
                return false;
            }
            return (o.toString().equals(name));
        }
        
        public int hashCode(){
            return name.hashCode();
        }
    }

    
    /**
     * Makes a token for adminDN and password directly through the token manager and opens a store
     * connection under it; an SSOException from the manager propagates.
     */
    public static AMStoreConnection getAdminStoreConnection(
        String adminDN, String password) throws SSOException {
        SSOTokenManager manager = SSOTokenManager.getInstance();
        SSOToken ssoToken = (SSOToken) manager.createSSOToken(
            new MyPrincipal(adminDN), password);
        return (new AMStoreConnection(ssoToken));
    }

    /**
     * Reads the admin DN and password through the privileged actions and passes them to the
     * two-argument overload.
     */
    public static AMStoreConnection getAdminStoreConnection() 
        throws SSOException {
        String adminDN = getAdminDN();
        String password = getAdminPassword();
        return (getAdminStoreConnection(adminDN, password));
    }

    public static String getAdminDN() {
        // doPrivileged runs the action with this code's own permissions, so callers further up the
        // stack do not need those permissions to read the value.
        String adminDN = AccessController.doPrivileged(
            new AdminDNAction());
        return (adminDN);
    }

    public static String getAdminPassword() {
        String password = AccessController.doPrivileged(
            new AdminPasswordAction());
        return (password);
    }
    
    /**
     * Creates the token the same way getAdminStoreConnection does, but returns it without opening
     * a connection.
     */
    public static SSOToken getAdminSSOToken(
        String adminDN, String password) throws SSOException {
        SSOTokenManager manager = SSOTokenManager.getInstance();
        SSOToken ssoToken = (SSOToken) manager.createSSOToken(
            new MyPrincipal(adminDN), password);
            
        return ssoToken;
    }

    /**
     * Turns the string into a token, takes its principal name as the user DN, looks that user up
     * and returns the user's organization DN; any exception on that path returns null.
     */
    public static String getOrganizationDN(String ssoTokenString) {
        try { 
            SSOTokenManager manager = SSOTokenManager.getInstance();
            SSOToken ssoToken = (SSOToken) manager.createSSOToken(
                ssoTokenString); 
            AMStoreConnection storeConnection = 
                new AMStoreConnection(ssoToken);
            String userDN = ssoToken.getPrincipal().getName();
            AMUser amUser = storeConnection.getUser(userDN);
            String orgDN = amUser.getOrganizationDN();
            return orgDN;
        } catch (Exception e) {
            return null;
        }     
    } 

    /**
     * True when the user has both the IM and the presence service assigned, that is when its
     * entry carries the object classes of both services.
     */
    public static boolean isServicesAssigned(AMUser user)
        throws AMException, SSOException {
        Set objectClasses = new HashSet();
        // Values are lowercased before the check so the names match in any case, for example
        // SunIMUser and sunimuser.
        Iterator iter = user.getAttribute("objectclass").iterator();
        while (iter.hasNext()) {
            objectClasses.add(((String) iter.next()).toLowerCase());
        }
        return (objectClasses.contains("sunimuser")
            && objectClasses.contains("sunpresenceuser"));
    }
}
