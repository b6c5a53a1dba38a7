/*
 * Collects new-account details (username, password with a retype check, the read-only server name
 * and any further listed fields) and hands them back as a map. initComponents builds the layout
 * through constructGUI, applies the modality and shows the dialog at its end, so construction
 * returns only after a modal dialog closes. OK runs validTextfields and, if it passes, getValues
 * fills returnfieldValuePairs before the dialog closes; the caller then calls getValues again for
 * the map. Cancel, Escape and closing the window set _cancelFlag, which makes getValues return
 * null.
 */
package com.meltatra.im.client.swing.login;

import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * New registration panel
 */
public class RegisterDialog extends JDialog implements ActionListener, KeyListener {

    private JPanel centerPanel = new JPanel();

    private GridBagLayout gridBagLayout1 = new GridBagLayout();

    /**
     * Maps each field name, with the case it has in the list, to the input component holding its
     * value; constructGUI fills it and getValues reads it.
     */
    private Map fieldValuePairs = new HashMap();

    private boolean _modal;

    JPanel pnlImage = new JPanel();

    private DialogButtonsPanel pnlButtons;

    private List fieldList = new ArrayList();

    /**
     * The same map is reused across getValues calls, so each call overwrites the same entries; it
     * is set to null when reading fails.
     */
    private Map returnfieldValuePairs = new HashMap();

    private int noOfFields;

    private JTextField txtField;

    private JLabel lblImageSplash = new JLabel(), lblImageLogo = new JLabel();

    private JLabel lblfields;

    private JPasswordField txtUserPassword, txtRetypePassword;

    private JTextField txtUserName;

    private JLabel lblusername, lblPassword, lblretypePass, lblAstric;

    private JLabel lblRequired = new JLabel(), lblRequiredField = new JLabel();

    private JTextField txtServer;

    private JLabel lblServer, lblPassAstric = new JLabel(), lblRePassAstric = new JLabel(), lblLast = new JLabel(),
            lblFirst = new JLabel();

    static SafeResourceBundle registerDialogBundle = new SafeResourceBundle(
            "com.meltatra.im.client.swing.login.login");

    private String _server;

    /**
     * Set by Cancel, Escape and window closing; once true, getValues returns null.
     */
    private boolean _cancelFlag = false;

