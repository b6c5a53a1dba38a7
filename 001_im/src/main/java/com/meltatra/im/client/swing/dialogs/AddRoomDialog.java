/*
 * Lets the user search the server's rooms by a name pattern and subscribe to the selected ones.
 * The constructor builds the layout, runs a first search with "*" and shows the dialog; when
 * modal, it returns only after the dialog closes. Each search refills the rooms vector and then
 * calls model.changed to refresh the list. On OK each selected Conference is subscribed through
 * RoomManager, and then the room list panel and the chat room models are refreshed.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.communicator.RoomListPanel;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Searches the server's rooms and subscribes to the selected ones ("subscriberoom"). It shows
 * itself.
 */
public class AddRoomDialog extends AutoOrientationJDialog implements ActionListener {
    /**
     * Uses the InviteUsers bundle, so titles and button texts come from the same properties.
     */
    static SafeResourceBundle dialogsBundle = InviteUsers.dialogsBundle;
    private JTextField txtSearch = new JTextField("*", 20);
    private JButton btnSearch = new JButton();
    private JList lstRooms = new JList();
    private Vector rooms = new Vector();
    private iIMListModel model;

    public AddRoomDialog(JFrame parent, boolean modal) {
        super(parent, modal);
        setTitle(dialogsBundle.getString("AddRoomDialog_title"));
        SwingUtils.setupButton(btnSearch, dialogsBundle, "InviteUsers_search", "InviteUsers_search_M", null, null);
        btnSearch.addActionListener(this);
        txtSearch.addActionListener(this);
        // The model wraps the rooms vector itself, so search changes that vector and then signals
        // the model.
        model = new iIMListModel(lstRooms, rooms);
        lstRooms.setModel(model);
        lstRooms.setCellRenderer(new iIMListRenderer(model));
        JPanel pnlSearch = new JPanel(new BorderLayout(5, 0));
        pnlSearch.add(txtSearch, BorderLayout.CENTER);
        pnlSearch.add(btnSearch, BorderLayout.EAST);
        DialogButtonsPanel pnlButtons = new DialogButtonsPanel(this);
        JPanel content = new JPanel(new BorderLayout(5, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(pnlSearch, BorderLayout.NORTH);
        content.add(new JScrollPane(lstRooms), BorderLayout.CENTER);
        content.add(pnlButtons, BorderLayout.SOUTH);
        setContentPane(content);
        pnlButtons.setDefaultButton(4);
        setSize(360, 320);
        setLocationRelativeTo(parent);
        search();
        setVisible(true);
    }

    private void search() {
        // Clearing the selection first stops stale indices from pointing into the rebuilt list.
        lstRooms.clearSelection();
        rooms.removeAllElements();
        String filter = txtSearch.getText().trim();
        // A blank filter is replaced by "*", the text the field starts with.
        Conference[] c = RoomManager.searchRooms(filter.length() == 0 ? "*" : filter, 0);
        for (int i = 0; c != null && i < c.length; i++) {
            // Null entries in the result are skipped, so only Conference objects reach the list.
            if (c[i] != null)
                rooms.addElement(c[i]);
        }
        model.changed(rooms);
    }

    private void subscribe() {
        Object[] sel = lstRooms.getSelectedValues();
        for (int i = 0; i < sel.length; i++) {
            // Each room has its own try, so a failed subscribe shows its message and the remaining
            // rooms are still tried.
            try {
                RoomManager.subscribe((Conference)sel[i]);
            } catch (CollaborationException e) {
                Manager.Out("AddRoomDialog.subscribe: " + e);
                JOptionPane.showMessageDialog(this, e.getMessage());
            }
        }
        // The refresh runs once after all subscriptions; it is skipped when getRoomListPanel
        // returns null, and the chat room models still update.
        RoomListPanel panel = Communicator.getRoomListPanel();
        if (panel != null)
            panel.refresh();
        iIM.updateChatRoomModels();
    }

    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        String cmd = e.getActionCommand();
        if (o == btnSearch || o == txtSearch) {
            search();
        } else if (cmd == "ok") {
            subscribe();
            dispose();
        } else if (cmd == "cancel") {
            dispose();
        } else if (cmd == "help") {
            HelpManager.showHelp("subscriberoom");
        }
    }
}
