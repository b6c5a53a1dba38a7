/*
 * Tests conference rooms. alice uses the client's windows, started with autojoin for one real and
 * one unknown room, autoinvite for carol and moderated chat on, while bob and carol use
 * CollaborationSession objects from the client API. Each listener made by listener(name) writes a
 * line such as "carol invited to ... by ..." into the shared queue saw, and seen consumes lines
 * until one matches, so tests assert on what the other users experienced. The tests share static
 * state and run in @Order, with two tests at order 1; later tests build on the lounge room created
 * at order 3.
 */
package com.meltatra.im.client;

import static com.meltatra.im.client.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.swing.chat.bean.RoomEditorViewBean;
import com.meltatra.im.client.swing.chat.bean.RoomFrame;
import com.meltatra.im.client.swing.chat.bean.RoomView;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.config.DestinationAdmin;
import com.meltatra.im.client.swing.dialogs.AddDestination;
import com.meltatra.im.client.swing.dialogs.AddRoomDialog;
import com.meltatra.im.client.swing.dialogs.InviteUsers;
import com.meltatra.im.client.swing.login.LoginDialog;
import com.meltatra.im.server.TestServer;
import com.sun.im.service.*;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.nio.file.*;
import java.util.Arrays;
import java.util.concurrent.*;
import javax.swing.*;
import javax.swing.text.AbstractDocument;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Rooms: alice in the client's windows (started with autojoin and autoinvite), bob and carol on the client API. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RoomsTest {
	@TempDir static Path dir;
	static TestServer server;
	static Communicator main;
	static JList<Object> rooms;
	static CollaborationSession bob, carol;
	/**
	 * Every listener writes to this queue; seen removes each line it reads, so lines skipped
	 * before a match are gone for later calls.
	 */
	static final BlockingQueue<String> saw = new LinkedBlockingQueue<>();
	static Conference cafe;

	static CollaborationSession user(String name) throws Exception {
		// The session uses the resource "api" under the user's name; the conference service gets a
		// listener that accepts invitations, and OPEN presence makes the user available.
		CollaborationSession s = new CollaborationSessionFactory().getSession("127.0.0.1:" + server.clientPort, name + "/api", name, e -> { });
		s.getConferenceService().initialize(listener(name));
		s.getPresenceService().publish("OPEN", "");
		return s;
	}

	static ConferenceListener listener(String name) {
		return new ConferenceListener() {
			public void onMessageAdded(Conference c, Message m) {
				// Records the first part's content; if reading it throws, the exception goes into
				// the line instead, so a failure shows up in seen.
				try { saw.add(name + " read " + ((MessagePart)m.getParts()[0]).getContent()); } catch (Exception e) { saw.add(name + " read?? " + e); }
			}
			public void onUserJoined(Conference c, String uid) { saw.add(name + " saw " + uid + " join"); }
			public void onUserLeft(Conference c, String uid) { }
			public void onInvite(Conference c, InviteMessage m) {
				// The destination is cut at its first "-", so the private room from autoinvite
				// reads as "private" in the expected line.
				saw.add(name + " invited to " + c.getDestination().replaceAll("-.*", "") + " by " + m.getOriginator());
				// Accepting with the same listener means an invited user joins at once and keeps
				// reporting.
				try { m.accept(this); } catch (CollaborationException e) { saw.add(name + " failed to join " + e); }
			}
		};
	}

	/** The next thing seen that starts with the pattern. */
	static String seen(String regex) throws InterruptedException {
		String skipped = "";
		// Waits up to 15 seconds for each line and keeps non-matching lines for the failure
		// message; lookingAt anchors the pattern only at the start.
		for (String s; (s = saw.poll(15, TimeUnit.SECONDS)) != null; skipped += s + "; ")
			if (java.util.regex.Pattern.compile(regex).matcher(s).lookingAt()) return s;
		throw new AssertionError("nobody saw " + regex + ", only " + skipped);
	}

	@BeforeAll
	static void logIn() throws Exception {
		Files.createDirectories(dir.resolve("srv/config"));
		// Three accounts, each with its password equal to its name.
		Files.writeString(dir.resolve("srv/config/passwd"), "alice:alice:Alice:staff\nbob:bob:Bob:staff\ncarol:carol:Carol:staff\n");
		server = server(dir.resolve("srv"));
		bob = user("bob");
		carol = user("carol");
		// bob owns cafe, public with WRITE as the default, which is why alice cannot moderate it
		// in moderateKeepsVisitorsQuiet.
		cafe = bob.getConferenceService().setupPublicConference("cafe", listener("bob"), Conference.WRITE);
		// nosuch is not a real room; the first test checks that it gets no room view.
		start(dir.resolve("home"), "server=127.0.0.1:" + server.clientPort, "autojoin=cafe@muc.localhost,nosuch@muc.localhost",
				"autoinvite=carol@localhost", "modchat_enable=true");
		LoginTest.logIn(window(LoginDialog.class), "alice", "alice", false);
		main = window(Communicator.class);
		rooms = field(Communicator.getRoomListPanel(), "lstRooms");
	}

	@AfterAll
	static void stop() { server.close(); }

	static RoomView view(String room) throws Exception {
		return await("room " + room, () -> iIM.getRoomViewFor(room));
	}

	/** What the room shows (call these on the event thread). */
	static String transcript(RoomView v) throws Exception {
		JEditorPane t = field(v, "txtTranscript");
		// The full text of the transcript document.
		return t.getDocument().getText(0, t.getDocument().getLength());
	}

	static void say(RoomView v, String text) throws Exception {
		RoomEditorViewBean editor = find(v, RoomEditorViewBean.class, x -> true);
		JTextPane t = editor.getTextEditorField();
		// Brings the room's tab forward and sends FOCUS_GAINED to the editor before typing, then
		// presses the editor's default button to send.
		run(() -> { ((JTabbedPane)v.getParent()).setSelectedComponent(v); t.dispatchEvent(new java.awt.event.FocusEvent(t, java.awt.event.FocusEvent.FOCUS_GAINED));
			t.setText(text); editor.getDefaultButton().doClick(); });
	}

	static String[] people(RoomView v) throws Exception {
		Object model = field(v, "userModel");
		// getUserList is called by name through reflection on whatever class userModel has.
		return (String[])model.getClass().getMethod("getUserList").invoke(model);
	}

	/** The room list's rows as drawn (call on the event thread). */
	static String listed() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < rooms.getModel().getSize(); i++)
			b.append(((JLabel)rooms.getCellRenderer().getListCellRendererComponent(rooms, rooms.getModel().getElementAt(i), i, false, false)).getText()).append(';');
		return b.toString();
	}

	static Window dialog(Class<? extends Window> type, Runnable open) throws Exception {
		// The opener is queued so that a modal dialog it shows does not hold up the test thread.
		SwingUtilities.invokeLater(open);
		return window(type);
	}

	@Test @Order(1)
	void autojoinedRoomTalksAndAutoinviteReachesCarol() throws Exception {
		RoomView v = view("cafe@muc.localhost");
		// autoinvite sends carol into a private room with alice as the one inviting.
		assertEquals("carol invited to private by alice@localhost", seen("carol invited"));
		await("bob listed", () -> String.join(",", people(v)).contains("bob@localhost"));
		Message m = cafe.createMessage();
		m.setContent("hi alice");
		cafe.addMessage(m);
		await("bob's words", () -> transcript(v).contains("hi alice"));
		say(v, "hello cafe");
		await("own words", () -> transcript(v).contains("hello cafe"));
		seen("bob read .*hello cafe");
		// The transcript must not mention "owner"; alice, a member, enters without reading the
		// room's configuration.
		assertFalse(edt(() -> transcript(v)).contains("owner"), "a member may enter without reading the room's configuration");
		assertNull(edt(() -> iIM.getRoomViewFor("nosuch@muc.localhost")), "the unknown autojoin room is skipped");
	}

	@Test @Order(1)
	void focusChangesAndKeysLeaveOneSendListener() throws Exception {
		RoomEditorViewBean bean = find(view("cafe@muc.localhost"), RoomEditorViewBean.class, x -> true);
		JTextPane t = bean.getTextEditorField();
		// Three rounds of focus gained, key press and focus lost must leave exactly one
		// MessageDocumentListener on the editor's document.
		long n = edt(() -> {
			for (int i = 0; i < 3; i++) {
				t.dispatchEvent(new FocusEvent(t, FocusEvent.FOCUS_GAINED));
				bean.keyPressed(new KeyEvent(t, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
				t.dispatchEvent(new FocusEvent(t, FocusEvent.FOCUS_LOST));
			}
			return Arrays.stream(((AbstractDocument)t.getDocument()).getDocumentListeners())
					.filter(l -> l.getClass().getSimpleName().equals("MessageDocumentListener")).count();
		});
		assertEquals(1, n);
	}

	@Test @Order(2)
	void subscribeListsParticipantsAndUnsubscribe() throws Exception {
		AddRoomDialog d = (AddRoomDialog)dialog(AddRoomDialog.class, () -> { try { ((JMenuItem)field(main, "miSubscribeRoom")).doClick(); } catch (Exception e) { } });
		JList<?> found = field(d, "lstRooms");
		// The search finds exactly one room here: cafe, since nosuch does not exist and lounge is
		// created only later.
		await("cafe found", () -> found.getModel().getSize() == 1);
		run(() -> { found.setSelectedIndex(0); find(d, JButton.class, b -> "ok".equals(b.getActionCommand())).doClick(); });
		assertEquals("cafe@muc.localhost (2);", edt(() -> listed()));
		// Subscribing stores one conference entry in the personal store; unsubscribing below
		// brings the count back to zero.
		assertEquals(1, Manager._personalStoreSession.getEntries("conference").size());

		run(() -> { ((JTabbedPane)Communicator.getRoomListPanel().getParent()).setSelectedComponent(Communicator.getRoomListPanel()); rooms.setSelectedIndex(0); });
		// The Delete key on the selected row asks for confirmation, and answering YES removes the
		// row.
		SwingUtilities.invokeLater(() -> rooms.dispatchEvent(new KeyEvent(rooms, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, '\u007f')));
		JOptionPane ask = await("confirm", () -> { for (Window w : Window.getWindows()) if (w.isShowing()) { JOptionPane o = find(w, JOptionPane.class, x -> true); if (o != null) return o; } return null; });
		run(() -> ask.setValue(JOptionPane.YES_OPTION));
		await("unlisted", () -> !listed().contains("cafe"));
		assertEquals(0, Manager._personalStoreSession.getEntries("conference").size());
		// the empty list asks to subscribe; yes opens the room search
		SwingUtilities.invokeLater(() -> main.tellUserToSubscribe(null));
		assertFalse(message().isEmpty());
		run(window(AddRoomDialog.class)::dispose);
	}

	@Test @Order(3)
	void createRoomWithItsAccessAndExistingNameIsReported() throws Exception {
		create("lounge");
		await("lounge listed", () -> listed().contains("lounge@muc.localhost"));
		// Index 0 in the create dialog gives the new room WRITE as its default privilege, and
		// bob's session can see the room.
		assertEquals(Conference.WRITE, Manager._conferenceSession.getPublicConference("lounge").getDefaultPrivilege());
		assertNotNull(bob.getConferenceService().getPublicConference("lounge"));
		// A second lounge and bob's cafe are both refused with the same message.
		create("lounge");
		assertEquals("Room name already in use", message());
		create("cafe");
		assertEquals("Room name already in use", message());
		// The flag is static, so it is restored in finally; the tests after this one still depend
		// on room management being allowed.
		Manager.ALLOW_ROOM_MANAGEMENT = false;
		try {
			SwingUtilities.invokeLater(() -> { try { ((JMenuItem)field(main, "miNewRoom")).doClick(); } catch (Exception e) { } });
			assertEquals(iIM.ID_NO_PRIVILEGE, message());
		} finally { Manager.ALLOW_ROOM_MANAGEMENT = true; }
	}

	/** New Room with write access (the dialog offers read first). */
	static void create(String name) throws Exception {
		AddDestination d = (AddDestination)dialog(AddDestination.class, () -> { try { ((JMenuItem)field(main, "miNewRoom")).doClick(); } catch (Exception e) { } });
		run(() -> { try {
			((JTextField)field(d, "txtDestinationName")).setText(name);
			((JComboBox<?>)field(d, "cmbDefaultAccess")).setSelectedIndex(0);
			find(d, JButton.class, b -> "ok".equals(b.getActionCommand())).doClick();
		} catch (Exception e) { throw new RuntimeException(e); } });
	}

	static void enter(String room) throws Exception {
		run(() -> {
			for (int i = 0; i < rooms.getModel().getSize(); i++)
				if (((Conference)rooms.getModel().getElementAt(i)).getDestination().equals(room)) rooms.setSelectedIndex(i);
			java.awt.Rectangle r = rooms.getCellBounds(rooms.getSelectedIndex(), rooms.getSelectedIndex());
			rooms.dispatchEvent(new java.awt.event.MouseEvent(rooms, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 2, false));
		});
	}

	static void pick(InviteUsers d, String who) throws Exception {
		run(() -> { try {
			((JTextField)field(d, "txtSearch")).setText(who);
			((JButton)field(d, "btnSearch")).doClick();
			((JList<?>)field(d, "lstFound")).setSelectedIndex(0);
			((JButton)field(d, "btnAdd")).doClick();
			find(d, JButton.class, b -> "ok".equals(b.getActionCommand())).doClick();
		} catch (Exception e) { throw new RuntimeException(e); } });
	}

	@Test @Order(4)
	void inviteOthersIntoTheRoom() throws Exception {
		enter("lounge@muc.localhost");
		RoomView v = view("lounge@muc.localhost");
		// The invite dialog is opened from the room's Invite button; carol's listener accepts, so
		// she joins the room.
		pick((InviteUsers)dialog(InviteUsers.class, () -> { try { ((JButton)field(v, "btnInvite")).doClick(); } catch (Exception e) { } }), "carol");
		assertEquals("carol invited to lounge@muc.localhost by alice@localhost", seen("carol invited"));
		await("carol in", () -> String.join(",", people(v)).contains("carol@localhost"));
	}

	@Test @Order(5)
	void anInvitationIsShownAndAccepted() throws Exception {
		// bob's private conference has MANAGE; the invitation shown to alice must name bob and the
		// reason, and once she accepts, bob sees her join.
		Conference p = bob.getConferenceService().setupConference(listener("bob"), Conference.MANAGE);
		p.invite("alice@localhost", "come in");
		String ask = message();
		assertTrue(ask.contains("bob") && ask.contains("come in"), ask);
		assertEquals("bob saw alice@localhost join", seen("bob saw alice"));
		RoomView v = view(p.getDestination());
		await("bob in", () -> String.join(",", people(v)).contains("bob@localhost"));
	}

	@Test @Order(6)
	void moderateKeepsVisitorsQuiet() throws Exception {
		RoomView c = view("cafe@muc.localhost");
		JMenuItem cm = field(SwingUtilities.getWindowAncestor(c), "miModerate");
		run(() -> ((JTabbedPane)c.getParent()).setSelectedComponent(c));
		// cafe belongs to bob, so Moderate is disabled there; lounge was created by alice, so it
		// is enabled there.
		assertFalse(edt(() -> cm.isEnabled()), "only an owner may moderate");
		RoomView v = view("lounge@muc.localhost");
		RoomFrame f = (RoomFrame)SwingUtilities.getWindowAncestor(v);
		JMenuItem mod = field(f, "miModerate");
		run(() -> ((JTabbedPane)v.getParent()).setSelectedComponent(v));
		assertTrue(edt(() -> mod.isEnabled()), "the owner may moderate");
		// Moderating lowers lounge's default privilege to READ and adds the moderated marker to
		// the frame title.
		run(mod::doClick);
		Conference lounge = Manager._conferenceSession.getPublicConference("lounge");
		assertEquals(Conference.READ, lounge.getDefaultPrivilege());
		assertTrue(f.getTitle().contains(Chat.chatPanelBundle.getString("ChatFrame_Moderated")), f.getTitle());
		Conference bl = bob.getConferenceService().getPublicConference("lounge");
		bl.join(listener("bob"));
		await("bob in", () -> String.join(",", people(v)).contains("bob@localhost"));
		Message m = bl.createMessage();
		m.setContent("muted");
		// bob joined while the room is moderated; his "muted" message must never reach the
		// transcript.
		bl.addMessage(m);
		// a visitor's message waits for alice, the moderator: accepted it is posted, rejected it is not
		try (TestServer.Client raw = server.client().login("carol", "carol")) {
			// carol joins as a raw visitor and receives the moderation start element; her messages
			// go to alice for approval first.
			raw.send("<presence to='lounge@muc.localhost/visitor'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
			raw.expect("<start xmlns=\"sun:xmpp:moderation\"/>");
			raw.send("<message to='lounge@muc.localhost/alice@localhost' type='chat'><body>please post</body><x xmlns='sun:xmpp:moderation'/></message>");
			String ask = message();
			assertTrue(ask.contains("visitor") && ask.contains("please post"), ask);
			seen("bob read please post");
			// After the prompt, bob reads "please post" and carol gets an accepted action; the
			// prompt for "rude" is answered NO, which sends a rejected action.
			raw.expect("<body>please post</body><x xmlns=\"sun:xmpp:moderation\"><action type=\"accepted\"/>");
			raw.send("<message to='lounge@muc.localhost/alice@localhost' type='chat'><body>rude</body><x xmlns='sun:xmpp:moderation'/></message>");
			JOptionPane no = await("rude asked", () -> { for (Window w : Window.getWindows()) if (w.isShowing()) { JOptionPane o = find(w, JOptionPane.class, x -> true); if (o != null) return o; } return null; });
			run(() -> no.setValue(JOptionPane.NO_OPTION));
			raw.expect("<body>rude</body><x xmlns=\"sun:xmpp:moderation\"><action type=\"rejected\"/>");
			// Clicking Moderate again stops moderation; carol gets the stop element and the
			// default goes back to WRITE.
			run(mod::doClick);
			raw.expect("<stop xmlns=\"sun:xmpp:moderation\"/>");
		}
		assertEquals(Conference.WRITE, lounge.getDefaultPrivilege());
		bl.leave();
		// bob leaves and rejoins once moderation is off, after which his "heard" reaches the
		// transcript.
		bl.join(listener("bob"));
		m = bl.createMessage();
		m.setContent("heard");
		bl.addMessage(m);
		await("heard", () -> transcript(v).contains("heard"));
		assertTrue(edt(() -> transcript(v)).contains("please post"));
		assertFalse(edt(() -> transcript(v)).matches("(?s).*(muted|rude).*"));
	}

	@Test @Order(7)
	void adminSetsPrivilegesAndDeletesOnlyManagedRooms() throws Exception {
		DestinationAdmin a = (DestinationAdmin)dialog(DestinationAdmin.class, () -> { try { ((JMenuItem)field(main, "miManageRooms")).doClick(); } catch (Exception e) { } });
		assertEquals("Manage Conference Rooms", a.getTitle());
		JList<?> list = field(a, "lstDestinations");
		assertEquals("lounge@muc.localhost", edt(() -> { StringBuilder b = new StringBuilder();
			for (int i = 0; i < list.getModel().getSize(); i++) b.append(((Conference)list.getModel().getElementAt(i)).getDestination());
			// Only lounge is listed: the dialog offers only rooms alice manages, and cafe is
			// bob's.
			return b.toString(); }), "bob's cafe is not alice's to manage");
		run(() -> list.setSelectedIndex(0));
		pick((InviteUsers)dialog(InviteUsers.class, () -> { try { ((JButton)field(a, "btnAdd")).doClick(); } catch (Exception e) { } }), "bob");
		JTable t = field(a, "tblUsers");
		run(() -> { try {
			assertEquals(1, t.getRowCount());
			assertNotNull(((JLabel)t.prepareRenderer(t.getCellRenderer(0, 0), 0, 0)).getIcon(), "the type is an icon");
			assertTrue(String.valueOf(t.getValueAt(0, 1)).contains("bob@localhost"));
			// The third column edits the user's access; editor index 2 followed by Apply gives bob
			// WRITE on lounge.
			t.editCellAt(0, 2);
			((JComboBox<?>)t.getEditorComponent()).setSelectedIndex(2);
			find(a, JButton.class, b -> "apply".equals(b.getActionCommand())).doClick();
		} catch (Exception e) { throw new RuntimeException(e); } });
		assertEquals(Integer.valueOf(Conference.WRITE), Manager._conferenceSession.getPublicConference("lounge").listPrivileges().get("bob@localhost"));
		// Deleting lounge removes it on the server, as bob's lookup shows, and from alice's room
		// list.
		run(() -> { try { ((JButton)field(a, "btnDelRoom")).doClick(); } catch (Exception e) { throw new RuntimeException(e); } });
		await("lounge gone", () -> bob.getConferenceService().getPublicConference("lounge") == null);
		await("unlisted", () -> !listed().contains("lounge"));

		// alice subscribes to cafe, then bob closes it; after a refresh the list no longer shows
		// it.
		RoomManager.subscribe(Manager._conferenceSession.getPublicConference("cafe"));
		cafe.close();
		run(() -> Communicator.getRoomListPanel().refresh());
		assertFalse(edt(() -> listed()).contains("cafe"), "a favourite its owner deleted is dropped");
	}
}
