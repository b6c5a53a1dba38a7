/*
 * Builds the general client settings panel: start-up, desktop and miscellaneous check boxes laid
 * out in one grid, where the desktop section appears only on Windows and presence access decides
 * whether the user-status box is shown. initProperties fills the boxes from a Properties object
 * and the static Manager flags. putProperties writes them back, updates Manager._auto_logon and
 * saves Manager's own properties when auto logon is off. While the user edits, an inner item
 * listener refuses to let the topic and buddy boxes both be cleared, and the panel's own change
 * listener enables the hide-when-minimized box only while the tray icon box is checked.
 */
package com.meltatra.im.client.swing.config;

import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.util.PlatformUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CommunicatorSettingsPanel extends JPanel implements ChangeListener {
	static SafeResourceBundle communicatorSettingsPanelBundle = new SafeResourceBundle(
			"com.meltatra.im.client.swing.config.config");

	/**
	 * One listener shared by the topic and buddy boxes; it picks the handler by event source.
	 */
	CommunicatorSettingsPanel.SymItem symItem = null;

	/**
	 * Shown when a change would leave both the topic and buddy boxes unchecked; loaded in
	 * initComponents.
	 */
	String alert_msg = null;

	JCheckBox chkAutoLogon;

	JCheckBox chkShowBuddy;

	JCheckBox chkHideWhenMinimized;

	JCheckBox chkShowTrayIcon;

	JCheckBox chkOfflineStatus;

	JCheckBox chkShowUserStatusChange;

	JComboBox cmbIdle;

	JComboBox cmbFontSize;

	JComboBox cmbFontColor;

	JCheckBox chkShowTopic;

	JCheckBox chkTabChat;

	public CommunicatorSettingsPanel() {
		// Must exist before initComponents runs, because the last steps there register it on two
		// boxes.
		symItem = new CommunicatorSettingsPanel.SymItem();
		alert_msg = null;
		initComponents();
	}

	private void initComponents() {
		alert_msg = communicatorSettingsPanelBundle
				.getString("communicator_alert_msg");
		JPanel centerPanel = new JPanel();
		JLabel lblStartUPSettings = new JLabel();
		JLabel lblDesktopSettings = new JLabel();
		JLabel lblMisellaneousSettings = new JLabel();
		// These three start as plain boxes. Off Windows the tray and hide boxes are never replaced
		// or added to the panel, yet initProperties and putProperties still read and write them,
		// so these objects must exist.
		chkHideWhenMinimized = new JCheckBox();
		chkShowTrayIcon = new JCheckBox();
		chkShowUserStatusChange = new JCheckBox();
		setLayout(new GridBagLayout());
		lblStartUPSettings.setText(communicatorSettingsPanelBundle
				.getString("communicatorSettingsBorder_title"));
		lblDesktopSettings.setText(communicatorSettingsPanelBundle
				.getString("communicatorDesktopSettings_title"));
		lblMisellaneousSettings.setText(communicatorSettingsPanelBundle
				.getString("communicatorMiscellaneousSettings_title"));
		centerPanel
				.setToolTipText(((communicatorSettingsPanelBundle.getString(
						"pnlBorderCommunicator_toolTipText").length() != 0) ? communicatorSettingsPanelBundle
						.getString("pnlBorderCommunicator_toolTipText")
						: null));
		centerPanel.setLayout(new GridBagLayout());
		GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
		gridBagConstraints21.weightx = 1.0D;
		gridBagConstraints21.weighty = 1.0D;
		gridBagConstraints21.anchor = 18;
		gridBagConstraints21.fill = 2;
		// As in the other panels, anchor 18 is NORTHWEST and fill 2 is HORIZONTAL; the inner panel
		// fills the width from the top left.
		add(centerPanel, gridBagConstraints21);
		chkAutoLogon = SwingUtils.checkBoxItem(communicatorSettingsPanelBundle,
				null, "chkAutoLogon_text", "chkAutoLogon_text_M",
				"chkAutoLogon_toolTipText");
		gridBagConstraints21.weighty = 0.0D;
		// Section labels use a left inset of 12 and their check boxes 24; the first label takes
		// row 0 from the default gridy.
		gridBagConstraints21.insets = new Insets(12, 12, 0, 0);
		centerPanel.add(lblStartUPSettings, gridBagConstraints21);
		gridBagConstraints21.gridy = 1;
		gridBagConstraints21.insets = new Insets(0, 24, 0, 0);
		centerPanel.add(chkAutoLogon, gridBagConstraints21);
		chkShowBuddy = SwingUtils.checkBoxItem(communicatorSettingsPanelBundle,
				null, "chkShowBuddy_text", "chkShowBuddy_text_M",
				"chkShowBuddy_toolTipText");
		gridBagConstraints21.gridy = 2;
		centerPanel.add(chkShowBuddy, gridBagConstraints21);
		chkShowTopic = SwingUtils.checkBoxItem(communicatorSettingsPanelBundle,
				null, "chkShowTopic_text", "chkShowTopic_text_M",
				"chkShowTopic_toolTipText");
		gridBagConstraints21.gridy = 3;
		centerPanel.add(chkShowTopic, gridBagConstraints21);
		// On Windows the desktop section takes rows 4 to 6 and the miscellaneous section rows 7 to
		// 9; elsewhere the miscellaneous section starts at row 4.
		if (PlatformUtil.isWin()) {
			gridBagConstraints21.gridy = 4;
			gridBagConstraints21.insets = new Insets(5, 12, 0, 0);
			centerPanel.add(lblDesktopSettings, gridBagConstraints21);
			chkShowTrayIcon = SwingUtils.checkBoxItem(
					communicatorSettingsPanelBundle, null,
					"chkShowTrayIcon_text", "chkShowTrayIcon_text_M",
					"chkShowTrayIcon_toolTipText");
			gridBagConstraints21.gridy = 5;
			gridBagConstraints21.insets = new Insets(0, 24, 0, 0);
			centerPanel.add(chkShowTrayIcon, gridBagConstraints21);
			// The panel listens itself, so stateChanged can follow the tray box.
			chkShowTrayIcon.addChangeListener(this);
			chkHideWhenMinimized = SwingUtils.checkBoxItem(
					communicatorSettingsPanelBundle, null,
					"chkHideWhenMinimized_text", "chkHideWhenMinimized_text_M",
					"chkHideWhenMinimized_toolTipText");
			gridBagConstraints21.gridy = 6;
			// The inset of 40 nests the hide box under the tray box it depends on.
			gridBagConstraints21.insets = new Insets(0, 40, 0, 0);
			centerPanel.add(chkHideWhenMinimized, gridBagConstraints21);
			// Sets the starting enabled state; later setSelected calls on the tray box fire change
			// events that update it again.
			chkHideWhenMinimized.setEnabled(chkShowTrayIcon.isSelected());
			gridBagConstraints21.gridy = 7;
			gridBagConstraints21.insets = new Insets(5, 12, 0, 0);
			centerPanel.add(lblMisellaneousSettings, gridBagConstraints21);
			gridBagConstraints21.gridy = 8;
			gridBagConstraints21.insets = new Insets(0, 24, 0, 0);
			chkOfflineStatus = SwingUtils.checkBoxItem(
					communicatorSettingsPanelBundle, null,
					"chkOfflineStatus_text", "chkOfflineStatus_text_M",
					"chkOfflineStatus_toolTipText");
			chkShowUserStatusChange = SwingUtils
					.checkBoxItem(communicatorSettingsPanelBundle, null,
							"chkShowUserStatusChange_text",
							"chkShowUserStatusChange_text_M",
							"chkShowUserStatusChange_toolTipText");
			// When presence access is off the box is hidden and disabled but not removed from the
			// fields, so its value is still loaded and saved. On Windows row 8 is then left empty.
			if (Manager.ALLOW_PRESENCE_ACCESS) {
				centerPanel.add(chkShowUserStatusChange, gridBagConstraints21);
			} else {
				chkShowUserStatusChange.setVisible(false);
				chkShowUserStatusChange.setEnabled(false);
			}
			gridBagConstraints21.gridy = 9;
			// This box is given no tooltip key.
			chkTabChat = SwingUtils.checkBoxItem(
					communicatorSettingsPanelBundle, null, "Start_multiple",
					"Start_multiple_M", null);
			centerPanel.add(chkTabChat, gridBagConstraints21);
		} else {
			gridBagConstraints21.gridy = 4;
			gridBagConstraints21.insets = new Insets(5, 12, 0, 0);
			centerPanel.add(lblMisellaneousSettings, gridBagConstraints21);
			chkOfflineStatus = SwingUtils.checkBoxItem(
					communicatorSettingsPanelBundle, null,
					"chkOfflineStatus_text", "chkOfflineStatus_text_M",
					"chkOfflineStatus_toolTipText");
			chkShowUserStatusChange = SwingUtils
					.checkBoxItem(communicatorSettingsPanelBundle, null,
							"chkShowUserStatusChange_text",
							"chkShowUserStatusChange_text_M",
							"chkShowUserStatusChange_toolTipText");
			if (Manager.ALLOW_PRESENCE_ACCESS) {
				// Off Windows row 5 is used only when presence access is on; the tab box takes row
				// 6 either way.
				gridBagConstraints21.gridy = 5;
				gridBagConstraints21.insets = new Insets(0, 24, 0, 0);
				centerPanel.add(chkShowUserStatusChange, gridBagConstraints21);
			} else {
				chkShowUserStatusChange.setVisible(false);
				chkShowUserStatusChange.setEnabled(false);
			}
			chkTabChat = SwingUtils.checkBoxItem(
					communicatorSettingsPanelBundle, null, "Start_multiple",
					"Start_multiple_M", null);
			gridBagConstraints21.gridy = 6;
			centerPanel.add(chkTabChat, gridBagConstraints21);
		}
		// Registered only after both boxes exist, since each handler reads both.
		chkShowTopic
				.addItemListener(symItem);
		chkShowBuddy
				.addItemListener(symItem);
	}

	public final void initProperties(Properties p) {
		// The box mirrors Manager._auto_logon and is enabled only when it is true, and never in a
		// portal setting. For example, with _auto_logon false the box is unchecked and disabled,
		// so it cannot be turned on here.
		chkAutoLogon.setSelected(Manager._auto_logon);
		if (Manager._auto_logon) {
			chkAutoLogon.setEnabled(true);
		} else {
			chkAutoLogon.setEnabled(false);
		}
		if (Manager._is_portal_env) {
			chkAutoLogon.setEnabled(false);
		}
		Manager.Out(new StringBuffer()
				.append("DEBUG: CommunicatorSettings, initProperties p: ")
				.append(p).toString());
		chkShowBuddy.setSelected(iIMPropsUtil.getShowBuddyWin(p));
		Manager.Out(new StringBuffer().append(
				"DEBUG: CommunicatorSettings, Prop: ").append(
				iIMPropsUtil.getShowTrayIcon(p)).toString());
		chkShowTrayIcon.setSelected(iIMPropsUtil.getShowTrayIcon(p));
		chkHideWhenMinimized.setSelected(iIMPropsUtil
				.getHideWhenMinimizedStatus(p));
		chkShowUserStatusChange
				.setSelected(iIMPropsUtil.getShowUserStatusWin(p) == 1);
		chkOfflineStatus.setSelected(iIMPropsUtil.getSetOfflineStatus(p));
		chkShowTopic.setSelected(iIMPropsUtil.getShowTopicEnabled(p));
		// Stored inverted: when getChatTab returns true the box is unchecked, and putProperties
		// inverts it back.
		chkTabChat.setSelected(!iIMPropsUtil.getChatTab(p));
	}

	/**
	 * Writes every box, hidden ones included, to p; auto logon goes into Manager._auto_logon
	 * instead.
	 */
	public final void putProperties(Properties p) {
		iIMPropsUtil.setOfflineStatus(p, chkOfflineStatus.isSelected());
		iIMPropsUtil.setShowBuddyWin(p, chkShowBuddy.isSelected());
		iIMPropsUtil.setShowTrayIcon(p, chkShowTrayIcon.isSelected());
		iIMPropsUtil.setHideWhenMinimizedStatus(p, chkHideWhenMinimized
				.isSelected());
		iIMPropsUtil.setShowTopicEnabled(p, chkShowTopic.isSelected());
		iIMPropsUtil.setChatTab(p, !chkTabChat.isSelected());
		iIMPropsUtil.setShowUserStatusWin(p,
				(chkShowUserStatusChange.isSelected()) ? 1 : 0);
		Manager._auto_logon = isAutoLogOn();
		if (!(Manager._auto_logon)) {
			// Saves Manager.NetLertProperties to Manager._propFileName, not the p passed in, and
			// only when auto logon is now off.
			iIMPropsUtil.saveNetLertProperties(Manager.NetLertProperties,
					Manager._propFileName, false, true);
		}
	}

	/**
	 * If clearing the topic box leaves the buddy box clear too, shows the alert and checks the
	 * topic box again. That setSelected(true) fires another item event, but both boxes are no
	 * longer clear, so it stops there.
	 */
	public void chkShowTopic_itemStateChanged(ItemEvent e) {
		if ((!(chkShowTopic.isSelected())) && (!(chkShowBuddy.isSelected()))) {
			JOptionPane.showMessageDialog(this, alert_msg);
			chkShowTopic.setSelected(true);
		}
	}

	/**
	 * Does the same for the buddy box: it checks it again when a change leaves both boxes
	 * unchecked.
	 */
	public void chkShowBuddy_itemStateChanged(ItemEvent e) {
		if ((!(chkShowTopic.isSelected())) && (!(chkShowBuddy.isSelected()))) {
			JOptionPane.showMessageDialog(this, alert_msg);
			chkShowBuddy.setSelected(true);
		}
	}

	public final boolean isAutoLogOn() {
		return chkAutoLogon.isSelected();
	}

	public final boolean isHideWhenMinimized() {
		return chkHideWhenMinimized.isSelected();
	}

	public final boolean isShowCommunicatorSelected() {
		return chkShowBuddy.isSelected();
	}

	/**
	 * Checking the box fires the item listener, but no alert follows because a checked buddy box
	 * passes the rule.
	 */
	public void setShowCommunicatorSelected() {
		chkShowBuddy.setSelected(true);
	}

	private final void fillIdleCombo() {
		cmbIdle.addItem(communicatorSettingsPanelBundle.getString("Never"));
		cmbIdle.addItem(communicatorSettingsPanelBundle.getString("after5"));
		cmbIdle.addItem(communicatorSettingsPanelBundle.getString("after10"));
		cmbIdle.addItem(communicatorSettingsPanelBundle.getString("after15"));
		cmbIdle.addItem(communicatorSettingsPanelBundle.getString("after20"));
		cmbIdle.addItem(communicatorSettingsPanelBundle.getString("after30"));
		cmbIdle.addItem(communicatorSettingsPanelBundle.getString("after1"));
	}

	/**
	 * Change events also fire on rollover and press, not only on selection; each one just copies
	 * the tray box's selection into the hide box's enabled state.
	 */
	public void stateChanged(ChangeEvent e) {
		Object o = e.getSource();
		if (o == chkShowTrayIcon) {
			chkHideWhenMinimized.setEnabled(chkShowTrayIcon.isSelected());
		}
	}

	/**
	 * Sends item events to the handler for whichever of the two boxes raised them.
	 */
	class SymItem implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			Object object = event.getSource();
			if (object == chkShowTopic) {
				chkShowTopic_itemStateChanged(event);
			}
			if (object == chkShowBuddy) {
				chkShowBuddy_itemStateChanged(event);
			}
		}
	}
}
