/*
 * Shows the user's watchers in a single-selection list and lets the user either subscribe to the
 * selected watcher or deny that watcher access. The constructor builds the layout once, loading
 * the watcher vector from BuddyListManager, and hands that same vector to the list model. Every
 * button reports to actionPerformed. The ok, cancel and help commands are checked first, and the
 * add and deny buttons are told apart by event source. Both list actions remove the chosen entry
 * from the shared vector and then call model.changed() so the list redraws. They differ in when
 * the backend call is made.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.sun.im.service.PersonalStoreEntry;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * Dialog showing the users watching this user's presence
 * 
 *  
 */

public class WatcherStatusDialog extends JDialog implements ActionListener {
    /**
     * Resource bundle Manager
     */
    static SafeResourceBundle watchersBundle =
            new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");

    /**
     * Holds PersonalStoreEntry items supplied by the model. The add and deny handlers cast the
     * selected value to that type.
     */
    private JList statusList = new JList();

    /**
     * Loaded once in InitComponents and passed to the list model. Entries are removed only by
     * addToContactList and denyUsers, so the list does not pick up watchers that arrive after the
     * dialog is built.
     */
    private Vector watchers = null;

    private JButton btnAdd = new JButton();

    private JButton btnDeny = new JButton();

    /**
     * Wraps the watcher vector. It must be told through changed() after each removal, or the list
     * keeps showing the removed row.
     */
    private iIMListModel model;

    private iIMListRenderer renderer;

    /**
     * WatcherStatusDialog Constructor
     * 
     * @param frame
     *            the parent frame
     * @param title
     *            the dialog title
     * @param modal
     *            <code>true</code> if the window is modal <code>false</code>
     *            otherwise
     */
    public WatcherStatusDialog(final Frame frame, final String title,
            final boolean modal) {
        // The components must exist before pack() runs, because pack() sizes the dialog from their
        // preferred sizes.
        super(frame, title, modal);
        InitComponents(modal);
        pack();
    }

    /**
     * InitComponents
     *  
     */
    private void InitComponents(boolean modal) {
        // Sets the modal flag again, with the same value the constructor already passed to
        // JDialog.
        setModal(modal);
        final JPanel btnPanel = new JPanel();
        GridBagLayout gridBagLayout = new GridBagLayout();
        // One row, as many columns as buttons, with a 5 pixel gap. The two action buttons
        // therefore share the width equally.
        GridLayout gridLayout = new GridLayout(1, 0, 5, 0); // horizontal
        // gap = 5
        btnPanel.setLayout(gridLayout);
        // The labels and mnemonics come from the dialogs bundle under the given keys. The null
        // arguments leave the remaining button options unset.
        SwingUtils.setupButton(btnAdd, watchersBundle, "Add_To_Contact_List", "Add_To_Contact_List_M",
                null, null);
        SwingUtils.setupButton(btnDeny, watchersBundle, "Deny_User_Access", "Deny_User_Access_M",
                null, null);
        // Both buttons share actionPerformed with the standard buttons. They are told apart there
        // by event source, not by command.
        btnAdd.addActionListener(this);
        btnDeny.addActionListener(this);

        btnPanel.add(btnAdd);
        btnPanel.add(btnDeny);

        final DialogButtonsPanel pnlButtons = new DialogButtonsPanel(this);
        final JScrollPane statusScrollPane = new JScrollPane();
        final JLabel lblHeader = new JLabel();
        // The header text is wrapped in html tags so JLabel renders it as HTML, which lets long
        // bundle text wrap instead of being clipped.
        final String lblHeaderTxt = new StringBuffer("<html>").append(
                watchersBundle.getString("view_others_header")).append("</html>")
                .toString();
        lblHeader.setText(lblHeaderTxt);

        watchers = BuddyListManager.getWatchers();

        getContentPane().setLayout(gridBagLayout);

        // One constraints object is reused for all four rows, and each add changes only some
        // fields. weightx 1.0 and the 12 pixel side insets carry over to rows 0 to 2. Row 3 swaps
        // in a 17 pixel top and 12 pixel bottom inset.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 12, 0, 12);
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(lblHeader, gridBagConstraints);

        // Only the list row gets vertical weight, so on resize all extra height goes to the scroll
        // pane and fill BOTH stretches it.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        getContentPane().add(statusScrollPane, gridBagConstraints);

        gridBagConstraints.gridy = 2;
        // weighty is reset to 0 so the button rows keep their preferred height instead of sharing
        // the list's extra space.
        gridBagConstraints.weighty = 0.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(btnPanel, gridBagConstraints);

        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new Insets(17, 12, 12, 12);
        getContentPane().add(pnlButtons, gridBagConstraints);

        model = new iIMListModel(statusList, watchers);
        renderer = new iIMListRenderer(model);
        statusList.setModel(model);
        statusList.setCellRenderer(renderer);
        statusList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The list is placed in the viewport here. The scroll pane was added to the layout
        // earlier, while still empty.
        statusScrollPane.getViewport().setView(statusList);
        pnlButtons.setDefaultButton(4);
    }//end initComponents

