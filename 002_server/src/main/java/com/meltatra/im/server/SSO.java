/*
 * Loads single-sign-on settings once, in a static initializer: the mode from iim_server.usesso and
 * the refresh flag from iim_server.sso.update. init picks a provider, either a configured class by
 * name or DSAMESSOProvider when the SDK class is present, and opens it. Any failure leaves no
 * provider, which turns SSO off for isEnabled, verify and refresh. A successful verify stores the
 * token under the ssotoken attribute, and refresh acts only on users carrying it.
 */
package com.meltatra.im.server;

import com.sun.im.provider.SSOProvider;
import com.sun.im.service.util.StringUtility;

import java.util.Map;
import java.util.Set;

public class SSO {
	private static final String SSOTOKEN_ATTR = "ssotoken";
	private final static String SSOProviderName= "iim_server.ssoprovider";
	private final static String usessoName = "iim_server.usesso";
	private final static String ssoUpdateName   = "iim_server.sso.update";
	private static boolean _update = false;
	
	protected static final int NO_SSO 	= 0;
	protected static final int USE_SSO 	= 1;
	protected static final int SSO_ONLY =-1 ;
	
	private static SSOProvider _provider = null;
	private static int mode = NO_SSO;
	
	static {
		ServerConfig sc = ServerConfig.getServerConfig();
		String t = sc.getSetting(usessoName,"0");
		if (t!=null) {
			try {
				mode = Integer.parseInt(t);
			} catch (NumberFormatException e) {
				mode = NO_SSO;
			}
		}
		t = sc.getSetting(ssoUpdateName,"true");
		// If getBoolean throws, _update keeps its initial false even though the setting defaults
		// to "true".
		try {
			_update = StringUtility.getBoolean(t);
		} catch (Exception e) {
		}
		
	}
	public static int getMode() {
		return mode;
	}
	
	/**
	 * Initialize and configure to use a SSO provider
	 *
	 */
	public static void init() {
		ServerConfig sc = ServerConfig.getServerConfig();
		// Any nonzero mode, including SSO_ONLY, goes on to choose a provider.
		if (getMode() == NO_SSO)
			return;	// no SSO
		
		String providerClassName = sc.getSetting( SSOProviderName);
		if (providerClassName != null) {
			try {
				// Class.newInstance needs a public no-argument constructor; any failure leaves SSO
				// disabled.
				_provider = (SSOProvider) Class.forName(providerClassName).newInstance();
			} catch (Exception e) {
				Log.error("Failed to load SSO provider "+providerClassName+" : "+e.toString());
				Log.printStackTrace(e);
				_provider = null;
			}
		}
		else {
			// choose best SSO
	  		try {
                // probe for the Access Manager SDK
                Class.forName("com.meltatra.am.sdk.AMException");
				_provider = new DSAMESSOProvider();
    	   	}
    	   	catch (Exception e) {
                e.printStackTrace();
    			Log.printStackTrace(e);
    			Log.info("Not using Single-Sign-On");
    			_provider = null;
    	   	}
		}
		
		try {
			if (_provider != null)
				_provider.open();
		}
		catch (Exception e) {
			Log.printStackTrace(e);
			_provider = null;
		}
		
	}
	
	protected static boolean usingIdentity() {
		return (_provider instanceof DSAMESSOProvider);
	}
	
	/**
	 * Refreshes the SSO session of the user if it holds an SSO token.
	 *
	 */
	protected static boolean refresh(BaseUser u) {
		// Returns true without refreshing when there is no provider, updates are off, or the user
		// has no token; otherwise it returns the provider's answer for the user's bare JID.
		if (_provider == null || !_update || u.getValue(SSOTOKEN_ATTR)==null)
			return true;
		Log.debug("Refreshing session of user "+u.getUID());
		return _provider.refresh(u.getJID().toBareJID().toString());
	}
	
		
	/**
	 * Determine is single-sign-on is enable
	 *
	 * @return true, if single-sign-on is enable
	 */
	public static boolean isEnabled() {
		return (_provider != null);
	}
	
	public static boolean verify(String uid, String token, Map attrs, Set attributeNames) {
    	boolean res = false;
    	if (_provider != null) {
    		// The uid is unquoted before verification, and on success attrs must accept the token,
    		// so it cannot be null.
    		String UID = StringUtility.unquoteSpecialCharacters(uid);
    		res = _provider.verify( UID, token, attrs, attributeNames);
            if ( res ) {
                attrs.put( SSOTOKEN_ATTR, token);
            }
    	}
    	return res;
	}
	
}
