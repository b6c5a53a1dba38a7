/*
 * Swing callback for registering an account with a named service. fillRegistrationInformation
 * shows a modal ServiceRegistrationPanel and merges the entered user name and password into the
 * server's field map. Every other callback shows a message box naming the service. Message texts
 * come from the login bundle with the service name put in place of __MACRO__, and the server
 * argument of each callback is not shown. Certificate chains go to
 * DefaultLoginDialog.showCertificate, whose result is returned as the accept decision.
 */
package com.meltatra.im.client.swing.login;

import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.SecureRegistrationListener;
import com.sun.im.service.util.StringUtility;

import java.awt.Frame;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

public class ServiceRegistration implements SecureRegistrationListener {

	static SafeResourceBundle service_register_bundle = new SafeResourceBundle("com.meltatra.im.client.swing.login.login");

	Frame _parent;

	private String[] registrationFields = { "username", "password", "first", "last", "name", "email" };

	/**
	 * Service name used in the dialog title and every message; set once in the constructor.
	 */
	String _service;

	public ServiceRegistration(Frame parent, String service) {
		_parent = parent;
		_service = service;
	}

	public boolean fillRegistrationInformation(Map fieldValuePairs, String server) {
		String fieldName = null;
		String value = null;

		Set fields = fieldValuePairs.keySet();
		List fieldList = new ArrayList();
		List unKnownFields = new ArrayList();

		for (int i = 0; i < registrationFields.length; i++) {
			if (fields.contains(registrationFields[i]))
				fieldList.add(registrationFields[i]);
			else
				unKnownFields.add(registrationFields[i]);
		}
		fieldList.addAll(unKnownFields);

		ServiceRegistrationPanel rDialog = new ServiceRegistrationPanel(_parent, true, _service);
		// The panel is built modal, so this call blocks until OK, Cancel or the window close hides
		// it, and getValues then reads its final state.
		rDialog.setVisible(true);
		Map m = rDialog.getValues();

		// The panel returns null after Cancel or a window close; false tells the caller that
		// registration was abandoned.
		if (m == null || m.size() == 0) {
			return false;
		} else {
			// Only username and password are added; any other fields the server requested keep the
			// values already in the map.
			fieldValuePairs.putAll(m);
		}

		return true;
	}

	/**
	 * The redirect URL is not shown; the message only names the service.
	 */
	public void redirected(URL url, String server) {
		String msg = StringUtility.substitute(service_register_bundle.getString("service_redirect_url"), "__MACRO__",
				_service);
		JOptionPane.showMessageDialog(_parent, msg);
	}

	public void registered(String server) {
		String msg = StringUtility.substitute(service_register_bundle.getString("service_registered"), "__MACRO__",
				_service);
		JOptionPane.showMessageDialog(_parent, msg);
	}

	public void unregistered(String server) {
		String msg = StringUtility.substitute(service_register_bundle.getString("service_unregistered"), "__MACRO__",
				_service);
		JOptionPane.showMessageDialog(_parent, msg);
	}

	public void registrationFailed(String errorCondition, String errorText, String server) {
		String msg = StringUtility.substitute(service_register_bundle.getString("service_register_failed"), "__MACRO__",
				_service);
		JOptionPane.showMessageDialog(_parent, msg);
	}

	public void unregistrationFailed(String errorCondition, String errorText, String server) {
		String msg = StringUtility.substitute(service_register_bundle.getString("service_unregister_failed"),
				"__MACRO__", _service);
		JOptionPane.showMessageDialog(_parent, msg);
	}

	public void registrationUpdated(String server) {
		String msg = StringUtility.substitute(service_register_bundle.getString("service_register_updated"),
				"__MACRO__", _service);
		JOptionPane.showMessageDialog(_parent, msg);
	}

	public void registrationUpdateFailed(String errorCondition, String errorText, String server) {
		String msg = StringUtility.substitute(service_register_bundle.getString("service_register_update_failed"),
				"__MACRO__", _service);
		JOptionPane.showMessageDialog(_parent, msg);
	}

	public boolean onX509Certificate(X509Certificate[] chain) {
		return DefaultLoginDialog.showCertificate(chain, _parent);
	}

}