    /*
     * 	 On - Button Pressed	
     */
    /**
     * Action Listener for this class
     * 
     * @param event
     *            the action event
     */
    public void actionPerformed(final ActionEvent event) {
        final Object object = event.getSource();
        final String actionCommand = event.getActionCommand();

        // The standard button commands are tested before the event source, so the add and deny
        // buttons are reached only when the command is none of ok, cancel or help.
        if (actionCommand == "ok") {
            // On OK
            OK();
        } else if (actionCommand == "cancel") {
            // On Cancel Click
            close();
        } else if (actionCommand == "help") {
            // On Help Click
            help();
        } else if (object == btnAdd) {
            addToContactList();
        } else if (object == btnDeny) {
            denyUsers();
        }
    }

    /*
     * 	 On - OK
     */

    /**
     * OK action
     */
    private void OK() {

        // The list actions take effect immediately, so OK has nothing left to apply and only
        // closes.
        close();
    }

    /*
     * 	 On - Cancel Button	
     */
    /**
     * Close the Dialog
     */
    private void close() {
        // Hiding first removes the window from the screen. dispose() then releases its native
        // resources.
        setVisible(false);
        dispose();
    }

    /*
     * 	 On - Help	 Button	
     */

    /**
     * Show Help Dialog
     */
    private void help() {
        HelpManager.showHelp("watchers");
    }

    /**
     * Add the user to the contact list in the backend
     *  
     */
    private void addToContactList() {
        // With nothing selected, a message asks the user to pick a watcher and nothing else
        // happens.
        if (statusList.isSelectionEmpty()) {
            JOptionPane.showMessageDialog(this, watchersBundle.getString("Please_select_a_watcher"));
            return;
        }

        final PersonalStoreEntry pse = (PersonalStoreEntry) statusList.getSelectedValue();
        if (pse == null) return;
        Manager.debug("uid = " + pse.getEntryId());
        try {
            // On a subscribe failure the entry stays in this list and the buddy list is not
            // updated.
            Manager._presenceSession.subscribe(pse.getEntryId());
        } catch (Exception e) {
            Manager.debug("subscribe error: " + e);
            return;
        }
        // This runs only after subscribe returned normally. The entry leaves the local list, the
        // model redraws, and the main buddy list is refreshed through update(false).
        watchers.remove(pse);
        model.changed();
        iIM.getBuddyList().update(false);
    }

    /**
     * Remove the user from the contact list in the backend
     *  
     */
    private void denyUsers() {
        if (statusList.isSelectionEmpty()) {
            JOptionPane.showMessageDialog(this, watchersBundle.getString("Please_select_a_watcher"));
            return;
        }

        // Unlike add, the entry is removed locally and the list redrawn before
        // BuddyListManager.removeWatcher is called. The row is therefore gone from the dialog even
        // if that call fails.
        final PersonalStoreEntry pse = (PersonalStoreEntry) statusList.getSelectedValue();
        watchers.remove(pse);
        model.changed();
        BuddyListManager.removeWatcher(pse.getEntryId());
    }

    /**
     * Escape listerner
     * 
     * @see javax.swing.JDialog
     */
    protected JRootPane createRootPane() {
        // JDialog's constructor calls createRootPane, so this Escape binding is in place from
        // construction. WHEN_IN_FOCUSED_WINDOW fires it no matter which child has focus, and it
        // closes the dialog the same way Cancel does.
        final ActionListener actionListener = new ActionListener() {
            public void actionPerformed(final ActionEvent actionEvent) {
                close();
            }
        };
        final JRootPane rootPane = new JRootPane();
        final KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }

}
