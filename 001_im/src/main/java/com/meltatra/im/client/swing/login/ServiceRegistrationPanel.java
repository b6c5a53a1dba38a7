package com.meltatra.im.client.swing.login;

import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.util.StringUtility;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Dialog asking for the user name and password used to register with a service.
 * 
 * The dialog returns null (see getValues) if the user cancels, or a map of the user name and
 * password entered.
 */
public class ServiceRegistrationPanel extends JDialog implements ActionListener {
	static SafeResourceBundle service_register = new SafeResourceBundle("com.meltatra.im.client.swing.login.login");

	private JPasswordField txtPasswd;

	private JTextField txtUID;

	/**
	 * This map is reused by every getValues call, and each call overwrites username and password
	 * with the current field text.
	 */
	private Map returnfieldValuePairs = new HashMap();

	/**
	 * Set by Cancel or by closing the window. Once it is set, getValues returns null.
	 */
	private boolean _cancelFlag = false;

	/** Creates the registration dialog for the given service */
	public ServiceRegistrationPanel(Frame parent, boolean modal, String service) {

		// With modal true, the caller's setVisible(true) blocks until close or closeDialog hides
		// the dialog.
		super(parent, modal);

		initComponents(service);
		// pack sizes the window from the components added in initComponents, so it must run after
		// them.
		pack();
	}

	/** This method is called from within the constructor to 
	 * initialize the dialog. 
	 */
	private void initComponents(String service) {
		DialogButtonsPanel pnlButtons = new DialogButtonsPanel(this);
		JPanel centerPanel = new JPanel();
		String title = StringUtility.substitute(service_register.getString("service_register_title"), "__MACRO__",
				service);
		setTitle(title);

		JLabel lblContacts = new JLabel();
		JLabel lblUID = new JLabel();
		JLabel lblText = new JLabel();
		txtUID = new javax.swing.JTextField();
		txtPasswd = new javax.swing.JPasswordField();
		getContentPane().setLayout(new java.awt.GridBagLayout());

		// Closing from the title bar sets the cancel flag, then hides and disposes the dialog, so
		// getValues returns null afterwards.
		addWindowListener(new java.awt.event.WindowAdapter() {

			public void windowClosing(java.awt.event.WindowEvent evt) {
				_cancelFlag = true;
				closeDialog(evt);
			}
		});

		centerPanel.setLayout(new java.awt.GridBagLayout());

		java.awt.GridBagConstraints gridBagConstraints;
		String header = StringUtility.substitute(service_register.getString("service_register_info"), "__MACRO__",
				service);
		lblText.setText(header);

		lblUID.setText(service_register.getString("new_user_username"));

		// The header spans both columns of row 0, above the label and field pairs.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.insets = new java.awt.Insets(12, 10, 0, 12);
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.weightx = 1.0;
		centerPanel.add(lblText, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.insets = new java.awt.Insets(12, 10, 0, 0);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		centerPanel.add(lblUID, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 0, 10);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		centerPanel.add(txtUID, gridBagConstraints);

		lblContacts.setText(service_register.getString("new_user_password"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridy = 2;
		gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 0);
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		centerPanel.add(lblContacts, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 2, 10);
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		centerPanel.add(txtPasswd, gridBagConstraints);

		// The center panel takes all extra width and height, so resizing stretches the fields and
		// not the buttons.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		getContentPane().add(centerPanel, gridBagConstraints);

		// Gridwidth 0 equals GridBagConstraints.REMAINDER, so the button row spans the full width
		// in row 2. With weighty 0 it keeps its height.
		getContentPane().add(pnlButtons,
				new GridBagConstraints(0, 2, 0, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
						new Insets(17, 12, 12, 12), 0, 0));
		pnlButtons.setDefaultButton(4);
	}

	/** Closes the dialog */
	private void closeDialog(java.awt.event.WindowEvent evt) {
		setVisible(false);
		dispose();
	}

	/**
	 * Parses the dialog fields and returns a map of the fields/values.
	 */
	public Map getValues() {
		try {
			// After Cancel the caller gets null instead of a map.
			if (_cancelFlag)
				return null;

			returnfieldValuePairs.put("username", txtUID.getText().toString());
			// The password is copied into a String so it can be stored in the map.
			returnfieldValuePairs.put("password", String.valueOf(txtPasswd.getPassword()));
		} catch (Exception e) {
		}

		return returnfieldValuePairs;

	}

	/**
	 * Handles the ok, cancel and help commands; any other command is ignored.
	 */
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		String actionCommand = event.getActionCommand();

		if (actionCommand == "ok")
			OK();
		else if (actionCommand == "cancel") {
			_cancelFlag = true;
			close();
		} else if (actionCommand == "help")
			help();
	}

	private void help() {
		HelpManager.showHelp("addservice");
	}

	/**
	 * is called when user pressed the ok button .
	 */
	private void OK() {
		try {
			// If a field is empty the dialog stays open, so the user can correct it.
			boolean valid = validTextfields();
			if (valid == true) {
				// Stores the entered values before the dialog is disposed.
				getValues();
				close();
			}

		} catch (Exception exp) {
		}

	}

	/**
	 * Validate the textfields before closing the dialog. If all of them are filled in then
	 * return true . If all of them are not filled in then return false .
	 */
	private boolean validTextfields() {

		boolean valid = true;
		try {
			// Checks stop at the first empty field, show one message and move focus there. There
			// is no trimming, so a value of only spaces passes.
			if (txtUID.getText().toString().compareTo("") == 0) {
				valid = false;

				JOptionPane.showMessageDialog(this, service_register.getString("user_name_empty"));
				txtUID.requestFocus();

				return valid;
			} else if (String.valueOf(txtPasswd.getPassword()).compareTo("") == 0) {

				JOptionPane.showMessageDialog(this, service_register.getString("password_empty"));
				valid = false;
				txtPasswd.requestFocus();

				return valid;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return valid;

	}

	/**
	 * Closes the dialog
	 */
	private void close() {
		setVisible(false);
		dispose();
	}

}
