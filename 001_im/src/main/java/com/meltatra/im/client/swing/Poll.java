/*
 * Composes and sends polls through the session's notification service. The Poll method gathers the
 * recipients and opens a PollDialog. Its send turns the typed lines into the answers header that
 * InstantMessageBar reads and into an HTML list in the body, then sends one message to all
 * recipients by UID.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Message;
import com.sun.im.service.NotificationService;
import com.sun.im.service.util.HtmlUtility;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Polls: asks users a question with a choice of answers. The answers travel in a header of the
 * message, so the receiving InstantMessageBar offers them as buttons and replies with the choice.
 */
public class Poll {
	static SafeResourceBundle swingBundle = InstantMessageBar.alertBundle;
	/**
	 * Read by InstantMessageBar on receipt, so both sides must use this same name.
	 */
	static final String HEADER_ANSWERS = "x-poll-answers";
	private Client parent;

	public Poll(Client c) {
		parent = c;
	}

	public void init() {
	}

	public void close() {
	}

	/**
	 * Opens the poll dialog for the users (and the extra ones).
	 */
	public void Poll(Frame parent, Vector users, Vector extra) {
		Vector to = new Vector();
		// Either vector may be null; users come first, then the extra ones, with duplicates kept.
		if (users != null)
			to.addAll(users);
		if (extra != null)
			to.addAll(extra);
		new PollDialog(parent, to).setVisible(true);
	}

	class PollDialog extends AutoOrientationJDialog implements ActionListener {
		private Vector _to;
		private JTextField txtQuestion = new JTextField(30);
		private JTextArea txtAnswers = new JTextArea(5, 30);

		PollDialog(Frame parent, Vector to) {
			// Not modal, so the caller returns while the dialog is still open.
			super(parent, false);
			_to = to;
			setTitle(swingBundle.getString("Poll_title"));
			StringBuffer names = new StringBuffer();
			for (int i = 0; i < to.size(); i++)
				names.append(i == 0 ? "" : ", ").append(((CollaborationPrincipal)to.elementAt(i)).getDisplayName());
			JPanel pnlHead = new JPanel(new GridLayout(0, 1, 0, 2));
			pnlHead.add(new JLabel(swingBundle.getString("AddMsg_to") + " " + names));
			pnlHead.add(new JLabel(swingBundle.getString("Poll_question")));
			pnlHead.add(txtQuestion);
			pnlHead.add(new JLabel(swingBundle.getString("Poll_answers")));
			txtAnswers.setText(swingBundle.getString("Poll_default_answers"));
			DialogButtonsPanel pnlButtons = new DialogButtonsPanel(this);
			JPanel content = new JPanel(new BorderLayout(0, 6));
			content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
			content.add(pnlHead, BorderLayout.NORTH);
			content.add(new JScrollPane(txtAnswers), BorderLayout.CENTER);
			content.add(pnlButtons, BorderLayout.SOUTH);
			setContentPane(content);
			pack();
			setLocationRelativeTo(parent);
		}

		/**
		 * One answer per line; empty lines are dropped. The header holds them separated by '|'.
		 */
		private boolean send() {
			StringBuffer answers = new StringBuffer();
			// Question and answers are HTML-escaped for the body, but the header keeps the raw
			// answer text.
			StringBuffer html = new StringBuffer("<p>").append(HtmlUtility.escape(txtQuestion.getText())).append("</p><ul>");
			// The tokenizer splits at both '\r' and '\n' and skips runs of them, so Windows line
			// ends yield no extra token. The lines ' Yes ' and 'a|b' give the header 'Yes|a/b',
			// with '|' replaced so it cannot split an answer.
			for (StringTokenizer st = new StringTokenizer(txtAnswers.getText(), "\r\n"); st.hasMoreTokens();) {
				String a = st.nextToken().trim();
				if (a.length() == 0)
					continue;
				answers.append(answers.length() > 0 ? "|" : "").append(a.replace('|', '/'));
				html.append("<li>").append(HtmlUtility.escape(a)).append("</li>");
			}
			// With no recipients, a blank question or no answers, nothing is sent and the dialog
			// stays open.
			if (_to.isEmpty() || txtQuestion.getText().trim().length() == 0 || answers.length() == 0)
				return false;
			try {
				NotificationService ns = Manager._session.getNotificationService();
				Message m = ns.createMessage();
				// The subject is the question as typed, untrimmed; each recipient is added by its
				// UID.
				m.setHeader("subject", txtQuestion.getText());
				m.setHeader(HEADER_ANSWERS, answers.toString());
				m.setContent(html.append("</ul>").toString(), "text/html");
				for (int i = 0; i < _to.size(); i++)
					m.addRecipient(((CollaborationPrincipal)_to.elementAt(i)).getUID());
				ns.sendMessage(m);
				return true;
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, e.getMessage());
				return false;
			}
		}

		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			if (cmd == "ok") {
				if (send())
					dispose();
			} else if (cmd == "cancel") {
				dispose();
			} else if (cmd == "help") {
				HelpManager.showHelp("polluser");
			}
		}
	}
}