    /**
     * Constructor for New registration dialog.
     * 
     * @param frame
     *            frame
     * @param modal
     *            modal
     * @param fields
     *            fields
     * @param server
     *            server
     */
    public RegisterDialog(Frame frame, boolean modal, List fields, String server) {
        // Only the owner is passed here; setModal in initComponents applies the modality before
        // the dialog is shown.
        super(frame);
        _modal = modal;
        _server = server;
        fieldList = fields;
        // Fixed here; initComponents places the required-fields note, the buttons and the logo at
        // rows noOfFields + 3, + 4 and + 5.
        noOfFields = fieldList.size();
        try {
            initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initComponents() throws Exception {
        if (!registerDialogBundle.getString("new_user_title").trim().equals(null)) // NOI18N
            setTitle(registerDialogBundle.getString("new_user_title")); // NOI18N
        pnlButtons = new DialogButtonsPanel(this);
        pnlImage.setLayout(new GridBagLayout());

        pnlImage.setRequestFocusEnabled(false);
        lblRequired.setText(registerDialogBundle.getString("new_user_astric")); // NOI18N
        getContentPane().setLayout(gridBagLayout1);
        centerPanel.setLayout(gridBagLayout1);
        lblRequiredField.setText(registerDialogBundle.getString("new_user_required_fields")); // NOI18N
        ImageIcon ico = SwingImageManager.getIcon("/com/sun/im/desktop/brand/logo_register.png", // NOI18N
                "/com/sun/im/desktop/default/brand/logo_register.png", this); // NOI18N

        lblImageSplash.setIcon(ico);
        lblRequired.setForeground(Color.RED);
        centerPanel.add(lblImageSplash, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
        getContentPane().add(centerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Runs before pack, so it centers the dialog using its size at that moment rather than the
        // packed size.
        centerWindow();
        constructGUI();
        // The asterisk note shares column 1 with the note text, as the field asterisks share their
        // text fields' cells.
        centerPanel.add(lblRequired, createAstricGBC(1, noOfFields + 3));
        centerPanel.add(lblRequiredField, createTxtGBC(1, noOfFields + 3));
        centerPanel.add(pnlButtons, new GridBagConstraints(0, noOfFields + 4, 2, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(17, 12, 12, 12), 0, 0));
        lblImageLogo.setIcon(SwingImageManager.getIcon("/com/sun/im/desktop/default/brand/logo_login_footer.png", // NOI18N
                this)); // NOI18N
        centerPanel.add(lblImageLogo, new GridBagConstraints(0, noOfFields + 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 12, 12, 0), 0, 0));
        pnlButtons.setDefaultButton(4);
        // Closing the window cancels, as the Cancel button does.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                _cancelFlag = true;
            }
        });
        // setModal has to come before setVisible for the show to block.
        setModal(_modal);
        pack();
        // invokeAndWait may not be called on the event dispatch thread. From another thread it
        // waits until setVisible returns, which for a modal dialog is after the dialog closes.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                setVisible(true);
            }
        });

    }

    /**
     * Constructs the fields
     */
    private void constructGUI() {

        txtUserPassword = new JPasswordField();
        txtUserName = new JTextField();
        txtRetypePassword = new JPasswordField();
        lblusername = new JLabel();
        lblPassword = new JLabel();
        txtServer = new JTextField(); // NOI18N
        lblServer = new JLabel();
        lblAstric = new JLabel();
        setAstricBackground();
        // The server field is for display only; it has no key in fieldValuePairs and getValues
        // never reads it.
        txtServer.setText(_server);
        txtServer.setEditable(false);
        // j starts at 1 because row 0 holds the splash image; username and password rows use j
        // directly, while other fields use j + 2.
        int j = 1, k = 0;
        lblretypePass = new JLabel();
        String fieldName;
        Iterator i = fieldList.iterator();
        while (i.hasNext()) {

            fieldName = (String) i.next();
            lblfields = new JLabel();
            txtField = new JTextField();
            if (fieldName.equalsIgnoreCase("username")) { // NOI18N
                fieldValuePairs.put(fieldName, txtUserName); // NOI18N

                lblusername = SwingUtils.makeLabelItem(registerDialogBundle, "new_user_" + fieldName, // NOI18N
                        "new_user_" + fieldName + "_M", txtUserName); // NOI18N
                centerPanel.add(lblusername, createGBC(0, j)); // NOI18N
                centerPanel.add(lblAstric, createAstricGBC(1, j)); // NOI18N
                centerPanel.add(txtUserName, createTxtGBC(1, j)); // NOI18N
            } else if (fieldName.equalsIgnoreCase("password")) { // NOI18N
                fieldValuePairs.put(fieldName, txtUserPassword); // NOI18N

                lblPassword = SwingUtils.makeLabelItem(registerDialogBundle, "new_user_" + fieldName, // NOI18N
                        "new_user_" + fieldName + "_M", txtUserPassword); // NOI18N
                centerPanel.add(lblPassword, createGBC(0, j)); // NOI18N
                centerPanel.add(lblPassAstric, createAstricGBC(1, j)); // NOI18N
                centerPanel.add(txtUserPassword, createTxtGBC(1, j)); // NOI18N

                lblretypePass = SwingUtils.makeLabelItem(registerDialogBundle, "new_user_repassword", // NOI18N
                        "new_user_repassword_M", txtRetypePassword); // NOI18N

                // The retype and server rows are fixed at 3 and 4, which fits lists beginning with
                // username and password. For username, password, first, last: username is on row
                // 1, password on 2, retype on 3, server on 4, first on 5 and last on 6, so the
                // required note lands on 4 + 3 = 7.
                centerPanel.add(lblretypePass, createGBC(0, 3)); // NOI18N
                centerPanel.add(lblRePassAstric, createAstricGBC(1, 3)); // NOI18N
                centerPanel.add(txtRetypePassword, createTxtGBC(1, 3)); // NOI18N

                lblServer = SwingUtils.makeLabelItem(registerDialogBundle, "RegisterDialog_server", "RegisterDialog_server_M", // NOI18N
                        txtServer); // NOI18N

                centerPanel.add(lblServer, createGBC(0, 4)); // NOI18N
                centerPanel.add(txtServer, createTxtGBC(1, 4)); // NOI18N
            } else {
                // Fields other than username and password get no asterisk, and validTextfields
                // does not check them, so they may stay empty.
                centerPanel.add(txtField, createTxtGBC(1, j + 2)); // NOI18N
                fieldValuePairs.put(fieldName, txtField);

                lblfields = SwingUtils.makeLabelItem(registerDialogBundle, "new_user_" + fieldName, "new_user_" + fieldName + // NOI18N
                        "_M", txtField); // NOI18N
            }

            // For username and password this adds the empty label created at the top of the loop,
            // since those branches do not replace lblfields.
            centerPanel.add(lblfields, createGBC(0, j + 2)); // NOI18N
            j++;

        }
        // The key listener methods are empty, so these registrations do not affect input.
        txtUserPassword.addKeyListener(this);
        txtUserName.addKeyListener(this);
    }

    /**
     * Sets the astric background
     */
    private void setAstricBackground() {
        lblAstric.setText(registerDialogBundle.getString("new_user_astric")); // NOI18N
        lblPassAstric.setText(registerDialogBundle.getString("new_user_astric")); // NOI18N
        lblRePassAstric.setText(registerDialogBundle.getString("new_user_astric")); // NOI18N
        lblFirst.setText(registerDialogBundle.getString("new_user_astric")); // NOI18N
        lblLast.setText(registerDialogBundle.getString("new_user_astric")); // NOI18N
        lblPassAstric.setForeground(Color.RED);
        lblRePassAstric.setForeground(Color.RED);
        lblAstric.setForeground(Color.RED);
    }

    /**
     * Key listener method.
     * @param e event.
     */
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Key listener method.
     * @param e event
     */
    public void keyPressed(KeyEvent e) {
    }

    /**
     * Key listener method.
     * @param e event
     */
    public void keyReleased(KeyEvent e) {
        
    }

    /**
     * Event handler
     * @param event event.
     */
    public void actionPerformed(ActionEvent event) {

        String actionCommand = event.getActionCommand();
        Object source = event.getSource();

        // Cancel sets the flag before closing so that a later getValues returns null; OK does not
        // set it.
        if (actionCommand == "ok") {
            OK();
        } else if (actionCommand == "cancel") {
            _cancelFlag = true;
            close();
        } else if (actionCommand == "help") {
            help();
        }
    }

    /**
     * Used by OK and Cancel; Escape and the window's close button do not pass through here.
     */
    private void close() {
        setVisible(false);
        SwingImageManager.flushIcon("/com/sun/im/desktop/brand/logo_sun.png");
        dispose();
    }

    private void OK() {

        try {

            // When validation fails, the dialog stays open with focus on the offending field for
            // another try.
            boolean valid = validTextfields();
            if (valid) {
                getValues();
                close();
            }
        } catch (Exception exp) {
        }

    }

    private void help() {
        HelpManager.showHelp("newuserregister");
    }

    /**
     * Method to get the values from the Dialog box
     * @return Map.
     */
    public Map getValues() {
        try {
            // Checked first, so a cancelled dialog returns null even though its fields still hold
            // text.
            if (_cancelFlag) {
                return null;
            }
            Iterator i = fieldList.iterator();
            while (i.hasNext()) {
                String fieldName = (String) i.next();
                JComponent component = (JComponent) fieldValuePairs.get(fieldName);
                if (fieldName.equalsIgnoreCase("password")) { // NOI18N
                    JPasswordField txtFields = (JPasswordField) fieldValuePairs.get(fieldName); // NOI18N
                    // Reads txtUserPassword directly and stores it under lowercase "password"
                    // whatever its case in the list. Passwords are not trimmed, while other values
                    // are.
                    String tetPassValues = String.valueOf(txtUserPassword.getPassword());
                    returnfieldValuePairs.put("password", tetPassValues); // NOI18N
                } else {
                    JTextField txtFields = (JTextField) fieldValuePairs.get(fieldName);
                    String textFieldValues = txtFields.getText().toString().trim();
                    returnfieldValuePairs.put(fieldName, textFieldValues);
                }
            }
        } catch (Exception e) {
            // Any exception while reading makes the result null rather than a partial map.
            returnfieldValuePairs = null;
        }
        return returnfieldValuePairs;
    }

    /**
     * Centers the window.
     */
    private void centerWindow() {

        // Each dimension is clamped to the screen so the computed origin is never negative; a 400
        // by 300 dialog on a 1280 by 800 screen goes to (440, 250).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = getSize();

        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }

        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    }

    private GridBagConstraints createGBC(int gridx, int gridy) {
        GridBagConstraints gbc = new GridBagConstraints(gridx, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 12, 0, 20), 0, 0);
        return gbc;
    }

    private GridBagConstraints createAstricGBC(int gridx, int gridy) {
        // Asterisks sit in the same cell as the text field; the -10 left inset extends their area
        // 10 pixels left of the cell's edge.
        GridBagConstraints gbc = new GridBagConstraints(gridx, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, -10, 0, 0), 0, 0);
        return gbc;
    }

    private GridBagConstraints createTxtGBC(int gridx, int gridy) {

        // weightx 1.0 with horizontal fill gives the input column all the extra width; the
        // 12-pixel right inset matches the label column's left margin.
        GridBagConstraints gbc = new GridBagConstraints(gridx, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 12), 0, 0);
        return gbc;
    }

    private boolean validTextfields() {
        // The checks run in order (username, password, retype, match) and stop at the first
        // failure, showing one warning and focusing that field.
        String msg = registerDialogBundle.getString("registeration_fields_empty"); // NOI18N
        String message = registerDialogBundle.getString("register_error"); // NOI18N
        boolean valid = true;

        try {
            // Only the username is trimmed, so "   " fails here while a password of spaces passes
            // the empty checks.
            if (txtUserName.getText().trim().compareTo("") == 0) { // NOI18N
                valid = false;
                JOptionPane.showMessageDialog(this, msg, message, JOptionPane.WARNING_MESSAGE);
                txtUserName.requestFocus();// NOI18N
                return valid;
            } else if (String.valueOf(txtUserPassword.getPassword()).compareTo("") == 0) { // NOI18N
                valid = false;
                JOptionPane.showMessageDialog(this, msg, message, JOptionPane.WARNING_MESSAGE);
                txtUserPassword.requestFocus();
                return valid;
            } else if (String.valueOf(txtRetypePassword.getPassword()).compareTo("") == 0) { // NOI18N
                valid = false;
                JOptionPane.showMessageDialog(this, msg);
                txtRetypePassword.requestFocus();
                return valid;
            } else if (!String.valueOf(txtUserPassword.getPassword()).equals(
                    String.valueOf(txtRetypePassword.getPassword()))) {
                valid = false;
                JOptionPane.showMessageDialog(this, registerDialogBundle.getString("new_user_password_missmatch"), message, // NOI18N
                        JOptionPane.WARNING_MESSAGE);

                txtRetypePassword.requestFocus();
                return valid;
            }

        } catch (Exception e) {
            // An exception here returns the valid value reached so far, which is true when no
            // check had failed.
            e.printStackTrace();
            return valid;
        }

        return valid;
    }
   
    public void setDefaultButton() {
    }
    
    /**
     * JDialog calls this during its own construction, before this class's fields are set, so it
     * must not use them when it runs. Escape cancels, as the Cancel button does, so a later
     * getValues returns null.
     */
    protected JRootPane createRootPane() {
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                _cancelFlag = true;
                setVisible(false);
                dispose();
            }
        };
        JRootPane rootPane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}
