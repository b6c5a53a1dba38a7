/*
 * Hosts the topic subscription panel in a window with Close and Help buttons, and tracks through
 * the static _OPEN flag whether such a window exists. The constructor sets the flag and registers
 * the window with ApplicationManager. close() clears the flag, closes the panel, deregisters the
 * window and disposes it. Closing from the title bar and pressing Close both go through close().
 */
package com.meltatra.im.client.swing.topic;

import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The window around TopicSubscriptionPanel ("topicsubscriptions"). Only one is open at a time.
 */
public class TopicSubscriptionFrame extends AutoOrientationJFrame implements ActionListener {
	static SafeResourceBundle topicBundle = new SafeResourceBundle("com.meltatra.im.client.swing.topic.topic");
	public static boolean _OPEN = false;
	private TopicSubscriptionPanel panel = new TopicSubscriptionPanel();

	public TopicSubscriptionFrame() {
		_OPEN = true;
		setTitle(topicBundle.getString("TopicSubscriptionFrame_title"));
		setIconImage(SwingImageManager.getAppIcon(this).getImage());
		// Mask 3 is help (1) plus cancel (2). The next line relabels cancel as Close, and the
		// button still fires the "cancel" command.
		DialogButtonsPanel pnlButtons = new DialogButtonsPanel(this, 3);
		pnlButtons.setCancelButtonLabel(4);
		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(panel, BorderLayout.CENTER);
		content.add(pnlButtons, BorderLayout.SOUTH);
		setContentPane(content);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		setSize(420, 380);
		ApplicationManager.addActiveObject(this);
	}

	public void refresh() {
		panel.refresh();
	}

	private void close() {
		_OPEN = false;
		panel.close();
		ApplicationManager.removeActiveObject(this);
		dispose();
	}

	/**
	 * "cancel" closes the window, "help" opens the topic subscription help, and other commands are
	 * ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand() == "cancel")
			close();
		else if (e.getActionCommand() == "help")
			HelpManager.showHelp("topicsubscriptions");
	}
}
