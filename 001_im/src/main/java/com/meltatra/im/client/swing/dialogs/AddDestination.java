/*
 * Collects a destination name and a default access level, then keeps them for the caller to read
 * back through the getters. The constructor builds the form from the shared resource bundle, picks
 * the title and name label by the type argument, and packs it. When the dialog is shown, it moves
 * to its parent's position and requests focus for the name field. An "ok" command with a non-empty
 * name records the name, the first listed server and a mapped access code, sets the ok flag and
 * closes; "cancel" closes with the flag still false.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.ServerGroupManager;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.JFixedTextField;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class AddDestination extends AutoOrientationJDialog implements
        ActionListener {
    /**
     * _server starts as the current user's server and is replaced only when OK accepts a name.
     */
    private String _destination = "", _server = CurrentUserManager.getCurrentUserServer();

    // Write access unless changed
    private int _access = 4;

    /**
     * _showUserList is assigned only here and no code in this class changes it, so
     * isShowUserListSelected reports true; _ok stays false until ok() accepts a name.
     */
    private boolean _showUserList = true, _ok = false;

    /**
     * 0 selects the first title and label set in initComponents; any other value selects the
     * second.
     */
    private int _type = 0;

    /**
     * Added to the combo box in this order, so each index matches the WRITE, READ and NONE
     * constants that getAccess switches on. The static bundle it reads is initialized when the
     * class loads, before any instance field.
     */
    private final String[] defaults = { addDestinationBundle.getString("WRITE"),
            addDestinationBundle.getString("READ"), addDestinationBundle.getString("NONE") };

    private static final int WRITE = 0, READ = 1, NONE = 2;

    DialogButtonsPanel pnlButtons;

    /**
     * The type must be stored before initComponents, which reads it to choose the title and label;
     * pack then sizes the dialog to the laid-out components.
     */
    public AddDestination(JFrame parent, int type) {
        super(parent);
        _type = type;
        initComponents();
        pack();
    }

    private void initComponents() {
        DialogButtonsPanel pnlButtons = new DialogButtonsPanel(this);

        String title = addDestinationBundle.getString("AddDestination_title");
        setTitle(title);
        getAccessibleContext().setAccessibleDescription(title);
        getContentPane().setLayout(new GridBagLayout());

        // Each tooltip call turns an empty bundle string into null, leaving the component with no
        // tooltip rather than an empty one.
        pnlLocation.setToolTipText((addDestinationBundle.getString("pnlLocation_toolTipText").length() != 0) ? addDestinationBundle
                .getString("pnlLocation_toolTipText")
                : null);

        lblDestinationName = SwingUtils.makeLabelItem(addDestinationBundle, null, null, txtDestinationName);

        txtDestinationName.setText(addDestinationBundle.getString("txtRoom_text"));
        txtDestinationName.setToolTipText((addDestinationBundle.getString("txtRoom_toolTipText").length() != 0) ? addDestinationBundle
                .getString("txtRoom_toolTipText")
                : null);
        lblDefaultAccess = SwingUtils.makeLabelItem(addDestinationBundle, "AddDestination_lblDefaultAccess_text",
                "AddDestination_lblDefaultAccess_text_M", cmbDefaultAccess);

        for (int i = 0; i < defaults.length; i++) {
            cmbDefaultAccess.addItem(defaults[i]);
        }
        // Default READ
        cmbDefaultAccess.setSelectedIndex(1);

        cmbDefaultAccess.setToolTipText((addDestinationBundle.getString("AddDestination_cmbDefaultAccess_toolTipText")
                .length() != 0) ? addDestinationBundle.getString("AddDestination_cmbDefaultAccess_toolTipText")
                : null);

        // Two-column grid: labels in column 0 and fields in column 1 stretching horizontally, with
        // one row for the name and one for the access.
        getContentPane()
                .add(
                        lblDestinationName,
                        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                new Insets(12, 12, 0, 0), 0, 0));
        getContentPane()
                .add(
                        txtDestinationName,
                        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                GridBagConstraints.HORIZONTAL, new Insets(12, 11, 0, 12), 0, 0));

        getContentPane()
                .add(
                        lblDefaultAccess,
                        new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                new Insets(5, 12, 0, 0), 0, 0));

        getContentPane()
                .add(
                        cmbDefaultAccess,
                        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                GridBagConstraints.HORIZONTAL, new Insets(5, 11, 0, 12), 0, 0));

        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the buttons panel spans the whole
        // third row.
        getContentPane()

                .add(
                        pnlButtons,
                        new GridBagConstraints(0, 2, 0, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                GridBagConstraints.HORIZONTAL, new Insets(17, 12, 12, 12), 0, 0));

        pnlButtons.setDefaultButton(4);

        String mnemonic;
        // This replaces the generic title set above. The mnemonic is the first character of the
        // bundle string and is skipped when that string is null or empty.
        if (_type == 0) {
            setTitle(addDestinationBundle.getString("AddDestination_title_1"));
            lblDestinationName.setText(addDestinationBundle.getString("lblType_text_1"));
            mnemonic = addDestinationBundle.getString("lblType_text_1_M");
        } else {
            setTitle(addDestinationBundle.getString("AddDestination_title_2"));
            lblDestinationName.setText(addDestinationBundle.getString("lblType_text_2"));
            mnemonic = addDestinationBundle.getString("lblType_text_2_M");
        }
        if (mnemonic != null && mnemonic.length() > 0) {
            lblDestinationName.setDisplayedMnemonic(mnemonic.charAt(0));
        }

    }

    /**
     * On showing, the dialog is placed at the parent's top-left corner and a focus request is made
     * for the name field before the superclass shows it.
     */
    public void setVisible(boolean b) {
        if (b) {
            setLocation(getParent().getLocation());
            txtDestinationName.requestFocus();
        }
        super.setVisible(b);
    }

    JPanel pnlLocation = new JPanel();

    JPanel pnlDestinationName = new JPanel();

    JPanel pnlDefaultAccess = new JPanel();

    JLabel lblDestinationName = new JLabel();

    JFixedTextField txtDestinationName = new JFixedTextField(15);

    JLabel lblDefaultAccess;

    JComboBox cmbDefaultAccess = new JComboBox();

    JCheckBox chkAllAccess = new JCheckBox();

    /**
     * Hides and disposes the dialog; the recorded fields stay readable through the getters
     * afterwards.
     */
    private final void close() {
        setVisible(false);
        dispose();
        iIM.GarbageCollect();
    }

    private final void ok() {
        // Only an exactly empty name is rejected, so a name of spaces passes. On rejection a
        // message box appears and the dialog stays open with _ok unchanged.
        if (!(txtDestinationName.getText().equals(""))) {
            _ok = true;

            // Get server from list
            _server = ServerGroupManager.getServerList()[0];

            _destination = txtDestinationName.getText();
            _access = getAccess(cmbDefaultAccess.getSelectedIndex());

            close();
        } else {
            String msg = addDestinationBundle.getString("You_must_enter_a_valid_Name");
            JOptionPane.showMessageDialog(this, msg);
        }
    }

    // Maps the combo box index to the access value
    private final int getAccess(int access) {
        // Index 1 (READ) gives 2, index 2 (NONE) gives 1, and index 0 (WRITE) or any other index,
        // such as -1 with no selection, falls through to 4. With the default selection, index 1,
        // the stored access is 2.
        switch (access) {
        case READ:
            return 2;
        case NONE:
            return 1;
        default:
            return 4;
        }
    }

    /**
     * "ok" validates and may close, "cancel" closes without setting the ok flag, and "help" opens
     * the help topic while leaving the dialog open.
     */
    public void actionPerformed(ActionEvent evt) {
        String cmd = evt.getActionCommand();
        if (cmd == "ok") {
            ok();
        } else if (cmd == "cancel") {
            close();
        } else if (cmd == "help") {
            HelpManager.showHelp("createroom");
        }
    }

    public String getServer() {
        return _server;
    }

    public String getDestinationName() {
        return _destination;
    }

    /**
     * False until a name is accepted, so a caller should check it before using the name, server
     * and access.
     */
    public boolean hasOkBeenPressed() {
        return _ok;
    }

    public boolean isShowUserListSelected() {
        return _showUserList;
    }

    public int getAccess() {
        return _access;
    }

    /**
     * Shared by all instances and read both by the defaults field initializer and by
     * initComponents.
     */
    static SafeResourceBundle addDestinationBundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");
}
