/*
 * Builds a panel of alert options: check boxes for delivery-status requests, delivering earlier
 * alerts, email and pager forwarding and calendar reminders, plus text fields for the two
 * forwarding addresses. Callers fill it from a Properties object with initProperties, may check it
 * with checkSettings, then write it back with putProperties. All three go through iIMPropsUtil, so
 * the panel keeps no settings of its own beyond its widgets. Every label, tooltip, default text
 * and message comes from one shared resource bundle.
 */
package com.meltatra.im.client.swing.config;

import com.meltatra.im.client.util.JFixedTextField;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.util.StringUtility;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class AlertSettingsPanel extends JPanel {
	/**
	 * Static and shared by every instance; the validation message in checkSettings also comes from
	 * here.
	 */
	static SafeResourceBundle alertSettingsPanelBundle = new SafeResourceBundle(
			"com.meltatra.im.client.swing.config.config");

	JCheckBox chkRequestAlertDeliveryStatus;

	JCheckBox chkDeliver;

	JCheckBox chkEmail;

	JFixedTextField txtEmail;

	JCheckBox chkPager;

	JFixedTextField txtPager;

	JCheckBox calReminder;

	public AlertSettingsPanel() {
		initComponents();
	}

	private void initComponents() {
		JPanel pnlSettings = new JPanel();
		txtEmail = new JFixedTextField();
		txtPager = new JFixedTextField();
		setLayout(new GridBagLayout());
		// An empty tooltip string from the bundle is turned into null, so Swing shows no tooltip
		// rather than an empty one.
		pnlSettings
				.setToolTipText(((alertSettingsPanelBundle
						.getString("pnlForward_toolTipText").length() != 0) ? alertSettingsPanelBundle
						.getString("pnlForward_toolTipText")
						: null));
		pnlSettings.setLayout(new GridBagLayout());
		// One constraints object is reused for every cell, so a field set for an earlier row, such
		// as weightx or insets, carries over to later rows unless it is set again.
		GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
		gridBagConstraints21.weightx = 1.0D;
		gridBagConstraints21.weighty = 1.0D;
		// Anchor 18 is NORTHWEST and fill 2 is HORIZONTAL, so the inner panel sticks to the top
		// left and stretches across; weighty 1 gives it the spare height.
		gridBagConstraints21.anchor = 18;
		gridBagConstraints21.fill = 2;
		add(pnlSettings, gridBagConstraints21);
		chkRequestAlertDeliveryStatus = SwingUtils
				.checkBoxItem(alertSettingsPanelBundle, null,
						"chkRequestAlertDeliveryStatus_text",
						"chkRequestAlertDeliveryStatus_text_M",
						"chkRequestAlertDeliveryStatus_toolTipText");
		// Rows 1 to 7 go inside the inner panel; weighty 0 keeps them packed at the top, and fill
		// 0 (NONE) leaves each check box at its natural width.
		gridBagConstraints21.weighty = 0.0D;
		gridBagConstraints21.gridy = 1;
		gridBagConstraints21.insets = new Insets(12, 12, 0, 0);
		gridBagConstraints21.fill = 0;
		pnlSettings.add(chkRequestAlertDeliveryStatus, gridBagConstraints21);
		chkDeliver = SwingUtils.checkBoxItem(alertSettingsPanelBundle, null,
				"chkDeliver_text", "chkDeliver_text_M",
				"chkDeliver_toolTipText");
		gridBagConstraints21.gridy = 2;
		gridBagConstraints21.insets = new Insets(5, 12, 0, 0);
		pnlSettings.add(chkDeliver, gridBagConstraints21);
		chkEmail = SwingUtils.checkBoxItem(alertSettingsPanelBundle, null,
				"chkEmail_text", "chkEmail_text_M", "chkEmail_toolTipText");
		gridBagConstraints21.gridy = 3;
		pnlSettings.add(chkEmail, gridBagConstraints21);
		txtEmail.setText(alertSettingsPanelBundle.getString("txtEmail_text"));
		txtEmail
				.setToolTipText((alertSettingsPanelBundle.getString(
						"txtEmail_toolTipText").length() != 0) ? alertSettingsPanelBundle
						.getString("txtEmail_toolTipText")
						: null);
		gridBagConstraints21.gridy = 4;
		// Text fields are indented 15 on the left and 12 on the right and fill horizontally, so
		// they sit under their check box and span the width; the next check box puts fill back to
		// 0.
		gridBagConstraints21.insets = new Insets(0, 15, 0, 12);
		gridBagConstraints21.fill = 2;
		pnlSettings.add(txtEmail, gridBagConstraints21);
		chkPager = SwingUtils.checkBoxItem(alertSettingsPanelBundle, null,
				"chkPager_text", "chkPager_text_M", "chkPager_toolTipText");
		gridBagConstraints21.gridy = 5;
		gridBagConstraints21.insets = new Insets(5, 12, 0, 0);
		gridBagConstraints21.fill = 0;
		pnlSettings.add(chkPager, gridBagConstraints21);
		txtPager.setText(alertSettingsPanelBundle.getString("txtPager_text"));
		txtPager
				.setToolTipText((alertSettingsPanelBundle.getString(
						"txtPager_toolTipText").length() != 0) ? alertSettingsPanelBundle
						.getString("txtPager_toolTipText")
						: null);
		gridBagConstraints21.gridy = 6;
		gridBagConstraints21.insets = new Insets(0, 15, 0, 12);
		gridBagConstraints21.fill = 2;
		pnlSettings.add(txtPager, gridBagConstraints21);
		calReminder = SwingUtils.checkBoxItem(alertSettingsPanelBundle, null,
				"calReminder_text", "calReminder_text_M",
				"calReminder_toolTipText");
		gridBagConstraints21.gridy = 7;
		gridBagConstraints21.insets = new Insets(5, 12, 0, 0);
		gridBagConstraints21.fill = 0;
		pnlSettings.add(calReminder, gridBagConstraints21);
	}

	/**
	 * Overwrites every widget from p, including the default texts set during layout.
	 */
	public final void initProperties(Properties p) {
		txtEmail.setText(iIMPropsUtil.getForwardEmailAddr(p));
		txtPager.setText(iIMPropsUtil.getForwardPagerAddr(p));
		chkPager.setSelected(iIMPropsUtil.getForwardPagerStatus(p));
		chkEmail.setSelected(iIMPropsUtil.getForwardEmailStatus(p));
		chkRequestAlertDeliveryStatus.setSelected(iIMPropsUtil
				.getRequestAlertDeliveryStatus(p));
		chkDeliver.setSelected(iIMPropsUtil.getDeliverOldAlertStatus(p));
		calReminder.setSelected(iIMPropsUtil.getCalendarReminder(p));
	}

	/**
	 * Returns 1 after showing a message when the pager box is checked and its text is neither a
	 * valid email address nor a valid phone number, else 0; the email field is not checked. With
	 * the pager box unchecked it returns 0 whatever the text.
	 */
	public final int checkSettings() {
		if (chkPager.isSelected()) {
			String addr = txtPager.getText();
			if (!(StringUtility.isValidEmailAddress(addr))
					&& !(StringUtility.isValidPhoneNumber(addr))) {
				String msg = alertSettingsPanelBundle
						.getString("Please_enter_a_valid_phone_address_to");
				JOptionPane.showMessageDialog(this, msg);
				return 1;
			}
		}
		return 0;
	}

	/**
	 * The deliver, delivery-status and calendar settings are written every time; the forwarding
	 * addresses and flags only when store_forward is true, so false leaves those keys in p as they
	 * were.
	 */
	public final void putProperties(Properties p, boolean store_forward) {
		iIMPropsUtil.setDeliverOldAlertStatus(p, chkDeliver.isSelected());
		if (store_forward) {
			iIMPropsUtil.setForwardEmailAddr(p, txtEmail.getText());
			iIMPropsUtil.setForwardPagerAddr(p, txtPager.getText());
			iIMPropsUtil.setForwardEmailStatus(p, chkEmail.isSelected());
			iIMPropsUtil.setForwardPagerStatus(p, chkPager.isSelected());
		}
		iIMPropsUtil.setRequestAlertDeliveryStatus(p,
				chkRequestAlertDeliveryStatus.isSelected());
		iIMPropsUtil.setCalendarReminder(p, calReminder.isSelected());
	}

	private final void refreshTxtBox(boolean selected) {
		txtEmail.setEnabled(selected);
		txtPager.setEnabled(selected);
	}
}
