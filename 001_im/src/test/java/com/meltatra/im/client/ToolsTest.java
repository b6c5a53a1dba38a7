package com.meltatra.im.client;

import static com.meltatra.im.client.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.AddMsg;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.swing.archive.ArchiveBean;
import com.meltatra.im.client.swing.chat.bean.RoomFrame;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.dialogs.AddImage;
import com.meltatra.im.client.swing.dialogs.MessageBox;
import com.meltatra.im.client.swing.login.LoginDialog;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.meltatra.im.server.TestServer;
import com.sun.im.service.*;
import java.awt.Window;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import javax.swing.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Start arguments, attachments, images and emoticons, the beans, settings, help and reconnect: alice in the client, bob on the API. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ToolsTest {
	@TempDir static Path dir;
	static Path home;
	static TestServer server;
	static Communicator main;
	static CollaborationSession bob;
	static final BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
	static Conference bobChat;
	static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	@BeforeAll
	static void logIn() throws Exception {
		server = server(dir.resolve("srv"));
		home = dir.resolve("home");
		Files.createDirectories(home.resolve(".sunmsgr"));
		Files.writeString(home.resolve(".sunmsgr/messenger.properties"), "messenger.lookandfeel=javax.swing.plaf.nimbus.NimbusLookAndFeel\n");
		PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) { out.write(b); synchronized (log) { log.write(b); } }
		}, true));
		start(home, "server", "127.0.0.1:" + server.clientPort, "locale", "de_CH", "force_orientation", "rtl", "debug", "true",
				"mbean", ArchiveBean.class.getName(), "help_codebase", "http://127.0.0.1:1/help", "-maxfilesize", "1");
		LoginTest.logIn(window(LoginDialog.class), "alice", "alice", false);
		main = window(Communicator.class);
		bob = new CollaborationSessionFactory().getSession("127.0.0.1:" + server.clientPort, "bob/api", "bob", e -> { });
		bob.getNotificationService().initialize(bobGot::add);
		bob.getPresenceService().initialize(new PresenceListener() {
			public void onPresence(String a, String s, String note) { }
			public void onSubscribeRequest(String a) { }
		});
		bob.getPresenceService().publish("OPEN", "here");
		bob.getConferenceService().initialize(new ConferenceListener() {
			public void onMessageAdded(Conference c, Message m) { bobGot.add(m); }
			public void onUserJoined(Conference c, String uid) { }
			public void onUserLeft(Conference c, String uid) { }
			public void onInvite(Conference c, InviteMessage m) {
				try { m.accept(this); bobChat = c; } catch (CollaborationException e) { }
			}
		});
	}

	@AfterAll
	static void stop() { server.close(); }

	static Message bobGets(String text) throws Exception {
		for (Message m; (m = bobGot.poll(15, TimeUnit.SECONDS)) != null; )
			if (m.getContent() != null && m.getContent().contains(text)) return m;
		throw new AssertionError("bob got no " + text);
	}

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
		JFileChooser fc = await("file dialog", () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, JFileChooser.class, x -> true) != null) return find(w, JFileChooser.class, x -> true);
			return null;
		});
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
		assertEquals(new Locale("de", "CH"), Locale.getDefault());
		// the user's setting in messenger.properties beats the brand's empty one
		assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
		assertFalse(edt(() -> main.getComponentOrientation().isLeftToRight()));
		assertEquals("3.0.1", iIM.VERSION);
	}

	@Test @Order(2)
	void attachmentsInChatBothWaysWithTheSizeLimit() throws Exception {
		iIM.startNewChat(UserCache.getPrincipal(new String[] { "bob@localhost" }));
		RoomFrame f = window(RoomFrame.class);
		await("bob in the chat", () -> bobChat);
		File big = home.resolve("big.bin").toFile(), small = home.resolve("small.txt").toFile();
		Files.write(big.toPath(), new byte[2048]);
		Files.writeString(small.toPath(), "small file");
		clickLater(menu(f, f.getAttachAction().getValue(Action.NAME).toString()));
		choose(big);
		assertEquals(Chat.chatPanelBundle.getString("RoomView_File_Too_Large"), message());
		clickLater(menu(f, f.getAttachAction().getValue(Action.NAME).toString()));
		choose(small);
		run(() -> f.getSendAction().actionPerformed(null));
		Message m = bobGets("");
		assertEquals(2, m.getParts().length);
		assertEquals("small.txt", m.getParts()[1].getContentName());
		assertEquals("small file", new String(m.getParts()[1].getBytes(null)));

		// bob's file is offered to alice; she saves it into her home folder
		Message back = bobChat.createMessage();
		back.setContent("a file for you");
		MessagePart p = back.newPart();
		p.setContent("bob's notes".getBytes(), null);
		p.setContentName("notes.txt");
		back.addPart(p);
		bobChat.addMessage(back);
		MessageBox box = window(MessageBox.class);
		clickLater(button(box, Chat.chatPanelBundle.getString("Save")));
		choose(home.resolve("notes.txt").toFile());
		await("saved file", () -> Files.exists(home.resolve("notes.txt")));
		assertEquals("bob's notes", Files.readString(home.resolve("notes.txt")));
	}

	@Test @Order(3)
	void emoticonsAndImagesInMessages() throws Exception {
		Message m = bobChat.createMessage();
		m.setContent("hello :-)");
		bobChat.addMessage(m);
		RoomFrame f = window(RoomFrame.class);
		JEditorPane transcript = await("transcript", () -> find(f, JEditorPane.class, x -> !x.isEditable()));
		await("smiley", () -> transcript.getText().contains("smile.png"));

		run(() -> iIM.AddMsg(UserCache.getPrincipal(new String[] { "bob@localhost" }), iIM.getAllUsersInBuddyList(), 1));
		AddMsg a = window(AddMsg.class);
		clickLater(field(a, "btnImage"));
		AddImage img = window(AddImage.class);
		Path png = home.resolve("pic.png");
		Files.write(png, ToolsTest.class.getResourceAsStream("/com/sun/im/desktop/default/emoticons/wink.png").readAllBytes());
		run(() -> { try {
			((JTextField)field(img, "txtPath")).setText(png.toString());
			find(img, JButton.class, b -> "ok".equals(b.getActionCommand())).doClick();
		} catch (Exception e) { throw new RuntimeException(e); } });
		run(() -> find(a, JButton.class, b -> "ok".equals(b.getActionCommand())).doClick());
		Message got = bobGets("pic.png");
		assertTrue(got.getContent().contains("<img"));
		assertEquals("pic.png", got.getParts()[1].getContentName());
	}

	@Test @Order(4)
	void calendarRemindersShowUnlessTurnedOff() throws Exception {
		String ics = "BEGIN:VCALENDAR\nBEGIN:VEVENT\nSUMMARY:Team meeting\nLOCATION:Room 1\n"
				+ "DTSTART:20261218T090000Z\nDTEND:20261218T100000Z\nEND:VEVENT\nEND:VCALENDAR\n";
		Properties p = CurrentUserManager.getCurrentUserProperties();
		iIMPropsUtil.setCalendarReminder(p, false);
		bob.getNotificationService().sendMessage(send("alice@localhost", "text/calendar", "calendar.alarm.event", ics.replace("Team", "Hidden"), null));
		await("turned off", () -> { synchronized (log) { return log.toString().contains("Calendar popup is disabled."); } });
		iIMPropsUtil.setCalendarReminder(p, true);
		bob.getNotificationService().sendMessage(send("alice@localhost", "text/calendar", "calendar.alarm.event", ics, null));
		String title = new SafeResourceBundle("com.meltatra.im.client.swing.calendar.calendar").getString("calendar.alarm") + " - bob@localhost";
		JDialog d = dialog(title);
		String text = String.valueOf(find(d, JOptionPane.class, x -> true).getMessage());
		assertTrue(text.contains("<b>Team meeting</b>") && text.contains("Room 1"), text);
		assertEquals(1, (long)edt(() -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog && ((JDialog)w).getTitle().equals(title)).count()));
		run(d::dispose);
	}

	@Test @Order(5)
	void settingsAreSavedAndAppliedWithTheBeansPanels() throws Exception {
		clickLater(menu(main, new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator").getString("Communicator_Settings")));
		JDialog s = dialog(new SafeResourceBundle("com.meltatra.im.client.swing.swing").getString("Settings_title"));
		run(() -> { try {
			JPanel archive = find(s, JPanel.class, x -> x.getClass().getSimpleName().equals("ArchiveBeanSettingsPanel"));
			((JCheckBox)field(archive, "chkEnableArchive")).doClick();
			((JCheckBox)field(archive, "chkConferences")).doClick();
			find(s, JButton.class, b -> "ok".equals(b.getActionCommand())).doClick();
		} catch (Exception e) { throw new RuntimeException(e); } });
		assertFalse(s.isShowing());
		Properties saved = new Properties();
		try (InputStream in = Files.newInputStream(home.resolve(".sunmsgr/alice@localhost.properties"))) { saved.load(in); }
		assertTrue(iIMPropsUtil.isArchiveEnabled(saved) && iIMPropsUtil.isArchiveOptionEnabled(saved, 2), saved.toString());

		// a new chat's archive toggle follows the settings; no tray without the native library
		iIM.startNewChat(UserCache.getPrincipal(new String[] { "bob@localhost" }));
		await("archive toggle on", () -> { for (Window w : Window.getWindows())
			if (w instanceof RoomFrame && find(w, JToggleButton.class, JToggleButton::isSelected) != null) return true; return null; });
		assertNull(field(iIM._buddylist, "tray"));
	}

	@Test @Order(6)
	void helpOpensThePageUnderTheHelpCodebase() throws Exception {
		run(() -> { try { ((JMenuItem)field(main, "miHelp")).doClick(); } catch (Exception e) { throw new RuntimeException(e); } });
		synchronized (log) { assertTrue(log.toString().contains("Showing Help page: http://127.0.0.1:1/help/help.html#mainview")); }
	}

	@Test @Order(7)
	void connectionLossThenLogInAgain() throws Exception {
		server.stop();
		await("offline", () -> main.getTitle().contains(Communicator.getOfflineText()) ? true : null);
		server.start();
		clickLater(menu(main, new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator").getString("Communicator_ReLogOn")));
		LoginTest.logIn(window(LoginDialog.class), "alice", "alice", false);
		await("new main window", () -> { Communicator c = shown(Communicator.class); return c != main ? c : null; });
	}
}
