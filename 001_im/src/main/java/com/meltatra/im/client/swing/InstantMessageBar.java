/*
 * Shows one received message in its own window with its sender, time stamp and HTML body, and
 * offers the files carried in its later parts. For type 1, a poll-answers header turns each answer
 * into a button that replies to the sender with that text; without it, a reply button opens a
 * message to the sender. Each window sits in the static open list and in ApplicationManager while
 * shown and leaves both in close, which closeAll uses to shut them all.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.dialogs.MessageBox;
import com.meltatra.im.client.swing.dialogs.MessageBoxListener;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.StickyFileChooser;
import com.meltatra.im.client.util.iIMUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.NotificationService;
import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.StringUtility;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A window showing one received message: type 1 an alert (reply, and the answers of a poll),
 * type 6 a news item.
 */
public class InstantMessageBar extends AutoOrientationJFrame implements ActionListener {
	static SafeResourceBundle alertBundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing");
	/**
	 * Every window not yet closed; close removes the entry.
	 */
	private static Vector open = new Vector();
	private Message _m;
	private int _type;
	private JButton btnReply = new JButton(), btnProperties = new JButton(), btnClose = new JButton();
	private Vector answerButtons = new Vector();

	public InstantMessageBar(Message m, int type) {
		_m = m;
		_type = type;
		String subject = ClientMessageFactory.getSubject(m);
		String from = (m.getOriginator() != null) ? UserCache.getDisplayName(m.getOriginator()) : "";
		// The title reads 'subject - sender', with either part blank when missing.
		setTitle((subject != null ? subject : "") + " - " + from);
		setIconImage(SwingImageManager.getAppIcon(this).getImage());
		JEditorPane txt = new JEditorPane("text/html", "");
		txt.setEditable(false);
		try {
			txt.setText(ClientMessageFactory.getHTMLContent(m));
		} catch (CollaborationException e) {
			Manager.Out("InstantMessageBar: " + e);
		}
		// Moves the caret to the start so the body shows from its first line.
		txt.setCaretPosition(0);
		JLabel lblFrom = new JLabel(from + "  " + iIMUtility.getTimeStampReg());
		lblFrom.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		String answers = m.getHeader(Poll.HEADER_ANSWERS);
		// Answers come from the poll header split at '|': 'Yes|No|Maybe' gives three buttons.
		// Other types ignore the header.
		if (type == 1 && answers != null) {
			for (StringTokenizer st = new StringTokenizer(answers, "|"); st.hasMoreTokens();) {
				JButton b = new JButton(st.nextToken());
				b.addActionListener(this);
				answerButtons.addElement(b);
				pnlButtons.add(b);
			}
		}
		btnReply.setText(alertBundle.getString("InstantMessageBar_reply"));
		btnProperties.setText(alertBundle.getString("InstantMessageBar_properties"));
		btnClose.setText(alertBundle.getString("InstantMessageBar_close"));
		// Reply shows only for alerts without answer buttons and with a known sender.
		btnReply.setVisible(type == 1 && answerButtons.isEmpty() && m.getOriginator() != null);
		JButton[] b = { btnReply, btnProperties, btnClose };
		for (int i = 0; i < b.length; i++) {
			b[i].addActionListener(this);
			pnlButtons.add(b[i]);
		}
		getContentPane().add(lblFrom, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(txt), BorderLayout.CENTER);
		getContentPane().add(pnlButtons, BorderLayout.SOUTH);
		setSize(400, 280);
		// The window is registered before it is shown and before any attachment prompt opens.
		open.addElement(this);
		ApplicationManager.addActiveObject(this);
		setVisible(true);
		try {
			MessagePart[] mp = m.getParts();
			// Parts from index 1 on are offered as files, one prompt each, and only while
			// attachments are allowed; the first part is never offered.
			for (int i = 1; Manager.ALLOW_ATTACHMENTS && i < mp.length; i++)
				offerFile(mp[i].getContentName(), mp[i].getBytes(null), from);
		} catch (CollaborationException e) {
			Manager.Out("InstantMessageBar: " + e);
		}
	}

	/**
	 * Offers a file part as chat does (RoomViewContainer.handleEmbeddedFile): open, save or ignore.
	 */
	private void offerFile(final String name, final byte[] content, String from) {
		SafeResourceBundle b = Chat.chatPanelBundle;
		String msg = StringUtility.substitute(b.getString("You_have_been_sent_the_file"), "__MACRO__", from);
		new MessageBox(this, null, StringUtility.substitute(b.getString("Received_a_file_from_"), "__MACRO__", from),
				StringUtility.substitute(msg, "__MACRO1__", name), Manager.isFileLaunchable(name) ? b.getString("Open") : null,
				b.getString("Save"), b.getString("Ignore"), false, new MessageBoxListener() {
			public boolean actionPerformed(int op) {
				// Option 0 opens the file through Manager.launchFile; if that throws, a message is
				// shown and the code goes on to the save chooser. Option 1 saves, and any other
				// option ignores the file and ends the prompt.
				if (op == 0) {
					try {
						Manager.launchFile(name, content);
						return true;
					} catch (Exception x) {
						javax.swing.JOptionPane.showMessageDialog(InstantMessageBar.this, b.getString("Could_not_open_attachment"));
					}
				} else if (op != 1) {
					return true;
				}
				File f = StickyFileChooser.chooseSaveFile(InstantMessageBar.this, name, null, null);
				if (f != null)
					FileUtility.save(f, content);
				// True only when a file was chosen in the save chooser.
				return f != null;
			}
		});
	}

	static void closeAll() {
		// Iterates a copy because close removes each window from open.
		Vector v = (Vector)open.clone();
		for (int i = 0; i < v.size(); i++)
			((InstantMessageBar)v.elementAt(i)).close();
	}

	private void close() {
		open.removeElement(this);
		ApplicationManager.removeActiveObject(this);
		dispose();
	}

	/**
	 * Sends the chosen poll answer back to the one who asked.
	 */
	private void answer(String text) {
		try {
			NotificationService ns = Manager._session.getNotificationService();
			Message r = ns.createMessage();
			String subject = ClientMessageFactory.getSubject(_m);
			// The reply's subject is 'Re: ' plus the poll subject, its content is the chosen
			// answer, and its only recipient is the poll's originator.
			r.setHeader("subject", "Re: " + (subject != null ? subject : ""));
			r.setContent(text);
			r.addRecipient(_m.getOriginator());
			ns.sendMessage(r);
			// The window closes only after the send succeeds; on an error it stays open and the
			// error is logged.
			close();
		} catch (CollaborationException e) {
			Manager.Out("InstantMessageBar.answer: " + e);
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o == btnReply) {
			try {
				Vector to = new Vector();
				// An unknown sender leaves the recipient list empty.
				CollaborationPrincipal p = UserCache.getPrincipal(_m.getOriginator());
				if (p != null)
					to.addElement(p);
				new AddMsg(to, to, 1);
			} catch (CollaborationException ex) {
				Manager.Out("InstantMessageBar.reply: " + ex);
			}
		} else if (o == btnProperties) {
			iIMUtility.showMessageProperties(_m);
		} else if (o == btnClose) {
			close();
		} else if (answerButtons.contains(o)) {
			answer(((JButton)o).getText());
		}
	}
}
