/*
 * Preferences page for archiving: a master checkbox plus a titled group holding chkEverything and
 * three finer option boxes. Each box is mapped to an iIMPropsUtil archive option code: 30, 2, 4
 * and 8. loadPreferences copies a user's Properties into the boxes, and savePreferences writes
 * them back; both throw when there is no MessengerAppContext. itemStateChanged keeps the enabled
 * states in step: the group follows the master box, and the finer boxes are disabled while
 * chkEverything is selected. The panel listens to its own boxes, so the setSelected calls in
 * loadPreferences also drive these rules.
 */
package com.meltatra.im.client.swing.archive;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerPreferencesPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class ArchiveBeanSettingsPanel extends MessengerPreferencesPanel
                implements ItemListener {

    public ArchiveBeanSettingsPanel() {
        // The context is read once here and then checked on every load and save.
        _appContext = MessengerAppContext.getAppContext();
        initComponents();
    }
    // UserInterface Methods
    //--------------------------------------------------------
    private void initComponents(){
        chkEnableArchive = new JCheckBox();
        pnlSettings = new JPanel();
        chkEverything = new JCheckBox();
        chkConferences = new JCheckBox();
        chkAlerts = new JCheckBox();
        chkPolls = new JCheckBox();

        //======== this ========
        setLayout(new GridBagLayout());

        //---- chkEnableArchive ----
        chkEnableArchive.setText(archivePanelBundle.getString("chkEnableArchive_text"));
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(2, 10, 2, 5);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(chkEnableArchive, gridBagConstraints);

        //======== pnlSettings ========
        pnlSettings.setLayout(new GridBagLayout());
        pnlSettings.setBorder(new TitledBorder(archivePanelBundle.getString("pnlSettings_Border_Title")));

        //---- chkEverything ----
        chkEverything.setText(archivePanelBundle.getString("chkEverything_text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(2, 5, 2, 5);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        pnlSettings.add(chkEverything, gridBagConstraints);

        //---- chkConferences ----
        chkConferences.setText(archivePanelBundle.getString("chkConferences_text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        // The left inset of 20, against 5 for chkEverything, indents the three finer boxes beneath
        // it.
        gridBagConstraints.insets = new Insets(2, 20, 2, 5);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        pnlSettings.add(chkConferences, gridBagConstraints);

        //---- chkAlerts ----
        chkAlerts.setText(archivePanelBundle.getString("chkAlerts_text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(2, 20, 2, 5);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        pnlSettings.add(chkAlerts, gridBagConstraints);

        //---- chkPolls ----
        chkPolls.setText(archivePanelBundle.getString("chkPolls_text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new Insets(2, 20, 2, 5);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        pnlSettings.add(chkPolls, gridBagConstraints);

        //======== this ========
        gridBagConstraints = new GridBagConstraints();
        // gridy 1 puts the titled group below chkEnableArchive in the panel's own grid.
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 5, 10, 5);
        gridBagConstraints.weightx = 1.0;
        add(pnlSettings, gridBagConstraints);

        // init the item listeners
        chkEnableArchive.addItemListener(this);
        chkEverything.addItemListener(this);

    }

    // MSP Methods
    //--------------------------------------------------------
    public String getTitle() {
        return archivePanelBundle.getString(
              "settingsPanel_title");
    }
    /**
     * Passes the current user's properties to the overload, which works on any Properties given.
     */
    public void loadPreferences() throws Exception {
        loadPreferences(CurrentUserManager.getCurrentUserProperties());
    }

    /**
     * Boxes are set in the order master, chkEverything, then the finer options. The listeners are
     * already attached, so each actual change fires itemStateChanged. Setting chkEverything after
     * the master lets a newly selected chkEverything disable the finer boxes that the master had
     * just enabled.
     */
    public void loadPreferences(Properties userProperties) throws Exception {
        if (_appContext == null) {
            throw new Exception("com.meltatra.im.client.swing.archive" +
                  "ArchiveBeanSettingsPanel.loadPreferences(): " +
                  "Application context is null");
        }

        // ---- chkEnableArchive ----
        chkEnableArchive.setSelected(
                   iIMPropsUtil.isArchiveEnabled(userProperties));
        // ---- chkEverything  ----
        chkEverything.setSelected(
                iIMPropsUtil.isArchiveOptionEnabled(
                userProperties,
                30));
        // ---- chkConferences ----
        chkConferences.setSelected(
                iIMPropsUtil.isArchiveOptionEnabled(
                userProperties,
                2));
        // ---- chkAlerts ----
        chkAlerts.setSelected(
                iIMPropsUtil.isArchiveOptionEnabled(
                userProperties,
                4));
        // ---- chkPolls ----
        chkPolls.setSelected(
                iIMPropsUtil.isArchiveOptionEnabled(
                userProperties,
                8));
        // ---- set enabled state ----
        chkEverything.setEnabled(chkEnableArchive.isSelected());
        // setSelected notifies listeners only when a box's state actually changes, so enabled
        // states are set again here. chkEverything was just enabled exactly when archiving is on,
        // so this branch runs only when archiving is off and then disables all three finer boxes.
        // When archiving is on, they keep whatever state the item events left.
        if (!chkEnableArchive.isSelected() ||
                !chkEverything.isEnabled()){
            chkAlerts.setEnabled(false);
            chkConferences.setEnabled(false);
            chkPolls.setEnabled(false);
        }
    }

    public void savePreferences() throws Exception {
        savePreferences(CurrentUserManager.getCurrentUserProperties());
    }

    /**
     * The master flag is written first and on its own, so option values stay stored even when
     * archiving is switched off.
     */
    public void savePreferences(Properties userProperties) throws Exception {
        if (_appContext == null) {
            throw new Exception("com.meltatra.im.client.swing.archive" +
                  "ArchiveBeanSettingsPanel.savePreferences(): " +
                  "Application context is null");
        }

        //---- chkEnableArchive ----
        iIMPropsUtil.setArchiveEnabled(
                userProperties,
                chkEnableArchive.isSelected());

        //---- chkEverything ----
        if (chkEverything.isSelected()) {
            // With chkEverything selected, only option 30 is written, as true. Options 2, 4 and 8
            // keep their stored values.
            iIMPropsUtil.setArchiveOptionEnabled(
                    userProperties,
                    30,
                    chkEverything.isSelected());
        } else {
            // Otherwise option 30 is cleared and each finer option is written from its box.
            // Example: chkEverything off, chkConferences on and the rest off give 30=false,
            // 2=true, 4=false, 8=false.
            iIMPropsUtil.setArchiveOptionEnabled(
                    userProperties,
                    30,
                    false);
            //---- chkConferences ----
            iIMPropsUtil.setArchiveOptionEnabled(
                    userProperties,
                    2,
                    chkConferences.isSelected());
            //---- chkAlerts ----
            iIMPropsUtil.setArchiveOptionEnabled(
                    userProperties,
                    4,
                    chkAlerts.isSelected());
            //---- chkPolls ----
            iIMPropsUtil.setArchiveOptionEnabled(
                    userProperties,
                    8,
                    chkPolls.isSelected());
        }
    }

    public void itemStateChanged(ItemEvent itemEvent) {
        Object o = itemEvent.getSource();
        // A change on the master box sets all four group boxes to its state, even the finer ones
        // while chkEverything is selected.
        if (o == chkEnableArchive) {
            boolean b = itemEvent.getStateChange() ==
                          ItemEvent.SELECTED;
            chkEverything.setEnabled(b);
            chkAlerts.setEnabled(b);
            chkConferences.setEnabled(b);
            chkPolls.setEnabled(b);
        } else if (o == chkEverything) {
            // Inverted for chkEverything: selecting it disables the three finer boxes, and
            // deselecting it enables them again.
            boolean b = itemEvent.getStateChange() !=
                          ItemEvent.SELECTED;
            chkAlerts.setEnabled(b);
            chkConferences.setEnabled(b);
            chkPolls.setEnabled(b);
        }
    }

	private JCheckBox chkEnableArchive;
	private JPanel pnlSettings;
	private JCheckBox chkEverything;
	private JCheckBox chkAlerts;
	private JCheckBox chkConferences;
	private JCheckBox chkPolls;



	// Member Variables
	//--------------------------------------------------------

	private MessengerAppContext _appContext = null;

        /**
         * Static, so the bundle is loaded once per class and is ready before the constructor's
         * initComponents reads labels from it.
         */
        private static SafeResourceBundle archivePanelBundle =
                new com.meltatra.im.client.util.SafeResourceBundle(
                    "com.meltatra.im.client.swing.archive.archive");
}
