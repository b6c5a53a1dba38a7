/*
 * Lets the user choose topics to subscribe to from two side-by-side lists: the left list holds
 * topics not yet subscribed and the right list holds subscribed topic IDs, with remove and add
 * buttons between them. The subscriptions vector is the master record. refresh rebuilds topicList
 * as TopicManager's IDs minus the subscribed ones and passes both vectors to their list models.
 * The constructor loads the current subscriptions and builds the UI, then queues a server fetch on
 * a background worker; a later refresh on the event thread shows the result. Button presses and
 * double-clicks both go through addSubscription or removeSubscription, which update TopicManager,
 * notify subscription listeners and refresh.
 */
package com.meltatra.im.client.swing.topic;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.TopicManager;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.sun.im.service.CollaborationException;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class TopicSubscriptionPanel
        extends JPanel
        implements ActionListener {
    /**
     * Row i of lstSubscribed is taken to be subscriptions.elementAt(i) by removeSubscription, so
     * this vector's order must match the list model's rows.
     */
    private Vector subscriptions = new Vector(10);
    private iIMListModel subscriptionModel;
    /**
     * Rebuilt by every refresh call; addSubscription maps the selected lstTopics row to an element
     * by index, so it must stay aligned with topicModel.
     */
    private Vector topicList;
    private SymMouse aSymMouse = new SymMouse();
    private iIMListModel topicModel;
    /**
     * Copy of the subscriptions as loaded at construction, taken before any add or remove.
     */
    Vector old_list = new Vector();

    public TopicSubscriptionPanel() {
        // An empty bundle string is turned into null, which leaves the component with no tooltip
        // instead of an empty one; every tooltip below follows the same pattern.
        setToolTipText(
                topicSubscriptionPanelBundle.getString("TopicSubscriptionPanel_toolTipText").length() != 0 ?
                        topicSubscriptionPanelBundle.getString("TopicSubscriptionPanel_toolTipText") : null);
        setLayout(new GridBagLayout());
        setSize(384, 344);
        pnlTopics.setToolTipText(
                topicSubscriptionPanelBundle.getString("pnlTopics_toolTipText").length() != 0 ?
                        topicSubscriptionPanelBundle.getString("pnlTopics_toolTipText") : null);
        pnlTopics.setLayout(new GridBagLayout());
        // Three columns: the topics panel at x 0, the buttons at x 1 and the subscribed panel at x
        // 2. Anchor 10 is CENTER and fill 1 is BOTH. Only columns 0 and 2 have weight 1.0, so they
        // split any extra width and the button column keeps its preferred size.
        add(pnlTopics, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, 10, 1, new Insets(5, 5, 5, 0), 0, 0));
        lblTopics.setLabelFor(lstTopics);
        // The mnemonic key must map to a non-empty string, because charAt(0) throws on an empty
        // one.
        lblTopics.setDisplayedMnemonic(topicSubscriptionPanelBundle.getString("lblTopics_text_M").charAt(0));
        lblTopics.setText(topicSubscriptionPanelBundle.getString("lblTopics_text"));
        lblTopics.setToolTipText(
                topicSubscriptionPanelBundle.getString("lblTopics_toolTipText").length() != 0 ?
                        topicSubscriptionPanelBundle.getString("lblTopics_toolTipText") : null);
        lblTopics.setLabelFor(lstTopics);
        // Anchor 18 is NORTHWEST, so the label sits at the top left above its scroll pane in row
        // 1.
        pnlTopics.add(lblTopics, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 18, 1, new Insets(2, 2, 2, 2), 0, 0));


        scrTopics.setOpaque(true);
        scrTopics.setToolTipText(
                topicSubscriptionPanelBundle.getString("scrTopics_toolTipText").length() != 0 ?
                        topicSubscriptionPanelBundle.getString("scrTopics_toolTipText") : null);
        pnlTopics.add(scrTopics, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, 18, 1, new Insets(2, 0, 0, 0), 0, 0));


        lstTopics.setToolTipText(
                topicSubscriptionPanelBundle.getString("lstTopics_toolTipText").length() != 0 ?
                        topicSubscriptionPanelBundle.getString("lstTopics_toolTipText") : null);
        scrTopics.setViewportView(lstTopics);
        lstTopics.setBounds(0, 0, 118, 310);
        pnlButtons.setToolTipText(
                topicSubscriptionPanelBundle.getString("pnlButtons_toolTipText").length() != 0 ?
                        topicSubscriptionPanelBundle.getString("pnlButtons_toolTipText") : null);
        pnlButtons.setLayout(new GridBagLayout());
        add(pnlButtons, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 2, 0, 2), 0, 0));


        SwingUtils.setupButton(btnRemoveTopic, topicSubscriptionPanelBundle, "btnRemoveTopic_text",
                "btnRemoveTopic_text_M", "btnRemoveTopic_actionCommand", "btnRemoveTopic_toolTipText");


        // Fill 2 is HORIZONTAL, so both buttons stretch to the width of the wider one. The
        // 10-pixel top inset on the add button separates the two buttons.
        pnlButtons.add(btnRemoveTopic, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0,
                                                              0));
        SwingUtils.setupButton(btnAddTopic, topicSubscriptionPanelBundle, "btnAddTopic_text", "btnAddTopic_text_M",
                "btnAddTopic_actionCommand", "btnAddTopic_toolTipText");


        pnlButtons.add(btnAddTopic, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(10, 0, 0, 0), 0,
                                                           0));

        pnlSubscribe.setToolTipText(
                topicSubscriptionPanelBundle.getString("pnlSubscribe_toolTipText").length() != 0 ?
                        topicSubscriptionPanelBundle.getString("pnlSubscribe_toolTipText") : null);
        pnlSubscribe.setLayout(new GridBagLayout());
        add(pnlSubscribe, new GridBagConstraints(2, 0, 1, 1, 1.0D, 1.0D, 10, 1, new Insets(5, 0, 5, 5), 0, 0));


        lblSubscribe.setText(topicSubscriptionPanelBundle.getString("lblSub_text"));
        lblSubscribe.setLabelFor(lstSubscribed);
        lblSubscribe.setDisplayedMnemonic(topicSubscriptionPanelBundle.getString("lblSub_text_M").charAt(0));
        lblSubscribe.setToolTipText(
                topicSubscriptionPanelBundle.getString("lblSub_toolTipText").length() != 0 ?
                        topicSubscriptionPanelBundle.getString("lblSub_toolTipText") : null);
        lblSubscribe.setLabelFor(lstSubscribed);
        pnlSubscribe.add(lblSubscribe, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 18, 1, new Insets(2, 2, 2, 2), 0,
                                                              0));


        scrSubscribe.setOpaque(true);
        scrSubscribe.setToolTipText(
                topicSubscriptionPanelBundle.getString("scrSub_toolTipText").length() != 0 ?
                        topicSubscriptionPanelBundle.getString("scrSub_toolTipText") : null);
        pnlSubscribe.add(scrSubscribe, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, 18, 1, new Insets(2, 0, 0, 0), 0,
                                                              0));


        lstSubscribed.setToolTipText(
                topicSubscriptionPanelBundle.getString("lstSubscribed_toolTipText").length() != 0 ?
                        topicSubscriptionPanelBundle.getString("lstSubscribed_toolTipText") : null);
        scrSubscribe.setViewportView(lstSubscribed);
        lstSubscribed.setBounds(0, 0, 148, 310);
        // Subscriptions must be loaded before refresh, because refresh filters the topic list
        // against them.
        subscriptions = Manager.getVectorFromArray(TopicManager.getSubscribedTopicIDs());
        old_list = (Vector) subscriptions.clone();
        // Called before either model exists, which is why refresh checks the models for null. It
        // also assigns topicList, which would otherwise still be null when topicModel is built on
        // the next lines.
        refresh();
        subscriptionModel = new iIMListModel(lstSubscribed, subscriptions);
        topicModel = new iIMListModel(lstTopics, topicList);
        lstSubscribed.setModel(subscriptionModel);
        lstTopics.setModel(topicModel);
        lstTopics.addMouseListener(aSymMouse);
        lstSubscribed.addMouseListener(aSymMouse);
        btnRemoveTopic.addActionListener(this);
        btnAddTopic.addActionListener(this);
        Insets ins = new Insets(0, 0, 0, 0);
        btnRemoveTopic.setMargin(ins);
        btnAddTopic.setMargin(ins);
        // Mode 0 is SINGLE_SELECTION, so getSelectedIndex in the add and remove methods names the
        // only selected row.
        lstSubscribed.getSelectionModel().setSelectionMode(0);
        lstTopics.getSelectionModel().setSelectionMode(0);

        // The server fetch runs on Manager.worker rather than the event thread.
        // RefreshTopicsThread then schedules refresh so the fetched topics appear.
        Manager.worker.addRunnable(new RefreshTopicsThread());
    }

    /**
     * Clears both selections first, because rebuilding the lists changes which element each row
     * index refers to. Example: getTopicIds returns [a, b, c] and subscriptions is [b], so
     * topicList becomes [a, c]. The subscribed list itself is never filtered here.
     */
    public final void refresh() {
        lstSubscribed.getSelectionModel().clearSelection();
        lstTopics.getSelectionModel().clearSelection();
        String[] tmp = TopicManager.getTopicIds();
        topicList = Manager.getVectorFromArray(tmp);


        // Only topics not yet subscribed are offered in the topic list
        for (int i = 0; i < tmp.length; i++) {
            String id = tmp[i];
            if (subscriptions.contains(id)) {
                topicList.removeElement(id);
            }
        }
        if (topicModel != null) {
            topicModel.changed(topicList);
        }
        if (subscriptionModel != null) {
            subscriptionModel.changed(subscriptions);
        }
    }

    /**
     * Runs on the background worker. refresh is sent back through invokeLater because the list
     * models must be changed only on the Swing event thread.
     */
    class RefreshTopicsThread
            implements Runnable {
        RefreshTopicsThread() {
        }

        public void run() {
            TopicManager.getTopicsFromServer(CurrentUserManager.getCurrentUserServer());
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    TopicSubscriptionPanel.this.refresh();
                }
            });
        }
    }

    /**
     * Does nothing when no topic is selected or the topic is already subscribed. On success it
     * fires listeners with code 0; the same code passes 1 from removeSubscription. The final
     * refresh moves the new topic out of the left list.
     */
    private final void addSubscription() {
        if (lstTopics.isSelectionEmpty()) {
            return;
        }
        int i = lstTopics.getSelectedIndex();
        if (i < 0) {
            return;
        }
        String topicName = (String) topicList.elementAt(i);


        if (!subscriptions.contains(topicName)) {
            // Added before the TopicManager call, so the catch block below has to take it out
            // again if subscribing fails.
            subscriptions.addElement(topicName);

            TopicManager.getTopic(topicName);
            try {
                TopicManager.addSubscribedTopic(topicName);
                subscriptionModel.changed();

                iIM.fireSubscriptionListeners(topicName, 0, null);
            } catch (CollaborationException e) {
                System.out.println("Failed to subscribe to topic: " + topicName + " - " + e.getMessage());

                e.printStackTrace();


                // Rolls back the earlier addElement and clears the cached topic under this name,
                // so the panel shows only subscriptions that succeeded.
                subscriptions.remove(topicName);
                TopicManager.clearCachedTopic(topicName);
                JOptionPane.showMessageDialog(this,
                        topicSubscriptionPanelBundle
                                .getString("This_topic_has_been_removed"));
            }
            refresh();
        }
    }

    /**
     * Listeners are fired before the topic leaves the vector and TopicManager. refresh then puts
     * the topic back in the left list if getTopicIds still reports it.
     */
    private final void removeSubscription() {
        if (lstSubscribed.isSelectionEmpty()) {
            return;
        }
        int i = lstSubscribed.getSelectedIndex();
        if (i < 0) {
            return;
        }
        String topicID = (String) subscriptions.elementAt(i);
        iIM.fireSubscriptionListeners(topicID, 1, null);
        subscriptions.removeElementAt(i);
        TopicManager.removeSubscribedTopic(topicID);
        refresh();
    }

    /**
     * Detaches the listeners this panel added; nothing in the shown code reattaches them, so
     * editing stops working once this is called.
     */
    public final void close() {
        btnRemoveTopic.removeActionListener(this);
        btnAddTopic.removeActionListener(this);
        lstTopics.removeMouseListener(aSymMouse);
        lstSubscribed.removeMouseListener(aSymMouse);
    }

    /**
     * Copies the vector into a new array, so callers can change the array without affecting the
     * panel. With no subscriptions it returns a zero-length array.
     */
    public String[] getSubscriptions() {
        String[] ret = new String[subscriptions.size()];
        subscriptions.copyInto(ret);
        return ret;
    }

    JPanel pnlTopics = new JPanel();
    JLabel lblTopics = new JLabel();
    JScrollPane scrTopics = new JScrollPane();
    JList lstTopics = new JList();
    JPanel pnlButtons = new JPanel();
    JButton btnRemoveTopic = new JButton();
    JButton btnAddTopic = new JButton();
    JPanel pnlSubscribe = new JPanel();
    JLabel lblSubscribe = new JLabel();
    JScrollPane scrSubscribe = new JScrollPane();
    JList lstSubscribed = new JList();

    public void actionPerformed(ActionEvent event) {
        // Cursor type 3 is WAIT_CURSOR and 0 is DEFAULT_CURSOR; they bracket the synchronous add
        // or remove, which runs on the event thread.
        setCursor(new Cursor(3));
        if (event.getSource() == btnRemoveTopic) {
            removeSubscription();
        } else if (event.getSource() == btnAddTopic) {
            addSubscription();
        }
        setCursor(new Cursor(0));
    }

    /**
     * Double-clicks act like the buttons. Any event whose click count is above one triggers the
     * action for the list it came from.
     */
    class SymMouse
            extends MouseAdapter {
        SymMouse() {
        }

        // Double-click moves an entry between the two lists
        public void mouseClicked(MouseEvent event) {
            if (event.getSource() == lstSubscribed) {
                if (event.getClickCount() > 1) {
                    removeSubscription();
                }
            } else if ((event.getSource() == lstTopics) &&
                       (event.getClickCount() > 1)) {
                addSubscription();
            }
        }
    }

    /**
     * Static, so all panels share one bundle for their labels, mnemonics, tooltips and the failure
     * message.
     */
    static SafeResourceBundle topicSubscriptionPanelBundle = new SafeResourceBundle(
            "com.meltatra.im.client.swing.topic.topic");
}
