/*
 * Lets the user build a list of principals. The left list starts with every buddy list element and
 * can be replaced by a store search; the right list starts as a copy of the given principals. Add
 * and Remove move selections between the two lists, and the uids vector is updated with them so
 * that a UID is added only once. OK and Cancel record a code in clicked and dispose.
 * getUserSelectionList then returns the edited selection after OK, or else the untouched original.
 * The constructor does not show the dialog.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PersonalStoreEntry;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Picks users (and groups when allowed) from the contacts or a server search. The selection
 * starts with the given principals; Cancel gives them back unchanged.
 */
public class InviteUsers extends AutoOrientationJDialog implements ActionListener {
    /**
     * Shared with other dialogs of this package, which read it as InviteUsers.dialogsBundle.
     */
    static SafeResourceBundle dialogsBundle = new SafeResourceBundle(
            "com.meltatra.im.client.swing.dialogs.dialogs");
    /**
     * The caller's vector is never changed here; it is returned after Cancel or when the window is
     * closed without a button.
     */
    private Vector original;
    private Vector selected;
    /**
     * Used only to reject duplicates on Add. It is copied from the argument, not built from the
     * principals, so the check knows only the UIDs passed in and those added since.
     */
    private Vector uids;
    private Vector found = new Vector();
    private boolean allowGroups;
    /**
     * 0 until a button is pressed, 1 after OK, 2 after Cancel.
     */
    private int clicked = 0;
    private JTextField txtSearch = new JTextField(20);
    private JButton btnSearch = new JButton();
    private JButton btnAdd = new JButton();
    private JButton btnRemove = new JButton();
    private JList lstFound = new JList();
    private JList lstSelected = new JList();
    private iIMListModel foundModel;
    private iIMListModel selectedModel;

    public InviteUsers(JFrame parent, Vector principals, Vector uids, boolean allowGroups) {
        super(parent);
        this.original = (principals != null) ? principals : new Vector();
        // A copy, so Add and Remove never touch the caller's vector.
        this.selected = new Vector(original);
        this.uids = (uids != null) ? new Vector(uids) : new Vector();
        this.allowGroups = allowGroups;
        CollaborationPrincipal[] contacts = BuddyListManager.getAllElements();
        for (int i = 0; contacts != null && i < contacts.length; i++)
            found.addElement(contacts[i]);
        initComponents();
    }

    private void initComponents() {
        SwingUtils.setupButton(btnSearch, dialogsBundle, "InviteUsers_search", "InviteUsers_search_M", null, null);
        SwingUtils.setupButton(btnAdd, dialogsBundle, "InviteUsers_add", "InviteUsers_add_M", null, null);
        SwingUtils.setupButton(btnRemove, dialogsBundle, "InviteUsers_remove", "InviteUsers_remove_M", null, null);
        btnSearch.addActionListener(this);
        btnAdd.addActionListener(this);
        btnRemove.addActionListener(this);
        txtSearch.addActionListener(this);
        foundModel = new iIMListModel(lstFound, found);
        selectedModel = new iIMListModel(lstSelected, selected);
        lstFound.setModel(foundModel);
        lstSelected.setModel(selectedModel);
        lstFound.setCellRenderer(new iIMListRenderer(foundModel));
        lstSelected.setCellRenderer(new iIMListRenderer(selectedModel));

        JPanel pnlSearch = new JPanel(new BorderLayout(5, 0));
        pnlSearch.add(txtSearch, BorderLayout.CENTER);
        pnlSearch.add(btnSearch, BorderLayout.EAST);
        JPanel pnlMove = new JPanel(new GridLayout(2, 1, 0, 5));
        pnlMove.add(btnAdd);
        pnlMove.add(btnRemove);
        JPanel pnlLists = new JPanel(new GridLayout(1, 2, 5, 0));
        pnlLists.add(new JScrollPane(lstFound));
        pnlLists.add(new JScrollPane(lstSelected));
        JPanel pnlCenter = new JPanel(new BorderLayout(5, 5));
        pnlCenter.add(pnlLists, BorderLayout.CENTER);
        JPanel pnlEast = new JPanel(new BorderLayout());
        pnlEast.add(pnlMove, BorderLayout.NORTH);
        pnlCenter.add(pnlEast, BorderLayout.EAST);

        DialogButtonsPanel pnlButtons = new DialogButtonsPanel(this);
        JPanel content = new JPanel(new BorderLayout(5, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(pnlSearch, BorderLayout.NORTH);
        content.add(pnlCenter, BorderLayout.CENTER);
        content.add(pnlButtons, BorderLayout.SOUTH);
        setContentPane(content);
        pnlButtons.setDefaultButton(4);
        setSize(520, 360);
    }

    /**
     * Searches users, and groups when allowed, whose names match the text.
     */
    private void search() {
        String filter = txtSearch.getText().trim();
        // A blank filter returns without clearing, so the current results stay.
        if (filter.length() == 0)
            return;
        lstFound.clearSelection();
        found.removeAllElements();
        // Each type is searched in turn, groups only when allowGroups is set; a failing type is
        // logged and the other still runs.
        String[] types = allowGroups ? new String[] { "contact", "group" } : new String[] { "contact" };
        for (int t = 0; t < types.length; t++) {
            try {
                PersonalStoreEntry[] res = Manager._personalStoreSession.search(0, filter, types[t]);
                for (int i = 0; res != null && i < res.length; i++) {
                    // An entry that is not itself a principal is looked up by entry id in
                    // UserCache; a null result is dropped.
                    CollaborationPrincipal p = (res[i] instanceof CollaborationPrincipal)
                            ? (CollaborationPrincipal)res[i] : UserCache.getPrincipal(res[i].getEntryId());
                    // contains keeps a principal that both searches find from being listed twice.
                    if (p != null && !found.contains(p))
                        found.addElement(p);
                }
            } catch (Exception e) {
                Manager.Out("InviteUsers.search: " + e);
            }
        }
        foundModel.changed(found);
    }

    public Object[] getUserSelectionList() {
        // A window closed without a button leaves clicked at 0, which also returns the original.
        Vector v = (clicked == 1) ? selected : original;
        return v.toArray(new CollaborationPrincipal[v.size()]);
    }

    public int getClickedButton() {
        return clicked;
    }

    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        String cmd = e.getActionCommand();
        if (o == btnSearch || o == txtSearch) {
            search();
        } else if (o == btnAdd) {
            Object[] sel = lstFound.getSelectedValues();
            for (int i = 0; i < sel.length; i++) {
                String uid = ((CollaborationPrincipal)sel[i]).getUID();
                // With uids holding "a", adding the selections a and b appends only b to both
                // vectors.
                if (!uids.contains(uid)) {
                    uids.addElement(uid);
                    selected.addElement(sel[i]);
                }
            }
            selectedModel.changed(selected);
        } else if (o == btnRemove) {
            Object[] sel = lstSelected.getSelectedValues();
            for (int i = 0; i < sel.length; i++) {
                selected.removeElement(sel[i]);
                // The object and its UID are removed together, so a removed user can be added
                // again.
                uids.removeElement(((CollaborationPrincipal)sel[i]).getUID());
            }
            // The removed rows no longer exist, so their selection is cleared.
            lstSelected.clearSelection();
            selectedModel.changed(selected);
        } else if (cmd == "ok") {
            clicked = 1;
            dispose();
        } else if (cmd == "cancel") {
            clicked = 2;
            dispose();
        } else if (cmd == "help") {
            HelpManager.showHelp("usersearch");
        }
    }
}
