/*
 * Drives the client API (sessions, presence, personal store, conferences, news channels,
 * notifications and registration) against one server. The server starts once for the class with a
 * keystore and a calendar component configured. Events turns listener callbacks into queued arrays
 * that tests wait for with next(), and login() follows one fixed sequence for every user session.
 * The tests share the server and its stored data, so several remove what they stored before
 * logging out. loginAndItsFailures stops the server and starts it again on the same ports and
 * config.
 */
package com.sun.im.service.xmpp;

import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.im.server.TestServer;
import com.sun.im.service.*;
import java.io.OutputStream;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The client API over XMPP, driven as the client's Manager drives it, against the server on loopback. */
class XMPPServicesTest {
	@TempDir static Path dir;
	static TestServer server;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(dir.resolve("config"));
		// TestServer copies the shipped passwd only when none exists, so these three users are the
		// ones the server knows.
		Files.writeString(dir.resolve("config/passwd"), "ann:ann:Ann:\nben:ben:Ben:\ncy:cy:Cy:\n");
		Path keystore = dir.resolve("keystore.jks");
		// Unlike SSLTest, no store type is given, so keytool uses its default type.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-keystore", keystore.toString(), "-storepass", "changeit",
				"-keypass", "changeit").redirectErrorStream(true).start();
		p.getInputStream().transferTo(OutputStream.nullOutputStream());
		assertEquals(0, p.waitFor());
		// The component's address and password configured here are what
		// aComponentSendsACalendarNotification logs in with on the server port.
		server = new TestServer(dir, "iim_server.sslkeystore=" + keystore,
				"iim_server.keystorepasswordfile=" + Files.writeString(dir.resolve("sslpassword.conf"), "changeit\n"), "iim_server.components=cal", "iim_server.components.cal.jid=agent-calendar.localhost",
				"iim_server.components.cal.password=secret").start();
		// The host:port form that getSession and register take.
		url = "localhost:" + server.clientPort;
	}

	@AfterAll
	static void stop() { server.close(); }

	/** Records what the services tell their listeners; next() waits for an event of a kind. */
	static class Events implements ConferenceListener, PresenceListener, NotificationListener, CollaborationSessionListener {
		/**
		 * A thread-safe queue, because the services call the listeners on their own threads while
		 * the test thread waits in next().
		 */
		final BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
		/** The next event of this kind that holds these values. */
		Object[] next(String kind, Object... values) throws InterruptedException {
			// One 10 s deadline covers the whole search. Events that do not match are dropped, so
			// a later next() cannot see them. Once time is used up, poll returns null and the
			// assertion fails.
			for (long end = System.currentTimeMillis() + 10000; ; ) {
				Object[] e = q.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				assertNotNull(e, "no " + kind + " " + List.of(values));
				// containsAll ignores position. For example, next("presence", "ann@localhost",
				// "AWAY", "lunch") matches the array {"presence", "ann@localhost", "AWAY",
				// "lunch"} in any order of the values.
				if (e[0].equals(kind) && Arrays.asList(e).containsAll(List.of(values))) return e; // an event may hold a null (no status)
			}
		}
		public void onMessageAdded(Conference c, Message m) { q.add(new Object[] { "message", c, m }); }
		public void onUserJoined(Conference c, String uid) { q.add(new Object[] { "joined", c, uid }); }
		public void onUserLeft(Conference c, String uid) { q.add(new Object[] { "left", c, uid }); }
		public void onInvite(Conference c, InviteMessage m) { q.add(new Object[] { "invite", c, m }); }
		/**
		 * The three arguments are stored in order after the kind, which is how the presence checks
		 * pass address, status and note.
		 */
		public void onPresence(String a, String s, String n) { q.add(new Object[] { "presence", a, s, n }); }
		public void onSubscribeRequest(String a) { q.add(new Object[] { "watch", a }); }
		public void onMessage(Message m) { q.add(new Object[] { "alert", m }); }
		public void onError(CollaborationException e) { q.add(new Object[] { "error", e }); }
	}

	/** Logs in as Manager.login does: user/resource, the services get the listener, the status is published. */
	static CollaborationSession login(String user, Events l) throws Exception {
		// Every session uses the resource "im", which the raw watcher later sees as
		// ann@localhost/im.
		CollaborationSession s = new CollaborationSessionFactory().getSession(url, user + "/im", user, l);
		s.getNotificationService().initialize(l);
		s.getConferenceService().initialize(l);
		s.getPresenceService().initialize(l);
		s.getPresenceService().publish("OPEN", "");
		s.getPersonalStoreService().getEntries("contact"); // the roster answer tells the presence was taken
		return s;
	}

	@Test
	void loginAndItsFailures() throws Exception {
		Events l = new Events();
		CollaborationSession s = login("ann", l);
		assertEquals("ann@localhost", s.getPrincipal().getUID());
		assertEquals("cy@localhost", s.createPrincipal("cy").getUID());
		// These values come from the server with the principal and are not set by the test.
		assertEquals("allow", s.getPrincipal().getProperty("sunIMAllowChat"));
		assertEquals("deny", s.getPrincipal().getProperty("sunIMArchiveEnabled"));
		s.logout();
		CollaborationSessionFactory f = new CollaborationSessionFactory();
		// A wrong password and an unknown user both give AuthenticationException.
		assertThrows(AuthenticationException.class, () -> f.getSession(url, "ann/im", "wrong", l));
		assertThrows(AuthenticationException.class, () -> f.getSession(url, "nobody/im", "x", l));
		// A host under .invalid never resolves. This must give a CollaborationException that is
		// not a TimeoutException.
		CollaborationException e = assertThrows(CollaborationException.class, () -> f.getSession("no.such.host.invalid:5222", "ann/im", "ann", l));
		assertFalse(e instanceof TimeoutException);
		// freePort closes its socket before returning, so nothing listens on that port and the
		// connection fails.
		assertThrows(CollaborationException.class, () -> f.getSession("localhost:" + TestServer.freePort(), "ann/im", "ann", l));
		s = login("ann", l);
		// Stopping the server must reach the live session as an onError. The finally block
		// restarts it for the other tests.
		server.stop();
		try {
			assertTrue(l.next("error")[1] instanceof CollaborationException);
		} finally {
			server.start();
		}
	}

	@Test
	void startTLSLeavesTheCertificateToTheListener() throws Exception {
		CollaborationSessionFactory f = new CollaborationSessionFactory(XMPPSecureSessionProvider.class.getName());
		List<String> asked = new ArrayList<>();
		class Trust extends Events implements SecureSessionListener {
			boolean ok;
			/**
			 * Records the subject of the first certificate each time it is asked, and returns the
			 * current ok flag.
			 */
			public boolean onX509Certificate(X509Certificate[] chain) { asked.add(chain[0].getSubjectX500Principal().getName()); return ok; }
		}
		Trust t = new Trust();
		// The first attempt refuses the certificate and fails. The second attempt, after ok is
		// set, succeeds.
		assertThrows(CertificateRejectedException.class, () -> f.getSession(url, "ann/im", "ann", t));
		t.ok = true;
		CollaborationSession s = f.getSession(url, "ann/im", "ann", t);
		// One question per attempt, both about the same certificate.
		assertEquals(List.of("CN=localhost", "CN=localhost"), asked);
		assertNotNull(s.getPersonalStoreService().getEntries("contact"));
		s.logout();
	}

	@Test
	void registrationCallsTheListenerOffTheCallersThread() throws Exception {
		BlockingQueue<String> q = new LinkedBlockingQueue<>();
		Thread caller = Thread.currentThread();
		RegistrationListener r = new RegistrationListener() {
			public boolean fillRegistrationInformation(Map f, String s) {
				// TreeSet sorts the field names for a stable string. The suffix would show a call
				// on the test thread, and the assertion expects none.
				q.add("fill " + new TreeSet(f.keySet()) + (Thread.currentThread() == caller ? " on caller" : ""));
				f.put("username", "dee");
				f.put("password", "dee");
				return true;
			}
			public void redirected(URL u, String s) { q.add("redirected"); }
			public void registered(String s) { q.add("registered " + s); }
			public void unregistered(String s) { q.add("unregistered"); }
			public void registrationFailed(String c, String t, String s) { q.add("failed " + c); }
			public void unregistrationFailed(String c, String t, String s) { q.add("unregfailed " + c); }
			public void registrationUpdated(String s) { q.add("updated"); }
			public void registrationUpdateFailed(String c, String t, String s) { q.add("updatefailed " + c); }
		};
		CollaborationSessionProvider p = new CollaborationSessionFactory().getCollaborationSessionProvider();
		p.register(url, r);
		// poll returns null after 10 s, which would fail the comparison.
		assertEquals("fill [email, name, password, username]", q.poll(10, TimeUnit.SECONDS));
		assertEquals("registered " + url, q.poll(10, TimeUnit.SECONDS));
		// The newly registered user can log in at once.
		login("dee", new Events()).logout();
		p.register(url, r);
		// Drops the fill event of the second attempt, so the next item is the failure with its
		// code.
		q.poll(10, TimeUnit.SECONDS);
		assertEquals("failed already_registered", q.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void presenceIsPublishedAndWatchersAreAskedFor() throws Exception {
		Events a = new Events(), b = new Events();
		CollaborationSession ann = login("ann", a), ben = login("ben", b);
		try {
			// Each subscribe reaches the other user's listener as a watch request for the
			// subscriber's address.
			ben.getPresenceService().subscribe("ann@localhost");
			a.next("watch", "ben@localhost");
			ann.getPresenceService().subscribe("ben@localhost");
			b.next("watch", "ann@localhost");
			ben.getPresenceService().subscribe("ann@localhost");
			// a raw watcher sees the priority the client chose on the wire
			TestServer.Client cy = server.client().login("cy", "cy").send("<presence/><presence to='ann@localhost' type='subscribe'/>");
			a.next("watch", "cy@localhost");
			ann.getPresenceService().subscribe("cy@localhost");
			// The priority set here must appear in the next presence ann publishes.
			ann.getPresenceService().setPriority(10);
			ann.getPresenceService().publish("AWAY", "lunch");
			b.next("presence", "ann@localhost", "AWAY", "lunch");
			// (?:(?!</presence>).)* cannot cross a closing tag, so the priority must sit inside
			// the same presence as ann's /im resource.
			cy.expect("<presence[^>]*ann@localhost/im[^>]*>(?:(?!</presence>).)*<priority>10</priority>");
			cy.close();
			ann.getPresenceService().publish("OPEN", "back");
			b.next("presence", "ann@localhost", "OPEN", "back");
			// A CLOSED status with a note still reaches the watcher.
			ann.getPresenceService().publish("CLOSED", "gone");
			b.next("presence", "ann@localhost", "CLOSED", "gone");
			ben.getPresenceService().unsubscribe("ann@localhost");
		} finally {
			ann.logout();
			ben.logout();
		}
	}

	@Test
	void personalStoreKeepsContactsGroupsRoomsAndServerGroups() throws Exception {
		CollaborationSession s = login("cy", new Events());
		PersonalStoreService ps = s.getPersonalStoreService();
		// The contact and the Friends group are never saved explicitly; the reload below expects
		// both to be stored.
		PersonalContact ann = (PersonalContact)ps.createEntry("contact", "ann@localhost");
		ann.addToGroup((PersonalGroup)ps.createEntry("group", "Friends"));
		((PersonalConference)ps.createEntry("conference", "lobby@muc.localhost")).save();
		PersonalGroup staff = (PersonalGroup)ps.createEntry("group", "localhost/cn=staff,o=example");
		staff.save();
		// A new session reads the entries back from the server.
		s.logout();
		s = login("cy", new Events());
		ps = s.getPersonalStoreService();
		try {
			PersonalContact c = (PersonalContact)ps.getEntry("contact", "ann@localhost");
			assertEquals("ann@localhost", c.getAddress("im"));
			assertEquals("[Friends]", c.getGroups().toString());
			PersonalGroup friends = (PersonalGroup)ps.getEntry("group", "Friends");
			// expand gives the contacts filed in the group, compared here with the reloaded
			// contact.
			assertEquals(List.of(c), new ArrayList(friends.expand()));
			assertNotNull(ps.getEntry("group", "localhost/cn=staff,o=example"));
			assertEquals("lobby@muc.localhost", ((PersonalConference)ps.getEntry("conference", "lobby@muc.localhost")).getAddress());
			// An entry that does not exist gives null, not an exception.
			assertNull(ps.getEntry("conference", "other@muc.localhost"));
			friends.remove();
			// Removing the group also removes it from the contact's groups.
			assertEquals(List.of(), new ArrayList(c.getGroups()));
			ps.getEntry("conference", "lobby@muc.localhost").remove();
			ps.getEntry("group", "localhost/cn=staff,o=example").remove();
			c.remove();
		} finally {
			s.logout();
		}
		s = login("cy", new Events());
		ps = s.getPersonalStoreService();
		// A new session must find every entry type empty, including gateways, which this test
		// never created.
		assertEquals(List.of(), new ArrayList(ps.getEntries("contact")));
		assertEquals(List.of(), new ArrayList(ps.getEntries("conference")));
		assertEquals(List.of(), new ArrayList(ps.getEntries("group")));
		assertEquals(List.of(), new ArrayList(ps.getEntries("gateway")));
		s.logout();
	}

	@Test
	void aServerGroupCreatedAgainAndFiledKeepsTheFiling() throws Exception {
		CollaborationSession s = login("ben", new Events());
		PersonalStoreService ps = s.getPersonalStoreService();
		((PersonalGroup)ps.createEntry("group", "localhost/cn=team,o=example")).save();
		((PersonalContact)ps.createEntry("group", "localhost/cn=team,o=example")).addToGroup((PersonalGroup)ps.createEntry("group", "Friends"));
		s.logout();
		s = login("ben", new Events());
		ps = s.getPersonalStoreService();
		try {
			assertEquals("[Friends]", ((PersonalContact)ps.getEntry("group", "localhost/cn=team,o=example")).getGroups().toString());
		} finally {
			// Removed in finally, so ben's later sessions in other tests do not see it.
			ps.getEntry("group", "localhost/cn=team,o=example").remove();
			s.logout();
		}
	}

	@Test
	void roomsAreSetUpJoinedTalkedInAndClosed() throws Exception {
		Events a = new Events(), b = new Events();
		CollaborationSession ann = login("ann", a), ben = login("ben", b);
		try {
			ConferenceService acs = ann.getConferenceService(), bcs = ben.getConferenceService();
			assertNull(bcs.getPublicConference("hall"));
			// The bare name becomes an address in the muc.localhost domain.
			Conference hall = acs.setupPublicConference("hall", a, Conference.WRITE);
			assertEquals("hall@muc.localhost", hall.getDestination());
			assertEquals(Conference.WRITE, hall.getDefaultPrivilege());
			PersonalStoreEntry[] found = ben.getPersonalStoreService().search(0, "ha*", "conference");
			assertEquals("hall@muc.localhost", ((PersonalConference)found[0]).getAddress());
			// A search with no hits returns null rather than an empty array.
			assertNull(ben.getPersonalStoreService().search(0, "zz*", "conference"));
			Conference bh = bcs.getPublicConference("hall@muc.localhost");
			bh.join(b);
			// the room's presences come in any order: ann's may follow ben's own, which ends the join
			b.next("joined", "ann@localhost");
			a.next("joined", "ben@localhost");
			// Participants are listed by bare address.
			assertEquals(Set.of("ann@localhost", "ben@localhost"), new HashSet(bh.getParticipants()));
			try (TestServer.Client raw = server.client().login("cy", "cy")) { // a nickname of his own: the room tells his address
				raw.send("<presence to='hall@muc.localhost/cee'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
				// cy joined under the nickname cee, yet ann's listener gets his address.
				a.next("joined", "cy@localhost");
				raw.send("<presence to='hall@muc.localhost/cee' type='unavailable'/>");
				a.next("left", "cy@localhost");
			}
			Message m = bh.createMessage();
			m.setContent("hello all");
			bh.addMessage(m);
			Message got = (Message)a.next("message")[2];
			assertEquals("hello all", got.getContent());
			assertEquals("ben@localhost", got.getOriginator());
			hall.setPrivileges(Map.of("ben@localhost", Conference.MANAGE, "cy@localhost", 1));
			// The listing also holds ann as MANAGE, besides the two entries just set.
			assertEquals(Map.of("ann@localhost", Conference.MANAGE, "ben@localhost", Conference.MANAGE, "cy@localhost", 1), hall.listPrivileges());
			hall.setDefaultPrivilege(Conference.READ);
			assertEquals(Conference.READ, hall.getDefaultPrivilege());
			// A plain number such as 1 is accepted as the default and read back unchanged.
			hall.setDefaultPrivilege(1);
			assertEquals(1, hall.getDefaultPrivilege());
			CollaborationSession cy = login("cy", new Events());
			Conference ch = cy.getConferenceService().getPublicConference("hall");
			// With privilege 1 set for cy, the join must be refused by an error answer, not by a
			// timeout.
			assertFalse(assertThrows(CollaborationException.class, () -> ch.join(null)) instanceof TimeoutException);
			cy.logout();
			bh.leave();
			a.next("left", "ben@localhost");

			Conference priv = acs.setupConference(a, Conference.MANAGE);
			assertFalse(priv.isPublic());
			priv.invite("ben@localhost", "come in");
			Object[] inv = b.next("invite");
			InviteMessage im = (InviteMessage)inv[2];
			assertEquals("come in", im.getContent());
			// The conference carried with the invitation has the private room's destination.
			assertEquals(priv.getDestination(), ((Conference)inv[1]).getDestination());
			im.accept(b);
			a.next("joined", "ben@localhost");
			// When the owner closes the room, ben's listener sees ann leave.
			priv.close();
			b.next("left", "ann@localhost");

			hall.close();
			// Once closed, the public room can no longer be found by name.
			assertNull(bcs.getPublicConference("hall"));
		} finally {
			ann.logout();
			ben.logout();
		}
	}

	@Test
	void newsChannelsArePublishedToReadRetractedAndDeleted() throws Exception {
		Events a = new Events(), b = new Events();
		CollaborationSession ann = login("ann", a), ben = login("ben", b);
		try {
			NewsChannel daily = ann.getNewsService().newNewsChannel("daily", a, Conference.READ);
			// A second channel with a taken name gives ConflictException.
			assertThrows(ConflictException.class, () -> ben.getNewsService().newNewsChannel("daily", null, Conference.READ));
			assertEquals(Conference.READ, daily.getDefaultPrivilege());
			NewsChannel bd = (NewsChannel)ben.getNewsService().getNewsChannel("daily");
			bd.subscribe(b);
			assertEquals(List.of(bd), new ArrayList(ben.getNewsService().getSubscribedNewsChannels()));
			assertTrue(ben.getNewsService().getNewsChannels().contains(bd));
			Message m = daily.createMessage();
			m.setHeader("subject", "Today");
			m.setContent("first news");
			daily.addMessage(m);
			Message got = (Message)b.next("message")[2];
			assertEquals("first news", got.getContent());
			assertEquals("Today", got.getHeader("subject"));
			assertEquals("ann@localhost", got.getOriginator());
			Message own = bd.createMessage();
			own.setContent("not allowed");
			// READ, the channel default, does not let ben post. After he gets WRITE below, the
			// same message goes through.
			assertThrows(CollaborationException.class, () -> bd.addMessage(own));
			daily.setPrivileges(Map.of("ben@localhost", Conference.WRITE, "cy@localhost", 1));
			assertEquals(Map.of("ann@localhost", Conference.MANAGE, "ben@localhost", Conference.WRITE, "cy@localhost", 1), daily.listPrivileges());
			bd.addMessage(own);
			List<Message> items = new ArrayList(bd.getMessages());
			assertEquals(2, items.size());
			// Removing the first stored message by id leaves only ben's.
			daily.removeMessage(items.get(0).getMessageId());
			assertEquals(List.of(own.getMessageId()), List.of(((Message)bd.getMessages().iterator().next()).getMessageId()));
			bd.unsubscribe();
			daily.close();
			// A closed channel can no longer be found by name.
			assertNull(ben.getNewsService().getNewsChannel("daily"));
		} finally {
			ann.logout();
			ben.logout();
		}
	}

	@Test
	void aComponentSendsACalendarNotification() throws Exception {
		Events b = new Events();
		CollaborationSession ben = login("ben", b);
		CollaborationSessionFactory f = new CollaborationSessionFactory(XMPPComponentSessionProvider.class.getName());
		// The component logs in on the server port, not the client port; a wrong password gives
		// AuthenticationException.
		assertThrows(AuthenticationException.class, () -> f.getSession("localhost:" + server.serverPort, "agent-calendar.localhost", "wrong", null));
		CollaborationSession cal = f.getSession("localhost:" + server.serverPort, "agent-calendar.localhost", "secret", null);
		try {
			NotificationService ns = cal.getNotificationService();
			Message m = ns.createMessage();
			m.addRecipient("ben@localhost");
			m.setHeader("subject", "calendar.event");
			m.setContent("BEGIN:VCALENDAR\nEND:VCALENDAR", "text/calendar");
			ns.sendMessage(m);
			// A direct notification reaches ben's listener through onMessage, queued as "alert".
			Message got = (Message)b.next("alert")[1];
			assertEquals("text/calendar", got.getContentType());
			assertEquals("calendar.event", got.getHeader("subject"));
			assertEquals("BEGIN:VCALENDAR\nEND:VCALENDAR", got.getContent());
			// The originator is the component's address.
			assertEquals("agent-calendar.localhost", got.getOriginator());
		} finally {
			cal.logout();
			ben.logout();
		}
	}

	@Test
	void attachmentsTravelAsFurtherPartsToAUserAndToARoom() throws Exception {
		Events a = new Events(), b = new Events();
		CollaborationSession ann = login("ann", a), ben = login("ben", b);
		byte[] file = new byte[10000];
		// A fixed seed gives the same 10000 bytes on every run.
		new Random(1).nextBytes(file);
		try {
			Message m = ann.getNotificationService().createMessage();
			m.addRecipient("ben@localhost");
			m.setContent("see the file", "text/html");
			MessagePart p = m.newPart();
			p.setContent(file, null);
			p.setContentName("data.bin");
			m.addPart(p);
			ann.getNotificationService().sendMessage(m);
			Message got = (Message)b.next("alert")[1];
			assertEquals("see the file", got.getContent());
			// Part 0 holds the main text and the attachment is part 1.
			assertEquals(2, got.getParts().length);
			assertEquals("data.bin", got.getParts()[1].getContentName());
			assertArrayEquals(file, got.getParts()[1].getBytes(null));

			Conference room = ann.getConferenceService().setupConference(a, Conference.MANAGE);
			room.invite("ben@localhost", null);
			((InviteMessage)b.next("invite")[2]).accept(b);
			a.next("joined", "ben@localhost");
			Message rm = room.createMessage();
			rm.setContent("for the room");
			p = rm.newPart();
			p.setContent("small".getBytes(), null);
			p.setContentName("note.txt");
			rm.addPart(p);
			room.addMessage(rm);
			// Room messages reach the listener through onMessageAdded, queued as "message", and
			// keep their attached parts.
			got = (Message)b.next("message")[2];
			assertEquals("ann@localhost", got.getOriginator());
			assertEquals("note.txt", got.getParts()[1].getContentName());
			assertEquals("small", new String(got.getParts()[1].getBytes(null)));
		} finally {
			ann.logout();
			ben.logout();
		}
	}
}
