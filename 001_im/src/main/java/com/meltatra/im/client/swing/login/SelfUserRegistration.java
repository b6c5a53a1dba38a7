/*
 * Swing callback for registering a new user account on a server. When the registration service
 * asks for field values, it shows a RegisterDialog and copies what the user enters back into the
 * caller's map. Later callbacks report success or failure in message boxes. Cancelling the dialog
 * clears a flag that silences later failure messages, so that outcome depends on
 * fillRegistrationInformation having run first.
 */
package com.meltatra.im.client.swing.login;

import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.SecureRegistrationListener;
import com.sun.im.service.util.StringUtility;

import java.awt.Frame;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SelfUserRegistration implements SecureRegistrationListener {

	static SafeResourceBundle register_server_bundle = new SafeResourceBundle("com.meltatra.im.client.swing.login.login");

	Frame _parent;

	/**
	 * Starts true and is set false only when the dialog returns no values; nothing sets it back,
	 * so after one cancel this object shows no further failure messages.
	 */
	private boolean flag_fillRegistrationInformation = true;

	static SafeResourceBundle selfRegisterBundle = new SafeResourceBundle("com.meltatra.im.client.swing.login.login");

	/**
	 * Preferred display order: any of these names the server asks for come first in the dialog,
	 * followed by the remaining requested fields.
	 */
	private String[] registrationFields = { "username", "password", "first", "last", "name", "email" };

	private String _server;

	public SelfUserRegistration(Frame parent, String server) {
		_server = server;
		_parent = parent;

	}

	public boolean fillRegistrationInformation(Map fieldValuePairs, String server) {
		String fieldName = null;
		String value = null;
		Set fields = fieldValuePairs.keySet();
		List fieldList = new ArrayList();

		// Example: requested keys {email, nickname, username} give the dialog order username,
		// email, nickname.
		for (int i = 0; i < registrationFields.length; i++) {
			if (fields.contains(registrationFields[i]))
				fieldList.add(registrationFields[i]);
		}

		Iterator iter = fields.iterator();
		while (iter.hasNext()) {
			String field = (String) iter.next();
			if (!fieldList.contains(field))
				fieldList.add(field);
		}

		RegisterDialog rDialog = new RegisterDialog(_parent, true, fieldList, _server);
		Map m = rDialog.getValues();
		// A null or empty result counts as a cancel: the caller's map is left untouched and false
		// is returned.
		if (m == null || m.size() == 0) {
			flag_fillRegistrationInformation = false;
		} else {
			// Only keys the server asked for are written; a key missing from the dialog's result
			// is set to null.
			for (Iterator i = fieldValuePairs.keySet().iterator(); i.hasNext();) {
				String name = (String) i.next();
				fieldValuePairs.put(name, m.get(name));
			}
		}

		return flag_fillRegistrationInformation;
	}

	public void redirected(URL url, String server) {

	}

	public void registered(String server) {
		String msg = StringUtility.substitute(register_server_bundle.getString("user_register"), "__MACRO__",
				server.toString());

		JOptionPane.showMessageDialog(_parent, msg);
	}

	public void unregistered(String server) {
	}

	public void registrationFailed(String errorCondition, String errorText, String server) {
		// Skipped after a cancelled dialog, so a cancel does not also produce an error box.
		if (flag_fillRegistrationInformation) {
			String msg;
			if ("service_unavailable".equals(errorCondition)) {
				msg = register_server_bundle.getString("user_registration_not_available");
			} else if ("already_registered".equals(errorCondition)) {
				msg = register_server_bundle.getString("user_registration_already_registered");
			} else if ("not_authorized".equals(errorCondition)) {
				msg = register_server_bundle.getString("user_registration_not_authorized");
			} else {
				msg = register_server_bundle.getString("user_registration_failed");
			}

			try {
				final String fmsg = msg;
				// invokeLater shows the box later on the Swing event thread rather than inside
				// this call.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(_parent, fmsg);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void unregistrationFailed(String errorCondition, String errorText, String server) {
	}

	public void registrationUpdated(String server) {
	}

	public void registrationUpdateFailed(String errorCondition, String errorText, String server) {
	}

	public boolean onX509Certificate(X509Certificate[] chain) {
		return DefaultLoginDialog.showCertificate(chain, _parent);
	}

}
