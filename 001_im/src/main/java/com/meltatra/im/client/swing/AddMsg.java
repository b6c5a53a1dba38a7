/*
 * Builds and runs a compose window for either a news post or an alert. The constructor lays out
 * the recipients, subject, an HTML body editor and the image and attach tools, registers the
 * window with ApplicationManager and shows it at once; close undoes the registration. Attachments
 * build up through addPart, and fill copies them into each outgoing Message as parts. On ok, send
 * posts one message per NewsChannel for type 0, or sends one notification to every principal for
 * any other type, and the window closes only when send reports success.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.ScriptManager;
import com.meltatra.im.client.swing.dialogs.AddImage;
import com.meltatra.im.client.swing.dialogs.InviteUsers;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.StickyFileChooser;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.NotificationService;
import com.sun.im.service.util.HtmlUtility;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Composes an alert (type 1, to the users in the first Vector) or a news post (type 0, to the
 * NewsChannels in the first Vector), with images and attached files.
 */
public class AddMsg extends AutoOrientationJFrame implements ActionListener {
	/**
	 * Strings come from the alert bundle that InstantMessageBar also uses.
	 */
	static SafeResourceBundle swingBundle = InstantMessageBar.alertBundle;
	/**
	 * Holds NewsChannel objects for type 0 and CollaborationPrincipal objects otherwise; send
	 * casts each element to match the type.
	 */
	private Vector _to;
	private int _type;
	/**
	 * partNames and partContents run in parallel, so index i in each describes the same
	 * attachment; addPart is the only method that appends, which keeps them aligned.
	 */
	private Vector partNames = new Vector();
	private Vector partContents = new Vector();
	private JLabel lblTo = new JLabel();
	private JTextField txtSubject = new JTextField();
	private JEditorPane txtBody = new JEditorPane();
	private HTMLEditorKit kit = new HTMLEditorKit();
	private JLabel lblAttach = new JLabel();
	private JButton btnChoose = new JButton(), btnImage = new JButton(), btnAttach = new JButton();
	private DialogButtonsPanel pnlButtons;

