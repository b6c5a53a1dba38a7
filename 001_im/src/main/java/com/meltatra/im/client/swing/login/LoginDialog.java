/*
 * Builds and runs the login window: in normal mode a form with user name, password, auto-logon and
 * a collapsible section for server, resource, priority and SSL, and in auto-connect mode only a
 * status label and a Cancel button. The getters and setters read and fill those controls. OK
 * checks the resource, then starts a ConnectRunnable on its own thread. That thread disables the
 * controls on the event thread, calls the inherited connect(), and then either closes the window
 * on success or shows the error and re-enables the controls. Cancel, Escape and closing the window
 * all call close(true), which disposes the window and exits the application. Several static
 * Manager flags decide which controls appear and carry the SSL choice.
 */
package com.meltatra.im.client.swing.login;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.jni.JNILink;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.ImageLabel;
import com.meltatra.im.client.util.JFixedTextField;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.sun.im.service.CertificateRejectedException;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.CollaborationSessionProvider;
import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.StringUtility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Listens to its own buttons and window events. Extends DefaultLoginDialog, which is a JFrame here
 * because ConnectRunnable is handed this instance as its JFrame parent.
 */
public final class LoginDialog extends DefaultLoginDialog implements ActionListener, WindowListener {

	private ImageLabel lblImage = null;
	private DialogButtonsPanel pnlButtons;

	/**
	 * Fixed at construction. It picks the control set built in initComponents and the control that
	 * requestDefaultFocus focuses.
	 */
	private boolean _autoConnect = false;

  private JLabel lblSplashImage;

	/**
	 * Holds a value only while newUser runs; newUser sets it back to null on every path that
	 * returns normally.
	 */
	private CollaborationSessionFactory _factory;

	private CollaborationSessionProvider sessionProvider;

	//-------------------------------------------------------------------------------------------
	public LoginDialog(boolean autoConnect) {
		// Must be assigned before initComponents, which branches on it.
		_autoConnect = autoConnect;

		initComponents();

	}

