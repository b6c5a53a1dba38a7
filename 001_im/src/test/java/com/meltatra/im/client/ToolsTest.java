/*
 * Runs one Swing client session through ordered tests against an in-process TestServer. alice
 * works the client's windows while bob talks through the collaboration API, and a gateway
 * component answers on its own raw connection. logIn sets all of this up once, and the static
 * fields carry it from test to test, so the @Order values matter: later tests reuse the chat bob
 * joins in the second test, and the last test stops and restarts the server. Everything the client
 * prints is copied into log, so tests can assert on output that never reaches a window.
 */
package com.meltatra.im.client;

import static com.meltatra.im.client.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.AddMsg;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.swing.archive.ArchiveBean;
import com.meltatra.im.client.swing.archive.ArchiveBeanSettingsPanel;
import com.meltatra.im.client.swing.chat.bean.RoomFrame;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.communicator.GatewayTreeNode;
import com.meltatra.im.client.swing.dialogs.AddImage;
import com.meltatra.im.client.swing.dialogs.MessageBox;
import com.meltatra.im.client.swing.login.LoginDialog;
import com.meltatra.im.client.swing.login.RegisterDialog;
import com.meltatra.im.client.swing.login.ServiceRegistrationPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.meltatra.im.server.TestServer;
import com.sun.im.service.*;
import java.awt.Window;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import javax.swing.*;
import javax.swing.tree.*;
import org.jabberstudio.jso.util.DigestHash;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Start arguments, attachments, images and emoticons, the beans, settings, help and reconnect: alice in the client, bob on the API. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ToolsTest {
	/**
	 * Shared by the whole class: the server's data ("srv") and the client's home ("home") both
	 * live under this one temporary directory.
	 */
	@TempDir static Path dir;
	static Path home;
	static TestServer server;
	static TestServer.Client gw;
	/**
	 * Bodies of the register queries of type set that reach the gateway, filled by the gateway
	 * thread and polled by the registration test.
	 */
	static final BlockingQueue<String> gwGot = new LinkedBlockingQueue<>();
	static Communicator main;
	static CollaborationSession bob;
	/**
	 * Both bob's notification listener and his conference listener add here, so bobGets sees
	 * alerts and chat messages alike, in arrival order.
	 */
	static final BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
	/**
	 * Null until bob accepts alice's chat invitation in the conference listener below.
	 */
	static Conference bobChat;
	/**
	 * Copy of System.out, written under its own lock by client threads and read under the same
	 * lock by tests.
	 */
	static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	/**
	 * Starts the server with a gateway component, connects that component, stores a setting for
	 * alice on the server, starts the client with its start arguments, logs alice in and opens
	 * bob's API session.
	 */
	@BeforeAll
	static void logIn() throws Exception {
		// The components properties register gw as gw.localhost with category gateway and name
		// "Gateway", so the server can list it to clients as a gateway.
		server = server(dir.resolve("srv"), "iim_server.components=gw", "iim_server.components.gw.jid=gw.localhost",
				"iim_server.components.gw.password=secret", "iim_server.components.gw.category=gateway", "iim_server.components.gw.name=Gateway");
		gw = new TestServer.Client(server.serverPort);
		gw.send("<stream:stream to='gw.localhost' xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams'>");
		// Component handshake: the SHA-1 digest of the stream id, taken from the server's stream
		// header, followed by the shared secret "secret"; the server's empty handshake reply
		// confirms it.
		gw.send("<handshake>" + DigestHash.SHA1.hash(gw.expect("<stream:stream[^>]*id=['\"]([^'\"]+)").group(1) + "secret") + "</handshake>");
		gw.expect("<handshake/>");
		// Answers gateway queries one at a time for the rest of the run. An IOException ends the
		// thread; any other throwable, including a failed assertion in attr, is dropped and the
		// loop reads the next query.
		Thread t = new Thread(() -> { while (true) try { answerGateway(); } catch (Throwable e) { if (e instanceof IOException) return; } });
		// Daemon, so this endless loop does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		try (TestServer.Client a = server.client()) { // a setting kept on the server is loaded at login
			// Waiting for the reply to id s makes sure x.kept is stored before the client starts;
			// the settings test later checks that it survives a save.
			a.login("alice", "alice").send("<iq type='set' id='s'><query xmlns='jabber:iq:private'><sunmsgr xmlns='sun:xmpp:properties'>"
					+ "<property name='x.kept'><value>on the server</value></property></sunmsgr></query></iq>").expect("id=['\"]s['\"]");
		}
		home = dir.resolve("home");
		// The client's home holds .sunmsgr with the user's own files: the look and feel that the
		// first test checks, and a script mapping brb to a phrase that the chat test expects
		// expanded.
		Files.createDirectories(home.resolve(".sunmsgr"));
		Files.writeString(home.resolve(".sunmsgr/messenger.properties"), "messenger.lookandfeel=javax.swing.plaf.nimbus.NimbusLookAndFeel\n");
		Files.writeString(home.resolve(".sunmsgr/scripts.properties"), "brb=be right back\n");
		PrintStream out = System.out;
		// Tee: each byte still goes to the real stdout and is also appended to log.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) { out.write(b); synchronized (log) { log.write(b); } }
		}, true));
		// Pairs of argument name and value: locale, right-to-left orientation, debug, the archive
		// bean, a help codebase on loopback port 1, and a max file size of 1 that refuses the
		// 2048-byte test file but accepts the 10-byte one.
		start(home, "server", "127.0.0.1:" + server.clientPort, "locale", "de_CH", "force_orientation", "rtl", "debug", "true",
				"mbean", ArchiveBean.class.getName(), "help_codebase", "http://127.0.0.1:1/help", "-maxfilesize", "1");
		LoginTest.logIn(window(LoginDialog.class), "alice", "alice", false);
		main = window(Communicator.class);
		// bob logs in with resource "api"; the session listener ignores events.
		bob = new CollaborationSessionFactory().getSession("127.0.0.1:" + server.clientPort, "bob/api", "bob", e -> { });
		bob.getNotificationService().initialize(bobGot::add);
		bob.getPresenceService().initialize(new PresenceListener() {
			public void onPresence(String a, String s, String note) { }
			public void onSubscribeRequest(String a) { }
		});
		// bob publishes himself as OPEN with the note "here".
		bob.getPresenceService().publish("OPEN", "here");
		bob.getConferenceService().initialize(new ConferenceListener() {
			public void onMessageAdded(Conference c, Message m) { bobGot.add(m); }
			public void onUserJoined(Conference c, String uid) { }
			public void onUserLeft(Conference c, String uid) { }
			// Accepting the invitation joins bob to alice's chat; the conference is stored so
			// later tests can post into it. If accept throws, bobChat stays null.
			public void onInvite(Conference c, InviteMessage m) {
				try { m.accept(this); bobChat = c; } catch (CollaborationException e) { }
			}
		});
	}

	/**
	 * Closing gw first makes the gateway thread's read fail, which ends it; then the server stops.
	 */
	@AfterAll
	static void stop() throws IOException { gw.close(); server.close(); }

	/** alice's settings as the server keeps them (private sunmsgr storage). */
	static Properties savedSettings(TestServer server) throws Exception {
		Properties p = new Properties();
		try (TestServer.Client a = server.client()) {
			// A second raw connection logs in as alice and reads the whole sunmsgr block from
			// private storage.
			String x = a.login("alice", "alice").send("<iq type='get' id='g'><query xmlns='jabber:iq:private'><sunmsgr xmlns='sun:xmpp:properties'/></query></iq>")
					.expect("<sunmsgr.*?</sunmsgr>").group();
			// Each property becomes one entry, e.g. name='x.kept'><value>on the server</value>
			// gives x.kept = "on the server"; an empty value element yields an empty string.
			for (Matcher m = java.util.regex.Pattern.compile("name=['\"]([^'\"]+)['\"]><value>([^<]*)</value>").matcher(x); m.find(); ) p.setProperty(m.group(1), m.group(2));
		}
		return p;
	}

	/**
	 * Waits up to 15 seconds for each next message and discards those that do not match. Since
	 * every string contains "", bobGets("") returns the first message that has content at all.
	 */
	static Message bobGets(String text) throws Exception {
		for (Message m; (m = bobGot.poll(15, TimeUnit.SECONDS)) != null; )
			if (m.getContent() != null && m.getContent().contains(text)) return m;
		throw new AssertionError("bob got no " + text);
	}

	/**
	 * Builds but does not send a message from bob; a null recipient adds none. When file is given,
	 * its text becomes a second part named notes.txt, whatever name the receiver later saves it
	 * under.
	 */
	static Message send(String to, String type, String subject, String content, String file) throws Exception {
		Message m = bob.getNotificationService().createMessage();
		if (to != null) m.addRecipient(to);
		m.setHeader("subject", subject);
		m.setContent(content, type);
		if (file != null) {
			MessagePart p = m.newPart();
			p.setContent(file.getBytes(), null);
			p.setContentName("notes.txt");
			m.addPart(p);
		}
		return m;
	}

	/** Picks the file in the file dialog that opens next. */
	static void choose(File f) throws Exception {
		// Scans all windows for a showing one that holds a file chooser; the lambda returns null
		// until such a window exists.
		JFileChooser fc = await("file dialog", () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, JFileChooser.class, x -> true) != null) return find(w, JFileChooser.class, x -> true);
			return null;
		});
		// Selecting and approving works like the user picking the file and pressing the approve
		// button.
		run(() -> { fc.setSelectedFile(f); fc.approveSelection(); });
	}

	static JDialog dialog(String title) throws Exception {
		return await(title, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog)w).getTitle().contains(title)) return (JDialog)w;
			return null;
		});
	}

	@Test @Order(1)
	void startArgumentsSetLookLocaleOrientationAndBrand() throws Exception {
		// Set by the locale start argument.
		assertEquals(new Locale("de", "CH"), Locale.getDefault());
		// the user's setting in messenger.properties beats the brand's empty one
		assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
		// force_orientation rtl makes the main window lay out right to left.
		assertFalse(edt(() -> main.getComponentOrientation().isLeftToRight()));
	}

	@Test @Order(2)
	void attachmentsInChatBothWaysWithTheSizeLimitAndTheUsersScripts() throws Exception {
		// Starting a chat with bob sends him the invitation that his conference listener accepts.
		run(() -> iIM.startNewChat(UserCache.getPrincipal(new String[] { "bob@localhost" })));
		RoomFrame f = window(RoomFrame.class);
		await("bob in the chat", () -> bobChat);
		// the main window's Window menu lists the chat
		String window = new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator").getString("Communicator_Window");
		// The Window menu is found by its localized text from the communicator bundle.
		JMenu w = edt(() -> { for (int i = 0; i < main.getJMenuBar().getMenuCount(); i++) if (window.equals(main.getJMenuBar().getMenu(i).getText())) return main.getJMenuBar().getMenu(i); return null; });
		// The menu is opened before its items are read and closed again afterwards; the chat must
		// be listed under its frame's title.
		run(() -> w.setSelected(true));
		assertTrue(edt(() -> { for (int i = 0; i < w.getItemCount(); i++) if (w.getItem(i).getText().equals(f.getTitle())) return true; return false; }));
		run(() -> w.setSelected(false));
		File big = home.resolve("big.bin").toFile(), small = home.resolve("small.txt").toFile();
		// The big file has 2048 zero bytes; the small one holds the 10 characters "small file".
		Files.write(big.toPath(), new byte[2048]);
		Files.writeString(small.toPath(), "small file");
		// The attach action's name is the label of its menu item in the chat frame.
		clickLater(menu(f, f.getAttachAction().getValue(Action.NAME).toString()));
		choose(big);
		// With max file size 1, choosing the big file yields only the too-large message and
		// attaches nothing.
		assertEquals(Chat.chatPanelBundle.getString("RoomView_File_Too_Large"), message());
		clickLater(menu(f, f.getAttachAction().getValue(Action.NAME).toString()));
		choose(small);
		JEditorPane editor = await("editor", () -> find(f, JEditorPane.class, x -> x.isEditable()));
		// Typing brb and sending shows the script expansion from scripts.properties in what bob
		// receives.
		run(() -> editor.setText("brb"));
		run(() -> f.getSendAction().actionPerformed(null));
		Message m = bobGets("");
		assertTrue(m.getContent().contains("be right back"), m.getContent());
		// The body is part 0 and the attached file is part 1, with its original name and bytes.
		assertEquals(2, m.getParts().length);
		assertEquals("small.txt", m.getParts()[1].getContentName());
		assertEquals("small file", new String(m.getParts()[1].getBytes(null)));

		// bob's two files are offered to alice one after the other: she ignores the first and saves the second
		for (String name : new String[] { "first.txt", "notes.txt" }) {
			Message back = bobChat.createMessage();
			back.setContent("a file for you");
			MessagePart p = back.newPart();
			p.setContent(("bob's " + name).getBytes(), null);
			p.setContentName(name);
			back.addPart(p);
			bobChat.addMessage(back);
		}
		MessageBox first = window(MessageBox.class);
		// One offer is on screen while the other waits, so the queue holds exactly one entry.
		await("second file queued", () -> ((RoomFrame)f).getRoomViewContainer().msgQueue.size() == 1);
		assertTrue(edt(() -> find(first, JLabel.class, l -> l.getText().contains("first.txt")) != null));
		clickLater(button(first, Chat.chatPanelBundle.getString("Ignore")));
		// The next offer is any shown MessageBox other than the first one.
		MessageBox box = await("second offer", () -> { MessageBox b = shown(MessageBox.class); return b != first ? b : null; });
		clickLater(button(box, Chat.chatPanelBundle.getString("Save")));
		choose(home.resolve("notes.txt").toFile());
		await("saved file", () -> Files.exists(home.resolve("notes.txt")));
		assertEquals("bob's notes.txt", Files.readString(home.resolve("notes.txt")));
		// The ignored first file was never written.
		assertFalse(Files.exists(home.resolve("first.txt")));
		// a received alert offers its file the same way
		bob.getNotificationService().sendMessage(send("alice@localhost", "text/plain", "Minutes", "see the file", "alert file"));
		MessageBox offer = await("alert's offer", () -> { MessageBox b = shown(MessageBox.class); return b != box && b != first ? b : null; });
		clickLater(button(offer, Chat.chatPanelBundle.getString("Save")));
		// Saved under a new name, so the file's own name notes.txt does not matter here.
		choose(home.resolve("minutes.txt").toFile());
		await("saved alert file", () -> Files.exists(home.resolve("minutes.txt")));
		assertEquals("alert file", Files.readString(home.resolve("minutes.txt")));
	}

	@Test @Order(3)
	void emoticonsAndImagesInMessages() throws Exception {
		// bob writes a smiley into the shared chat.
		Message m = bobChat.createMessage();
		m.setContent("hello :-)");
		bobChat.addMessage(m);
		RoomFrame f = window(RoomFrame.class);
		// The read-only editor pane is the transcript; the editable one is the input box.
		JEditorPane transcript = await("transcript", () -> find(f, JEditorPane.class, x -> !x.isEditable()));
		// ":-)" must come out as the smile.png image.
		await("smiley", () -> transcript.getText().contains("smile.png"));

		// Opens the compose window for a message to bob.
		run(() -> iIM.AddMsg(UserCache.getPrincipal(new String[] { "bob@localhost" }), iIM.getAllUsersInBuddyList(), 1));
		AddMsg a = window(AddMsg.class);
		Path png = home.resolve("pic.png");
		// A bundled emoticon image serves as the picture to attach.
		Files.write(png, ToolsTest.class.getResourceAsStream("/com/sun/im/desktop/default/emoticons/wink.png").readAllBytes());
		// a file chosen, then Cancel: nothing goes in
		clickLater(field(a, "btnImage"));
		AddImage chosen = window(AddImage.class);
		clickLater(field(chosen, "btnChoose"));
		choose(png.toFile());
		// Waits until the chosen path shows in the image dialog's path field.
		await("chosen", () -> png.toString().equals(((JTextField)field(chosen, "txtPath")).getText()));
		run(() -> find(chosen, JButton.class, b -> "cancel".equals(b.getActionCommand())).doClick());
		assertFalse(edt(() -> ((JEditorPane)field(a, "txtBody")).getText()).contains("<img"));
		clickLater(field(a, "btnImage"));
		AddImage img = window(AddImage.class);
		// This time the path is typed directly and the dialog confirmed with its ok button.
		run(() -> { try {
			((JTextField)field(img, "txtPath")).setText(png.toString());
			find(img, JButton.class, b -> "ok".equals(b.getActionCommand())).doClick();
		} catch (Exception e) { throw new RuntimeException(e); } });
		// Sending the composed message; bob's copy must contain an img tag and the image as part
		// 1.
		run(() -> find(a, JButton.class, b -> "ok".equals(b.getActionCommand())).doClick());
		Message got = bobGets("pic.png");
		assertTrue(got.getContent().contains("<img"));
		assertEquals("pic.png", got.getParts()[1].getContentName());
	}

	@Test @Order(4)
	void calendarRemindersShowUnlessTurnedOff() throws Exception {
		// A one-event calendar with a summary and a location.
		String ics = "BEGIN:VCALENDAR\nBEGIN:VEVENT\nSUMMARY:Team meeting\nLOCATION:Room 1\n"
				+ "DTSTART:20261218T090000Z\nDTEND:20261218T100000Z\nEND:VEVENT\nEND:VCALENDAR\n";
		Properties p = CurrentUserManager.getCurrentUserProperties();
		// With reminders off, an event whose summary is changed to "Hidden meeting" only leads to
		// a printed line, which is waited for in log.
		iIMPropsUtil.setCalendarReminder(p, false);
		bob.getNotificationService().sendMessage(send("alice@localhost", "text/calendar", "calendar.alarm.event", ics.replace("Team", "Hidden"), null));
		await("turned off", () -> { synchronized (log) { return log.toString().contains("Calendar popup is disabled."); } });
		iIMPropsUtil.setCalendarReminder(p, true);
		bob.getNotificationService().sendMessage(send("alice@localhost", "text/calendar", "calendar.alarm.event", ics, null));
		// The dialog title is the localized alarm title plus " - " and the sender's address.
		String title = new SafeResourceBundle("com.meltatra.im.client.swing.calendar.calendar").getString("calendar.alarm") + " - bob@localhost";
		JDialog d = dialog(title);
		String text = String.valueOf(find(d, JOptionPane.class, x -> true).getMessage());
		assertTrue(text.contains("<b>Team meeting</b>") && text.contains("Room 1"), text);
		// Exactly one dialog has that title, so the event sent while reminders were off produced
		// none.
		assertEquals(1, (long)edt(() -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog && ((JDialog)w).getTitle().equals(title)).count()));
		run(d::dispose);
	}

	@Test @Order(5)
	void settingsAreSavedAndAppliedWithTheBeansPanels() throws Exception {
		clickLater(menu(main, new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator").getString("Communicator_Settings")));
		// The settings dialog, found by its localized title.
		JDialog s = dialog(new SafeResourceBundle("com.meltatra.im.client.swing.swing").getString("Settings_title"));
		run(() -> { try {
			// The archive bean's settings panel is matched by its simple class name; two of its
			// boxes are clicked before OK.
			JPanel archive = find(s, JPanel.class, x -> x.getClass().getSimpleName().equals("ArchiveBeanSettingsPanel"));
			((JCheckBox)field(archive, "chkEnableArchive")).doClick();
			((JCheckBox)field(archive, "chkConferences")).doClick();
			find(s, JButton.class, b -> "ok".equals(b.getActionCommand())).doClick();
		} catch (Exception e) { throw new RuntimeException(e); } });
		// OK closes the dialog.
		assertFalse(s.isShowing());
		assertEquals("on the server", CurrentUserManager.getCurrentUserProperties().getProperty("x.kept"));
		Properties saved = savedSettings(server);
		// The server copy must have archiving and option 2 on and must still hold x.kept, so
		// saving kept keys the dialog does not edit.
		assertTrue(iIMPropsUtil.isArchiveEnabled(saved) && iIMPropsUtil.isArchiveOptionEnabled(saved, 2) && saved.containsKey("x.kept"), saved.toString());

		// a new chat's archive toggle follows the settings; no tray without the native library
		run(() -> iIM.startNewChat(UserCache.getPrincipal(new String[] { "bob@localhost" })));
		// A newly opened chat frame must show a selected toggle button; the lambda returns null
		// until it does.
		await("archive toggle on", () -> { for (Window w : Window.getWindows())
			if (w instanceof RoomFrame && find(w, JToggleButton.class, JToggleButton::isSelected) != null) return true; return null; });
		// The buddy list created no tray.
		assertNull(field(iIM._buddylist, "tray"));
	}

	@Test @Order(5)
	void uncheckingEverythingStopsArchivingEverything() throws Exception {
		// Works on fresh properties, not alice's, so it changes nothing for the other tests.
		Properties p = new Properties();
		iIMPropsUtil.setArchiveEnabled(p, true);
		iIMPropsUtil.setArchiveOptionEnabled(p, 30, true);
		run(() -> { try {
			ArchiveBeanSettingsPanel panel = new ArchiveBeanSettingsPanel();
			panel.loadPreferences(p);
			((JCheckBox)field(panel, "chkEverything")).doClick();
			panel.savePreferences(p);
		} catch (Exception e) { throw new RuntimeException(e); } });
		assertFalse(iIMPropsUtil.isArchiveOptionEnabled(p, 30), p.toString());
	}

	@Test @Order(6)
	void helpOpensThePageUnderTheHelpCodebase() throws Exception {
		run(() -> { try { ((JMenuItem)field(main, "miHelp")).doClick(); } catch (Exception e) { throw new RuntimeException(e); } });
		// The help item prints the page it shows: the help codebase plus "/help.html#mainview".
		synchronized (log) { assertTrue(log.toString().contains("Showing Help page: http://127.0.0.1:1/help/help.html#mainview")); }
	}

	/** The gateway component: its identity, a register form and the registration. */
	static void answerGateway() throws Exception {
		// Captures the iq's attributes in group 1, the query namespace in group 2 and the query
		// body in group 4, which is null for an empty query such as "<query xmlns='...'/>".
		Matcher m = gw.expect("<iq([^>]*)>\\s*<query xmlns=['\"]([^'\"]+)['\"]\\s*(/>|>(.*?)</query>)");
		String ns = m.group(2), q = m.group(4), a = m.group(1), answer = "<query xmlns='" + ns + "'>";
		// Three answers: disco#info gets a gateway identity, a get gets a form asking for username
		// and password, and a set (the registration) is recorded in gwGot and answered with an
		// empty result.
		if (ns.endsWith("disco#info")) answer += "<identity category='gateway' type='x' name='Gateway'/></query>";
		else if (attr(a, "type").equals("get")) answer += "<username/><password/></query>";
		else { gwGot.add(q); answer = ""; }
		// The reply goes back to the sender with the same id, which is how the client matches it
		// to its request.
		gw.send("<iq type='result' from='gw.localhost' to='" + attr(a, "from") + "' id='" + attr(a, "id") + "'>" + answer + "</iq>");
	}

	static String attr(String attrs, String name) {
		// The leading space keeps "id" from matching inside another attribute, e.g. xid='1'. A
		// missing attribute fails the assertion.
		Matcher m = java.util.regex.Pattern.compile(" " + name + "=['\"]([^'\"]+)").matcher(attrs);
		assertTrue(m.find(), attrs);
		return m.group(1);
	}

	@Test @Order(7)
	void registrationWithAGatewayOfTheServer() throws Exception {
		JTree tree = field(main, "tree");
		GatewayTreeNode g = await("gateway", () -> {
			// Depth-first walk of the contact tree; the lambda returns the first gateway node
			// found, or null before the gateway appears.
			for (Enumeration<?> e = ((DefaultMutableTreeNode)tree.getModel().getRoot()).depthFirstEnumeration(); e.hasMoreElements(); ) {
				Object o = e.nextElement();
				if (o instanceof GatewayTreeNode) return (GatewayTreeNode)o;
			}
			return null;
		});
		// Register acts on the selected node, so the gateway is selected first.
		run(() -> { try { tree.setSelectionPath(new TreePath(g.getPath())); ((JMenuItem)field(main, "miRegister")).doClick(); } catch (Exception e) { throw new RuntimeException(e); } });
		ServiceRegistrationPanel p = window(ServiceRegistrationPanel.class);
		run(() -> { try {
			((JTextField)field(p, "txtUID")).setText("alice-gw");
			((JPasswordField)field(p, "txtPasswd")).setText("pw");
			find(p, JButton.class, b -> "ok".equals(b.getActionCommand())).doClick();
		} catch (Exception e) { throw new RuntimeException(e); } });
		// The set query that the gateway thread recorded must carry the entered username and
		// password.
		assertTrue(gwGot.poll(15, TimeUnit.SECONDS).matches("(?s).*<username>alice-gw</username>\\s*<password>pw</password>.*"));
		// The confirmation names the gateway by its configured name, "Gateway".
		assertEquals(new SafeResourceBundle("com.meltatra.im.client.swing.login.login").getString("service_registered").replace("__MACRO__", "Gateway"), message());
	}

	@Test @Order(8)
	void anAdministratorCreatesAUserAccount() throws Exception {
		// Opens the account-creation dialog as an administrator.
		run(iIM::openUserAdmin);
		RegisterDialog r = window(RegisterDialog.class);
		run(() -> { try {
			((JTextField)field(r, "txtUserName")).setText("erin");
			((JPasswordField)field(r, "txtUserPassword")).setText("pw");
			((JPasswordField)field(r, "txtRetypePassword")).setText("pw");
			find(r, JButton.class, b -> "ok".equals(b.getActionCommand())).doClick();
		} catch (Exception e) { throw new RuntimeException(e); } });
		// The resulting message mentions the server address the client is connected to.
		assertTrue(message().contains("127.0.0.1:" + server.clientPort));
		// Logging in as erin on a raw connection shows that the account exists.
		server.client().login("erin", "pw").close();
	}

	@Test @Order(9)
	void connectionLossThenLogInAgain() throws Exception {
		// Stopping the server must put the offline text into the main window's title.
		server.stop();
		await("offline", () -> main.getTitle().contains(Communicator.getOfflineText()) ? true : null);
		server.start();
		// After the restart, Log On Again brings back the login dialog.
		clickLater(menu(main, new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator").getString("Communicator_ReLogOn")));
		LoginTest.logIn(window(LoginDialog.class), "alice", "alice", false);
		// A successful login opens a new main window that is a different object from main.
		await("new main window", () -> { Communicator c = shown(Communicator.class); return c != main ? c : null; });
	}
}