	public AddMsg(Vector to, Vector all, int type) {
		// A copy, so that replacing or changing the list here never touches the caller's Vector;
		// null becomes empty, and send then refuses to send.
		_to = (to != null) ? new Vector(to) : new Vector();
		_type = type;
		setTitle(swingBundle.getString(type == 0 ? "AddMsg_title_post" : "AddMsg_title_alert"));
		setIconImage(SwingImageManager.getAppIcon(this).getImage());
		txtBody.setEditorKit(kit);
		// Sets up an HTMLDocument, which the casts in insertHtml and send depend on.
		txtBody.setText("<html><body></body></html>");
		btnChoose.setText(swingBundle.getString("AddMsg_choose"));
		btnImage.setText(swingBundle.getString("AddMsg_image"));
		btnAttach.setText(swingBundle.getString("AddMsg_attach"));
		// Only alerts let the user pick recipients; a news post keeps the channels it was given.
		btnChoose.setVisible(type == 1);
		btnAttach.setEnabled(Manager.ALLOW_ATTACHMENTS);
		JButton[] b = { btnChoose, btnImage, btnAttach };
		for (int i = 0; i < b.length; i++)
			b[i].addActionListener(this);
		pnlButtons = new DialogButtonsPanel(this);
		pnlButtons.setDefaultButton(4);

		JPanel pnlHead = new JPanel(new GridBagLayout());
		Insets ins = new Insets(2, 2, 2, 2);
		pnlHead.add(new JLabel(swingBundle.getString("AddMsg_to")), new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, ins, 0, 0));
		pnlHead.add(lblTo, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, ins, 0, 0));
		pnlHead.add(btnChoose, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, ins, 0, 0));
		pnlHead.add(new JLabel(swingBundle.getString("AddMsg_subject")), new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, ins, 0, 0));
		pnlHead.add(txtSubject, new GridBagConstraints(1, 1, 2, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, ins, 0, 0));
		JPanel pnlTools = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 0));
		pnlTools.add(btnImage);
		pnlTools.add(btnAttach);
		pnlTools.add(lblAttach);
		JPanel pnlCenter = new JPanel(new BorderLayout(0, 4));
		pnlCenter.add(pnlTools, BorderLayout.NORTH);
		pnlCenter.add(new JScrollPane(txtBody), BorderLayout.CENTER);
		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(pnlHead, BorderLayout.NORTH);
		content.add(pnlCenter, BorderLayout.CENTER);
		content.add(pnlButtons, BorderLayout.SOUTH);
		setContentPane(content);
		showRecipients();
		setSize(460, 380);
		// Registered before it is shown; close is the only method that removes it.
		ApplicationManager.addActiveObject(this);
		setVisible(true);
	}

	private void showRecipients() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < _to.size(); i++) {
			Object o = _to.elementAt(i);
			String name = (o instanceof Conference) ? ((Conference)o).getDestination()
					: (o instanceof CollaborationPrincipal) ? ((CollaborationPrincipal)o).getDisplayName() : String.valueOf(o);
			// Conferences show their destination, principals their display name and anything else
			// String.valueOf; two recipients "a" and "b" show as "a, b".
			b.append(i == 0 ? "" : ", ").append(name);
		}
		lblTo.setText(b.toString());
	}

	private void addPart(String name, byte[] content) {
		partNames.addElement(name);
		partContents.addElement(content);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < partNames.size(); i++)
			b.append(i == 0 ? "" : ", ").append(partNames.elementAt(i));
		lblAttach.setText(b.toString());
	}

	private void insertHtml(String html) {
		try {
			HTMLDocument doc = (HTMLDocument)txtBody.getDocument();
			// Inserts at the caret with pop and push depths of 0 and no tag, so the HTML goes into
			// the current element; failures are only logged.
			kit.insertHTML(doc, txtBody.getCaretPosition(), html, 0, 0, null);
		} catch (Exception e) {
			Manager.Out("AddMsg.insertHtml: " + e);
		}
	}

	/**
	 * Called back by AddImage. A linked URL only goes into the text; a local file, or a URL to
	 * send, is also attached.
	 */
	public void doAddImage(String path, boolean isUrl, boolean send) {
		if (path == null || path.length() == 0)
			return;
		try {
			// A local path becomes a file: URI, so the image can load in the editor.
			String src = isUrl ? path : new File(path).toURI().toString();
			// Bytes are read only when they are to be attached: always for a local file, and for a
			// URL only when send is true.
			if (!isUrl || send) {
				InputStream is = isUrl ? new URL(path).openStream() : null;
				byte[] data;
				try {
					// The URL stream is closed in the finally block, even when the read fails.
					data = isUrl ? is.readAllBytes() : Files.readAllBytes(new File(path).toPath());
				} finally {
					if (is != null)
						is.close();
				}
				addPart(path.substring(path.replace('\\', '/').lastIndexOf('/') + 1), data);
			}
			// Even an attached URL image is shown through its original src; the src is escaped for
			// use inside the attribute.
			insertHtml("<img src=\"" + HtmlUtility.escape(src) + "\">");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
		}
	}

	private boolean send() {
		// Returns false with no message, so pressing ok leaves the window open.
		if (_to.isEmpty())
			return false;
		// Scripts are converted in the document before getText, so the converted HTML is what gets
		// sent.
		ScriptManager.convertScripts((HTMLDocument)txtBody.getDocument());
		String html = txtBody.getText();
		try {
			if (_type == 0) {
				// Each channel gets its own message. If a later channel fails, the earlier ones
				// are already posted, and the catch returns false, which keeps the window open.
				for (int i = 0; i < _to.size(); i++) {
					NewsChannel nc = (NewsChannel)_to.elementAt(i);
					Message m = nc.createMessage();
					fill(m, html);
					nc.addMessage(m);
				}
			} else {
				// All recipients share one message, each added by uid, and it goes out in a single
				// send.
				NotificationService ns = Manager._session.getNotificationService();
				Message m = ns.createMessage();
				fill(m, html);
				for (int i = 0; i < _to.size(); i++)
					m.addRecipient(((CollaborationPrincipal)_to.elementAt(i)).getUID());
				ns.sendMessage(m);
			}
			return true;
		} catch (Exception e) {
			Manager.Out("AddMsg.send: " + e);
			JOptionPane.showMessageDialog(this, e.getMessage());
			return false;
		}
	}

	/**
	 * Every outgoing message gets the same subject, HTML body and attachments; each part is given
	 * a null content type.
	 */
	private void fill(Message m, String html) throws Exception {
		m.setHeader("subject", txtSubject.getText());
		m.setContent(html, "text/html");
		for (int i = 0; i < partNames.size(); i++) {
			MessagePart p = m.newPart();
			p.setContent((byte[])partContents.elementAt(i), null);
			p.setContentName((String)partNames.elementAt(i));
			m.addPart(p);
		}
	}

	private void close() {
		ApplicationManager.removeActiveObject(this);
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		String cmd = e.getActionCommand();
		if (o == btnChoose) {
			InviteUsers iv = new InviteUsers(this, _to, null, false);
			iv.setTitle(swingBundle.getString("AddMsg_choose"));
			iv.setLocationRelativeTo(this);
			iv.setModal(true);
			iv.setVisible(true);
			// The chooser is modal, so this runs after it closes, and its selection replaces the
			// recipient list.
			_to = Manager.getVectorFromArray(iv.getUserSelectionList());
			showRecipients();
		} else if (o == btnImage) {
			new AddImage(this);
		} else if (o == btnAttach) {
			File f = StickyFileChooser.chooseOpenFile(this, null, null);
			// Files that ApplicationManager judges too large are skipped without a message.
			if (f != null && !ApplicationManager.isFileTooLarge(f)) {
				try {
					addPart(f.getName(), Files.readAllBytes(f.toPath()));
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(this, ex.getMessage());
				}
			}
		} else if (cmd == "ok") {
			// The window closes only when send succeeds; on failure it stays open with the text
			// kept.
			if (send())
				close();
		} else if (cmd == "cancel") {
			close();
		} else if (cmd == "help") {
			HelpManager.showHelp("sendalert_publishtopic");
		}
	}
}