	//-------------------------------------------------------------------------------------------
	private void initComponents() {
		// Set Panel title, accessible description, image and center the window.

	    this.setTitle(loginDialogBundle.getString("LoginDialog_title"));
	    this.getAccessibleContext().setAccessibleDescription(
	        loginDialogBundle.getString("LoginDialog_title"));

	    // The title, accessible description and icon are set in both modes. Only the content under
	    // the splash row differs.
	    this.setIconImage(SwingImageManager.getAppIcon(this).getImage());

	    // The window is centered at the end, once its content has been added and packed.
	    this.getContentPane().setLayout(new GridBagLayout());
	    pnlImage.setLayout(new GridBagLayout());
	    pnlImage.setRequestFocusEnabled(false);


	    lblSplashImage = new JLabel();

	    // Get image from the theme
	    ImageIcon ico = SwingImageManager.getIcon(
		"/com/sun/im/desktop/brand/logo_sun.png", "/com/sun/im/desktop/default/brand/logo_sun.png", this);
	    lblSplashImage.setIcon(ico);

	    // The splash logo takes row 0 across two columns. The login panel or the auto-login panel
	    // goes in the rows below it.
	    this.getContentPane().add(
	        lblSplashImage,
	        new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
	            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	    // In auto-connect mode the SSL box is never placed in the layout, but its selection is
	    // still preset from Manager._use_ssl. ConnectRunnable later copies that selection back
	    // into Manager._use_ssl.
	    if (_autoConnect) {

		if (Manager._use_ssl) {
		    chkSSL.setSelected(true);
		}

		initAutoControls();
	    } else {
		initControls();
	    }

	    // Uses the size the window has at this point. Only initControls calls pack() first.
	    centerWindow();

	    // Registered last, so a window event cannot call close() before the controls exist.
	    this.addWindowListener(this);


	}

	//-------------------------------------------------------------------------------------------
        private void initAutoControls() {
	    // Create the login panel
	    pnlAutoLogin.setLayout(new GridBagLayout());
	    pnlAutoLogin.setRequestFocusEnabled(false);
	    // The auto-connect layout is a one-column panel: the status text in row 0 and Cancel in
	    // row 1.
	    lblLogin.setText(loginDialogBundle.getString("LoginDialog_logging_into_server"));
	    pnlAutoLogin.add(lblLogin, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
	        GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(5, 2, 5, 2), 0, 0));

	    // Add Cancel button
	    SwingUtils.setupButton(btnCancel, loginDialogBundle, "LoginDialog_cancel",
	        "LoginDialog_cancel_M", null, null);
	    btnCancel.setDefaultCapable(true);
	    // In auto-connect mode Enter triggers Cancel, because Cancel is the only action on offer.
	    getRootPane().setDefaultButton(btnCancel);

	    pnlAutoLogin.add(btnCancel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
	        GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
	    this.getContentPane().add(
	        pnlAutoLogin,
	        new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
	            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

	    // Register listeners
	    btnCancel.addActionListener(this);
	    // These two buttons are not added to the auto-connect layout, but actionPerformed still
	    // routes their events if they fire.
	    btnRegister.addActionListener(this);
	    btnDetails.addActionListener(this);

	    // Set focus
	    btnCancel.requestFocus();

	}

	//-------------------------------------------------------------------------------------------
	/**
	 * Here, we initialize the controls.
	 */
	public void initControls() {
	    Insets fieldInsets = null;
	    Insets checkInsets = null;

	    // Created only here. In auto-connect mode pnlButtons stays null, which is why
	    // setControlsEnabled checks it for null.
	    pnlButtons = new DialogButtonsPanel(this);

	    regBorder = BorderFactory.createEtchedBorder();
	    pnlLogin.setLayout(new GridBagLayout());
	    pnlLessDetails.setLayout(new GridBagLayout());
	    regPanel.setLayout(new GridBagLayout());

	    pnlMoreDetails.setLayout(new GridBagLayout());

      // On Windows the left insets are 7 pixels smaller, for both the detail fields and the SSL
      // checkbox.
      if (PlatformUtil.isWin()) {
	fieldInsets = new Insets(5, 13, 2, 5);
	checkInsets = new Insets(5, 10, 2, 5);
      } else {
	fieldInsets = new Insets(5, 20, 2, 5);
	checkInsets = new Insets(5, 17, 2, 5);
      }

	    regPanel.setBorder(regBorder);


	    // ADD LOGIN PANEL
	    this.getContentPane().add(
	        pnlLogin,
	        new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
	            GridBagConstraints.BOTH, new Insets(0, 7, 0, 7), 0, 0));

	    // Add username
	    lblUserName.setText(loginDialogBundle.getString("LoginDialog_username"));
	    lblUserName.setLabelFor(txtUserName);
	    String mnemonicStr = loginDialogBundle.getString("LoginDialog_username_M");
	    if (mnemonicStr != null && mnemonicStr.length() > 0) {
		lblUserName.setDisplayedMnemonic(mnemonicStr.charAt(0));
	    }

	    // Added first with a relative row (-1), so it lands in row 0 above the username row. A
	    // width of 0 (REMAINDER) makes it end its row.
	    pnlLogin.add(btnRegister, new GridBagConstraints(1, -1, 0, 1, 1.0, 0.0,
	        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 0, 0, 5), 0, 0));

	    pnlLogin.add(lblUserName, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
	        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 5, 2, 5), 0, 0));
	    // Width 0 (REMAINDER) makes the field end row 1, so the password label starts the next row
	    // in column 0.
	    pnlLogin.add(txtUserName, new GridBagConstraints(1, 1, 0, 1, 1.0, 0.0,
	        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 0, 2, 5), 0,
	        0));

	    // Add password
	    lblPassword.setText(loginDialogBundle.getString("LoginDialog_password"));
	    lblPassword.setLabelFor(txtPassword);
	    // VK_P is only a fallback. It is replaced below when the bundle gives a non-empty
	    // mnemonic.
	    lblPassword.setDisplayedMnemonic(KeyEvent.VK_P);
	    mnemonicStr = loginDialogBundle.getString("LoginDialog_password_M");
	    if (mnemonicStr != null && mnemonicStr.length() > 0) {
		lblPassword.setDisplayedMnemonic(mnemonicStr.charAt(0));
	    }

	    pnlLogin.add(lblPassword, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
	        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
	    pnlLogin.add(txtPassword, new GridBagConstraints(1, 2, 0, 1, 1.0, 0.0,
	        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 5), 0,
	        0));

	    pnlOptions.setLayout(new GridLayout());

	    chkAutoLogon.setText(loginDialogBundle.getString("LoginDialog_autologon"));
	    // Unlike the label mnemonics, this reads charAt(0) with no length check, so the bundle
	    // must give a non-empty value here.
	    chkAutoLogon.setMnemonic(loginDialogBundle.getString("LoginDialog_autologon_M").charAt(0));
	    // A Swing component has only one parent, so the add to pnlLogin on the next line moves the
	    // checkbox out of pnlOptions.
	    pnlOptions.add(chkAutoLogon);
	    pnlLogin.add(chkAutoLogon, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
		  GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 2, 5), 0, 0));

	    // Add register
	    btnRegister.setText(loginDialogBundle.getString("LoginDialog_newuser"));
	    // Like the auto-logon mnemonic, this needs a non-empty bundle value.
	    btnRegister.setMnemonic(loginDialogBundle.getString("LoginDialog_newuser_M").charAt(0));

	    // Replaces the checkbox set up in the field initializer. Every later use of chkSSL in
	    // normal mode refers to this new box.
	    chkSSL = SwingUtils.checkBoxItem(loginDialogBundle, null, "LoginDialog_use_ssl",
	        "LoginDialog_use_ssl_M", null);

	    // Place LBL_DETAILS Button
	    SwingUtils.setupButton(btnDetails, loginDialogBundle, "LoginDialog_moredetails",
	        "LoginDialog_moredetails_M", null, null);
      btnDetails.setIcon(SwingImageManager.getIcon(
        "/com/meltatra/im/client/images/tb_more.png", this));
	    btnDetails.setHorizontalTextPosition(JButton.LEADING);
	    btnDetails.setVerticalTextPosition(JButton.CENTER);

	    pnlDetails.setLayout(new GridLayout());
	    pnlDetails.add(btnDetails);

	    // The details toggle sits in row 4. Row 5 is left free for pnlMoreDetails, which
	    // moreDetails() adds only when it is first expanded.
	    pnlLogin.add(btnDetails, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0,
		  GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 2, 5), 0, 0));

	    lblServer.setText(loginDialogBundle.getString("LoginDialog_server"));
	    lblServer.setLabelFor(cmbServers);
	    lblServer.setDisplayedMnemonic(KeyEvent.VK_S);
	    mnemonicStr = loginDialogBundle.getString("LoginDialog_server_M");
	    if (mnemonicStr != null && mnemonicStr.length() > 0) {
		  lblServer.setDisplayedMnemonic(mnemonicStr.charAt(0));
	    }
	    
	    // Each label uses a relative row and each field a width of 0 (REMAINDER). So every
	    // label/field pair, and then the SSL checkbox, stacks as a new row in the order added.
	    pnlMoreDetails.add(lblServer, new GridBagConstraints(0, -1, 1, 1, 0.0, 0.0,
		  GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));

	    lblServer.setLabelFor(cmbServers);
	    cmbServers.setEditable(true);
	    cmbServers.setLightWeightPopupEnabled(false);

	    // Editable, so getServer() can return a host typed by the user that is not in the item
	    // list.
	    pnlMoreDetails.add(cmbServers, new GridBagConstraints(1, -1, 0, 1, 1.0, 0.0,
		  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, fieldInsets, 0, 0));

	    lblResource.setText(loginDialogBundle.getString("LoginDialog_resource"));
	    mnemonicStr = loginDialogBundle.getString("LoginDialog_resource_M");
	    if (mnemonicStr != null && mnemonicStr.length() > 0) {
		lblResource.setDisplayedMnemonic(mnemonicStr.charAt(0));
	    }
	    lblResource.setLabelFor(cmbResource);
	    pnlMoreDetails.add(lblResource, new GridBagConstraints(0, -1, 1, 1, 0.0, 0.0,  
		  GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));

	    pnlMoreDetails.add(cmbResource, new GridBagConstraints(1, -1, 0, 1, 1.0, 0.0,
		  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, fieldInsets, 0, 0));

	    lblPriority.setText(loginDialogBundle.getString("LoginDialog_priority"));
	    mnemonicStr = loginDialogBundle.getString("LoginDialog_priority_M");
	    if (mnemonicStr != null && mnemonicStr.length() > 0) {
		lblPriority.setDisplayedMnemonic(mnemonicStr.charAt(0));
	    }
	    lblPriority.setLabelFor(cmbPriority);
	    pnlMoreDetails.add(lblPriority, new GridBagConstraints(0, -1, 1, 1, 0.0, 0.0,
		  GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
	    pnlMoreDetails.add(cmbPriority, new GridBagConstraints(1, -1, 0, 1, 1.0, 0.0,
		  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, fieldInsets, 0, 0));
		// Fills the combo from Manager's list in order. getPriority depends on that order.
		initPriority();
	    pnlMoreDetails.add(chkSSL, new GridBagConstraints(1, -1, 1, 1, 1.0, 0.0, 
		  GridBagConstraints.WEST, GridBagConstraints.NONE, checkInsets, 0, 0));
	    
	    cmbResource.setEditable(true);
	    // set light weight popup to false.
	    cmbResource.setLightWeightPopupEnabled(false);
	    // set light weight popup to false.
	    cmbPriority.setLightWeightPopupEnabled(false);

	    // Starts collapsed. moreDetails() toggles it and re-packs the window.
	    pnlMoreDetails.setVisible(false);

	    // ADD OK/CANCEL/HELP PANEL
	    pnlOKCancelHelp.setLayout(new GridBagLayout());

	    // Row 6 sits below the optional details row 5 and above the footer logo in row 7.
	    pnlLogin.add(pnlButtons, new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0,
		  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(17, 12, 10, 5), 0, 0));


	    lblLoginLogo.setIcon(SwingImageManager.getIcon("/com/sun/im/desktop/default/brand/logo_login_footer.png",this));
	    pnlLogin.add(lblLoginLogo, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
		  GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 8, 0), 0, 0));
	   
	    SwingUtils.setupButton(btnOK, loginDialogBundle, "LoginDialog_OK", null, null, null);
	    // Enter activates OK, which runs ok() through actionPerformed.
	    getRootPane().setDefaultButton(btnOK);
	    pnlOKCancelHelp.add(btnOK, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
		  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

	    SwingUtils.setupButton(btnCancel, loginDialogBundle, "LoginDialog_cancel", null, null, null);
	    pnlOKCancelHelp.add(btnCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
		  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

	    pnlButtons.setDefaultButton(4);

	    SwingUtils.setupButton(btnHelp, loginDialogBundle, "LoginDialog_help",
	        "LoginDialog_help_M", null, null);
	    pnlOKCancelHelp.add(btnHelp, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
		  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));


	    // Register listeners
	    btnCancel.addActionListener(this);
	    // Every button reports to actionPerformed. That method tells the buttons apart by action
	    // command for OK, Cancel and Help, and by source for Register and Details.
	    btnOK.addActionListener(this);
	    btnHelp.addActionListener(this);
	    btnRegister.addActionListener(this);
	    btnDetails.addActionListener(this);

	    // Hide register button unless registration is enabled
	    btnRegister.setVisible(false);


	    // The Manager flags are applied after the controls exist. They can only select or show
	    // controls and never hide the SSL box.
	    if (Manager._use_ssl) {
		chkSSL.setSelected(true);
	    }
	    // Register is visible only when Manager._register is set. setControlsEnabled also touches
	    // it only under that flag.
	    if (Manager._register) {
		btnRegister.setVisible(true);
	    }
	    if (Manager._use_ssl_optional) {
		chkSSL.setVisible(true);
	    }

	    // Keep the dialog on top
        JNILink.alwaysOnTop(this, true);
		
	    // Sizes the window to its preferred size before the constructor calls centerWindow().
	    pack();

	}

	
	/**
	 * Fills the priority combo box and selects the default priority.
	 */	
	private void initPriority(){
		// Adds the items in list order, so combo index n matches the n-th entry that
		// getPriorityValue maps back.
		List list = Manager.getPriorityList();
		
		for (Iterator i = list.iterator(); i.hasNext();) { 
			cmbPriority.addItem(i.next());				
		}
		Manager.Out("DEFAULT PRIORITY:  " + Manager.getDefaultPriorityString());
		// Selects by value. If the default string is not among the items, the combo keeps its
		// current selection.
		cmbPriority.setSelectedItem(Manager.getDefaultPriorityString());
	}

	//-------------------------------------------------------------------------------------------
	public void loadDefaultSettings() {
	    // In a portal environment auto-logon is switched off before the superclass applies its
	    // defaults.
	    if (Manager._is_portal_env) {
		chkAutoLogon.setEnabled(false);
	    } else {
		chkAutoLogon.setEnabled(true);
	    }
	    super.loadDefaultSettings();
	    // The beep sounds on every call, after the defaults are loaded.
	    Toolkit.getDefaultToolkit().beep();
	}

	//-------------------------------------------------------------------------------------------
	public String[] getServers() {
	    // Lists only the combo's items. Text typed into the editable field but never added is not
	    // included.
	    int count = cmbServers.getItemCount();
	    Vector v = new Vector();
	    for (int n = 0; n < count; n++) {
		v.addElement(cmbServers.getItemAt(n));
	    }
	    String[] tmp = new String[v.size()];
	    v.copyInto(tmp);
	    return tmp;
	}

	//-------------------------------------------------------------------------------------------
	public String getServer() {
	    // Reads the editor, so typed text is returned even if it was never added as an item.
	    return getAddressString(cmbServers.getEditor().getItem());
	}

	//-------------------------------------------------------------------------------------------
	public String getResource() {
	    // The cast assumes the editor holds a String. This holds for text the user types.
	    return (String) cmbResource.getEditor().getItem();
	}

	//-------------------------------------------------------------------------------------------
	public String[] getResources() {
	    int count = cmbResource.getItemCount();
	    Vector v = new Vector();
	    for (int n = 0; n < count; n++) {
		v.addElement(cmbResource.getItemAt(n));
	    }
	    String[] tmp = new String[v.size()];
	    v.copyInto(tmp);
	    return tmp;
	}

	//-------------------------------------------------------------------------------------------
	public String getUID() {
	    return txtUserName.getText();
	}

	//-------------------------------------------------------------------------------------------
	public String getPassword() {
	    // JPasswordField returns a char array. A new String is built from it on every call.
	    return new String(txtPassword.getPassword());
	}

	//-------------------------------------------------------------------------------------------
	public int getPriority() {
	    // Passes the selected index, or -1 when nothing is selected, to Manager to get the numeric
	    // priority.
	    return Manager.getPriorityValue(cmbPriority.getSelectedIndex());
	}

	//-------------------------------------------------------------------------------------------
	public void requestDefaultFocus() {

	    // Set focus to password field or Cancel button when auto connect mode.
	    SwingUtilities.invokeLater(new Runnable() {
		// Deferred to the event queue so the focus request runs after the current event, such as
		// the window being shown, finishes.
		public void run() {
		    if (_autoConnect) {
			btnCancel.requestFocus();
		    } else {
			txtPassword.requestFocus();
		    }
		}
	    });
	}

	//-------------------------------------------------------------------------------------------
	public void setAllowSSL(boolean b) {

	    // Only enables or disables the box and keeps its current selection.
	    chkSSL.setEnabled(b);

	}

	//-------------------------------------------------------------------------------------------
	public void setUseSSL(boolean b) {

	    // Passing false both disables the box and clears its selection. Passing true forces SSL on
	    // and leaves it editable.
	    chkSSL.setEnabled(b);
	    chkSSL.setSelected(b);

	}

	//-------------------------------------------------------------------------------------------
	public boolean getUseSSL() {

	    return chkSSL.isSelected();

	}

	//-------------------------------------------------------------------------------------------
	public void setServers(String[] server) {
	    // Appends to the existing items without clearing them, and a null array throws. For
	    // example, {"a","b"} added to an empty combo yields two items with "a" selected.
	    for (int i = 0; i < server.length; i++) {
		cmbServers.addItem(server[i]);
	    }

	    // Index 0 is the combo's first item, which is an older item if the combo was not empty. An
	    // empty array changes nothing.
	    if (server.length > 0) {
		cmbServers.setSelectedIndex(0);
	    }
	}

	//-------------------------------------------------------------------------------------------
	public void setResources(String[] resource) {
	    for (int i = 0; i < resource.length; i++) {
		cmbResource.addItem(resource[i]);
	    }

	    if (resource.length > 0) {
		cmbResource.setSelectedIndex(0);
	    }
	}

	//-------------------------------------------------------------------------------------------
	public void setUID(String uid) {
	    // Only fills the text field. getUID() reads it back unchanged.
	    txtUserName.setText(uid);
	}

	//-------------------------------------------------------------------------------------------
	public boolean getAutoLogin() {
	    return chkAutoLogon.isSelected();
	}

	//-------------------------------------------------------------------------------------------
	public void setAllowAutoLogin(boolean b) {
	    chkAutoLogon.setEnabled(b);
	}

	//-------------------------------------------------------------------------------------------
	final public void windowClosed(WindowEvent e) {
	}

	//-------------------------------------------------------------------------------------------
	final public void windowIconified(WindowEvent e) {
	}

	//-------------------------------------------------------------------------------------------
	final public void windowOpened(WindowEvent e) {
	}

	//-------------------------------------------------------------------------------------------
	final public void windowDeiconified(WindowEvent e) {
	}

	//-------------------------------------------------------------------------------------------
	final public void windowActivated(WindowEvent e) {
	}

	//-------------------------------------------------------------------------------------------
	final public void windowDeactivated(WindowEvent e) {
	}

	//-------------------------------------------------------------------------------------------
	final public void windowClosing(WindowEvent event) {
	    // Closing the window by the frame control ends the application, the same as Cancel.
	    close(true);
	}

	//-------------------------------------------------------------------------------------------
	private void centerWindow() {

	    // Display the window in the center of the screen
	    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	    // Component.getSize() returns a new Dimension, so clamping it below changes only the
	    // numbers used for placement, not the window.
	    Dimension frameSize = this.getSize();

	    // A dimension larger than the screen is clamped so the offset cannot go negative and the
	    // window starts at that screen edge.
	    if (frameSize.height > screenSize.height)
		frameSize.height = screenSize.height;

	    if (frameSize.width > screenSize.width)
		frameSize.width = screenSize.width;

	    // Example: a 1280x800 screen and a 400x300 window give (440, 250). A window 900 high on
	    // that screen is clamped to 800, so y becomes 0.
	    this.setLocation((screenSize.width - frameSize.width) / 2,
	        (screenSize.height - frameSize.height) / 2);
	}


	//-------------------------------------------------------------------------------------------
	private final String getAddressString(Object o) {

	    // No editor value gives an empty string rather than null.
	    if (o == null)
		return "";

	    if (o instanceof String) {
		return (String) o;
	    }

	    // Any value that is neither a String nor an InetAddress fails the cast here.
	    return (((InetAddress) o).getHostAddress());
	}


	//-------------------------------------------------------------------------------------------
	private final void removeListeners() {

	    // Detaching every listener stops further button or window events from reaching this
	    // instance after close().
	    btnCancel.removeActionListener(LoginDialog.this);
	    btnOK.removeActionListener(LoginDialog.this);
	    btnHelp.removeActionListener(LoginDialog.this);
	    btnRegister.removeActionListener(LoginDialog.this);
	    removeWindowListener(LoginDialog.this);
	    btnDetails.removeActionListener(LoginDialog.this);
	}


	//-------------------------------------------------------------------------------------------
	public void ok() {

	    // Any exception in this block is caught below and printed, so a failure here leaves the
	    // dialog open and enabled.
	    try {

		// The thread is created before validation, but it is started only when the resource is
		// non-empty after trimming, so a resource of only blanks is rejected. A null selection
		// is treated as empty.
		Thread connectThread = new Thread(new ConnectRunnable(LoginDialog.this), "iIM-Connect-0"); //$NON-NLS-1$

		Object selected = cmbResource.getSelectedItem();
		String session = (selected == null) ? "" : selected.toString().trim();
		if (session != null && session.length()!=0){
			connectThread.start();
		}else{				
		    String msg =  loginDialogBundle.getString("session_notnull");
			String title = loginDialogBundle.getString("LoginDialog_title");
			JOptionPane.showMessageDialog(this, msg, title, 
			JOptionPane.WARNING_MESSAGE, SwingImageManager.getIcon("/com/meltatra/im/client/images/warning.png",this));
				cmbResource.requestFocus();
		}
	    } catch (Exception e) {
		// Written to standard output without a newline. The user is not notified.
		System.out.print("LoginDialog.ok(): Exception thrown at connect phase: " + e); //$NON-NLS-1$
	    }
	}


  //-------------------------------------------------------------------------------------------
        // NEW USER REQUEST
        //-------------------------------------------------------------------------------------------
        private void newUser() {
            // Runs outside the try, so it needs a selected server; with no selection it throws
            // before registration starts.
            String server = cmbServers.getSelectedItem().toString().trim();
            SelfUserRegistration selfUserRegistration = new SelfUserRegistration(this, server);
            try {
            	
				// The manager is initialized before the factory is fetched, because the provider
				// comes from that factory.
				Manager.initManager();
				
				_factory = Manager.getCollaborationSessionFactory();
				
				sessionProvider = _factory.getCollaborationSessionProvider();
                // A CertificateRejectedException here is ignored without a message. Any other
                // exception shows a message with the server put in place of "__MACRO__".
                sessionProvider.register(server, selfUserRegistration);
            } catch (CertificateRejectedException e) {
                // continue
            } catch (Exception e) {

                // Both are cleared here and again after the try, so in every case that returns
                // normally the fields are null when newUser ends.
                sessionProvider = null;
                _factory = null;

                // Notify the user.
                String msg = StringUtility.substitute(loginDialogBundle
                        .getString("register_server_validation"), "__MACRO__",
                        server);
                JOptionPane.showMessageDialog(null, msg);
            }

            sessionProvider = null;
            _factory = null;
        }

    // -----------------------------------------------------------------------------------------------
    // DETAILS SETTINGS REQUEST
    // -----------------------------------------------------------------------------------------------
    /**
     * Toggles the visibility of the detailed login settings.
     */
    private void moreDetails() {
	String mnemonicStr = null;
	// A visible panel is hidden and the button restored to "more". Otherwise the panel is shown
	// and the button switched to "less". Both branches re-pack so the window fits the new content.
	if (pnlMoreDetails.isVisible()) {
	    pnlMoreDetails.setVisible(false);
	    btnDetails.setText(loginDialogBundle.getString("LoginDialog_moredetails")); //$NON-NLS-1$
	    mnemonicStr = loginDialogBundle.getString("LoginDialog_moredetails_M"); //$NON-NLS-1$
	    if (mnemonicStr != null && !"".equals(mnemonicStr)) {
	    	btnDetails.setMnemonic(mnemonicStr.charAt(0));
            }
	    btnDetails.setIcon(SwingImageManager.getIcon("/com/meltatra/im/client/images/tb_more.png", this));
            this.pack();
	} else if (!pnlMoreDetails.isVisible()) {
	    pnlMoreDetails.setVisible(true);
	    // Re-adding a component that already belongs to pnlLogin first removes it, so repeated
	    // expansions do not create duplicates.
	    pnlLogin.add(pnlMoreDetails, new GridBagConstraints(0, 5, 0, 1, 1.0, 0.0,
	        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

	    btnDetails.setText(loginDialogBundle.getString("LoginDialog_lessdetails")); //$NON-NLS-1$
	    mnemonicStr = loginDialogBundle.getString("LoginDialog_lessdetails_M"); //$NON-NLS-1$
	    if (mnemonicStr != null && !"".equals(mnemonicStr)) {
	    	btnDetails.setMnemonic(mnemonicStr.charAt(0));
            }
	    btnDetails.setIcon(SwingImageManager.getIcon("/com/meltatra/im/client/images/tb_less.png", this));
	    this.pack();
	}
    }

	//-------------------------------------------------------------------------------------------
	private class ConnectRunnable implements Runnable {
	    /**
	     * The component over which connection errors are shown. ok() passes the dialog itself.
	     */
	    private Component _parent = null;

	    //---------------------------------------------------------------------------------------
	    public ConnectRunnable(JFrame parent) {
		_parent = parent;
	    }

	    //---------------------------------------------------------------------------------------
	    public void run() {

		Manager.Out("LoginDialog.ConnectRunnable.run(): Thread " + Thread.currentThread().getName() + " starting"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$


		// invokeAndWait blocks this worker thread until the event thread has stored the SSL choice
		// and disabled the controls. This happens before connect() starts, so the user cannot edit
		// the form mid-login.
		try {
		    SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			    // Copied on every attempt, so a later retry uses the checkbox state at that
			    // moment.
			    Manager._use_ssl = chkSSL.isSelected();

			    // Disable controls
			    setControlsEnabled(false);
			}
		    });
		} catch (Exception e) {
		    // If the event-thread step fails or is interrupted, the thread returns without trying
		    // to connect.
		    Manager.Out("LoginDialog.ConnectRunnable.run(): " + e); //$NON-NLS-1$
		    return;
		}

		// Connect to server
		final String connectResult = connect();

		// Close or re-enable controls from the awt thread
		SwingUtilities.invokeLater(new Runnable() {
		    // ---------------------------------------------------------------------------------------
		    public void run() {

			// A null result means success: close(false) disposes the window and leaves the
			// application running. Any other value is an error text shown to the user before the
			// controls are enabled again.
			if (connectResult == null) {
			    close(false);
			} else {

			    // Runs on the event thread because Swing dialogs and control changes belong there,
			    // while connect() ran on this worker thread.
			    JOptionPane.showMessageDialog(_parent, connectResult);

			    setControlsEnabled(true);
			}
		    }
		});

		Manager.Out("LoginDialog.ConnectRunnable.run(): Thread " + Thread.currentThread().getName() + " terminating"); //$NON-NLS-1$ //$NON-NLS-2$
	    }
	}

	//-------------------------------------------------------------------------------------------
	private void setControlsEnabled(boolean b) {
	    // Covers both modes. Controls never placed in the current layout are still switched, and
	    // each of them is a non-null field.
	    txtUserName.setEnabled(b);
	    txtPassword.setEnabled(b);
	    // pnlButtons is null in auto-connect mode, since only initControls creates it.
	    if (pnlButtons != null) {
		pnlButtons.disableButtons(b);
	    }
	    if (chkAutoLogon != null) {
		chkAutoLogon.setEnabled(b);
            }
	    if (chkSSL != null) {
		chkSSL.setEnabled(b);
	    }
	    // Register changes state only when registration is enabled, matching the visibility rule
	    // in initControls.
	    if (Manager._register) {
		btnRegister.setEnabled(b);
	    }

	    // Enable button back
	    btnOK.setEnabled(b);
	    btnCancel.setEnabled(b);
	    btnDetails.setEnabled(b);
	    btnHelp.setEnabled(b);
	    cmbServers.setEnabled(b);
	    cmbResource.setEnabled(b);
	    cmbPriority.setEnabled(b);
	}

	//-------------------------------------------------------------------------------------------
	// Final call
	//-------------------------------------------------------------------------------------------
	final public void close(boolean exit) {

		
	    // Hidden first, then detached, then disposed. With its listeners removed before dispose(),
	    // the window cannot trigger close() again.
	    setVisible(false);

	    removeListeners();

	    // Flush images

      SwingImageManager.flushIcon("/com/sun/im/desktop/brand/logo_sun.png");

	    // Releases the window's native resources. When exit is false the application keeps running
	    // after the window is gone.
	    dispose();

	    // true comes from Cancel, Escape and window closing. false comes only after a successful
	    // connect.
	    if (exit)
		iIM.exit(false);

	}


    //---------------------------------------------------------------------------------------
    //
    // GUI STUFF
    //
    //
    //---------------------------------------------------------------------------------------

    // -------------------------------------------------------------
    // 	PANELS
    // -------------------------------------------------------------
    private JPanel pnlImage = new JPanel();
    /**
     * These instance initializers run before the constructor body, so every control exists when
     * initComponents lays them out.
     */
    private JPanel pnlLogin = new JPanel();
    private JPanel pnlMoreDetails = new JPanel();
    private JPanel pnlLessDetails = new JPanel();
    private JPanel pnlOptions = new JPanel();
    private JPanel pnlRegister = new JPanel();
    private JPanel pnlOKCancelHelp = new JPanel();
    private JPanel pnlAutoLogin = new JPanel();

    // -------------------------------------------------------------
    //	BUTTONS
    // -------------------------------------------------------------
    private JFixedTextField txtUserName = new JFixedTextField();
    private JButton btnOK = new JButton();
    private JButton btnCancel = new JButton();
    private JButton btnDetails = new JButton();
    private JPanel pnlDetails = new JPanel();

    // -------------------------------------------------------------
    //	LABELS
    // -------------------------------------------------------------
    private JLabel lblUserName = new JLabel();
    private JLabel lblPassword = new JLabel();
    private JPasswordField txtPassword = new JPasswordField();

    private JLabel lblServer = new JLabel();
    private JLabel lblResource = new JLabel(); 
	private JLabel lblPriority = new JLabel(); 
	private JComboBox cmbPriority = new JComboBox();
    private JLabel lblLogin = new JLabel();
    private JLabel lblLoginLogo = new JLabel();

    // -------------------------------------------------------------
    //	COMBOS
    // -------------------------------------------------------------
    private JComboBox cmbResource = new JComboBox();

    // -------------------------------------------------------------
    // CHECKBOXES
    // -------------------------------------------------------------
    private JCheckBox chkAutoLogon = new JCheckBox();
    private JCheckBox chkRegister = new JCheckBox();
    private JButton btnHelp = new JButton();
    private JCheckBox chkSSL = new JCheckBox();

    // -------------------------------------------------------------
    //	OTHER
    // -------------------------------------------------------------
    private JComboBox cmbServers = new JComboBox();

    private JButton btnRegister = new JButton();
    
    private JPanel  regPanel = new JPanel();
    private TitledBorder titledBorder;
    private Border regBorder;

    //---------------------------------------------------------------------------------------
    //
    // ACTIONLISTENERS
    //
    //---------------------------------------------------------------------------------------
    final public void actionPerformed(ActionEvent event) {
	// The source identifies Register and Details. OK, Cancel and Help are matched by their action
	// command.
	Object object = event.getSource();
	String actionCommand = event.getActionCommand();

	// Action commands are compared by reference, so the sender must pass these same string
	// literals (literals are interned). An equal string built at runtime would not match.
	if (actionCommand == "ok") {
	    ok();
	} else if (actionCommand == "cancel") {
	    close(true);
	} else if (actionCommand == "help") {
		HelpManager.showHelp("logon");
	} else if (object == btnRegister) {
	    // Set SSL state as entered
	    Manager._use_ssl = this.getUseSSL();
	    // Manager._use_ssl is set from the checkbox first, so registration sees the user's current
	    // SSL choice.
	    newUser();
	} else if (object == btnDetails) {
	    moreDetails();
	}

    }
    /**
     * Static and loaded once for the class. Every label, mnemonic and message in the dialog is
     * looked up through it.
     */
    static SafeResourceBundle loginDialogBundle = new SafeResourceBundle("com.meltatra.im.client.swing.login.login");
    protected JRootPane createRootPane() {
        // JFrame calls createRootPane() during its own construction, before this class's fields
        // are set. The listener only calls close() when it fires, so it reads no fields at
        // creation.
        ActionListener actionListener = new ActionListener()  {
          public void actionPerformed(ActionEvent actionEvent)  {
        	  close(true);
          }
        };
        JRootPane rootPane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape works anywhere in the focused window and calls close(true), so it exits the
        // application like Cancel.
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        return rootPane;
      }

}
