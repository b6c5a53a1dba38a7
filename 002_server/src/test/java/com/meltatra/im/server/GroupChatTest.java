/*
 * Runs multi-user chat rooms end to end against one shared server whose passwd file has three
 * users. Helpers build the owner config form and perform the create and join steps, each waiting
 * for the presence that confirms the affiliation or role. Tests cover room config kept across a
 * server stop and start, nickname conflicts, invites and declines, kicks, outcasts and destroy,
 * and a moderated room where visitors' messages go through the moderator. Rooms have distinct
 * names so the tests do not interfere through the shared server.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class GroupChatTest {
	static final String MUC = "http://jabber.org/protocol/muc";
	/**
	 * Static and kept across server.stop and server.start, so a persistent room's data is still
	 * there after the restart.
	 */
	@TempDir static Path dir;
	static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/passwd"), "ann:ann:Ann:\nben:ben:Ben:\ncat:cat:Cat:\n");
		server = new TestServer(dir).start();
	}

	@AfterAll
	static void stop() { server.close(); }

	static TestServer.Client user(String name) throws Exception {
		// Sends the presence without waiting for anything; callers rely on later expects to sync.
		return server.client().login(name, name).send("<presence/>");
	}

	static String form(String id, String room, String... fields) {
		StringBuilder b = new StringBuilder("<iq type='set' id='" + id + "' to='" + room + "'><query xmlns='" + MUC
				+ "#owner'><x xmlns='jabber:x:data' type='submit'>");
		// Each named field is submitted with value 1, so form(..., "persistentroom") turns
		// persistence on.
		for (String f : fields) b.append("<field var='muc#roomconfig_").append(f).append("'><value>1</value></field>");
		return b.append("</x></query></iq>").toString();
	}

	static void create(TestServer.Client owner, String room, String nick) throws Exception {
		owner.send("<presence to='" + room + "/" + nick + "'/>");
		// Status 201 plus owner affiliation and moderator role confirm the room was new and the
		// sender created it.
		owner.expect("from=\"" + room + "/" + nick + "\"><x xmlns=\"" + MUC + "#user\"><status code=\"201\"/><item affiliation=\"owner\" role=\"moderator\"");
	}

	static void join(TestServer.Client c, String room, String nick, String role) throws Exception {
		c.send("<presence to='" + room + "/" + nick + "'/>");
		// The role checked is the one the joiner gets, such as participant or visitor.
		c.expect("from=\"" + room + "/" + nick + "\"[^>]*><x xmlns=\"" + MUC + "#user\"><item role=\"" + role + "\"");
	}

	@Test
	void aRoomIsCreatedConfiguredJoinedWithHistoryAndKeptAcrossARestart() throws Exception {
		String room = "lounge@muc.localhost";
		try (TestServer.Client ann = user("ann"); TestServer.Client ben = user("ben")) {
			create(ann, room, "ann");
			ann.send("<iq type='get' id='f1' to='" + room + "'><query xmlns='" + MUC + "#owner'/></iq>");
			// A new room starts non-persistent, value 0.
			ann.expect("id=\"f1\" type=\"result\".*<field var=\"muc#roomconfig_persistentroom\" type=\"boolean\"><value>0</value>");
			ann.send(form("f2", room, "persistentroom")).expect("<iq id=\"f2\" type=\"result\"");
			ann.send("<message to='" + room + "' type='groupchat'><body>first</body></message>");
			ann.expect("from=\"" + room + "/ann\"[^>]*><body>first</body>");
			ann.send("<message to='" + room + "' type='groupchat'><subject>Topic</subject></message>");
			ann.expect("from=\"" + room + "/ann\"[^>]*><subject>Topic</subject>");
			// Asks for up to five history stanzas on join.
			ben.send("<presence to='" + room + "/ben'><history maxstanzas='5'/></presence>");
			// the own presence, the subject and the history, in whatever order they come
			ben.expect("(?=.*from=\"" + room + "/ben\"[^>]*><history maxstanzas=\"5\"/><x xmlns=\"" + MUC + "#user\"><item role=\"participant\")"
					+ "(?=.*from=\"" + room + "/ann\"><subject>Topic</subject>)(?=.*from=\"" + room + "/ann\"[^>]*><body>first</body><x xmlns=\"jabber:x:delay\")");
			// Only reached after ben has his join presence, the subject and the delayed "first"
			// message in his stream.
			ben.send("<message to='" + room + "' type='groupchat'><body>hello all</body></message>");
			ann.expect("from=\"" + room + "/ben\"[^>]*><body>hello all</body>");
			ben.send("<message to='" + room + "/ann' type='chat'><body>psst</body></message>");
			ann.expect("type=\"chat\" from=\"" + room + "/ben\"><body>psst</body>");
			ben.send("<presence to='" + room + "/ben' type='unavailable'/>");
			ann.expect("type=\"unavailable\" from=\"" + room + "/ben\"");
		}
		// The same server object is restarted over the same directory.
		server.stop();
		server.start();
		try (TestServer.Client ann = user("ann"); TestServer.Client ben = user("ben")) {
			join(ben, room, "ben", "participant");
			ann.send("<presence to='" + room + "/ann'/>");
			// ann keeps her owner affiliation after the restart, read back from the stored room.
			ann.expect("from=\"" + room + "/ann\"[^>]*><x xmlns=\"" + MUC + "#user\"><item [^>]*affiliation=\"owner\"");
			ann.send("<iq type='get' id='f3' to='" + room + "'><query xmlns='" + MUC + "#owner'/></iq>");
			// The persistence flag saved before the restart reads back as 1.
			ann.expect("id=\"f3\" type=\"result\".*<field var=\"muc#roomconfig_persistentroom\" type=\"boolean\"><value>1</value>");
		}
	}

	@Test
	void nicknamesOwnersOutcastsInvitesAndDestroy() throws Exception {
		String room = "rules@muc.localhost";
		try (TestServer.Client ann = user("ann"); TestServer.Client ben = user("ben"); TestServer.Client cat = user("cat")) {
			create(ann, room, "ann");
			join(ben, room, "ben", "participant");
			// cat asks for ben's nickname; the room answers from that nick with a conflict error.
			cat.send("<presence to='" + room + "/ben'/>");
			cat.expect("from=\"" + room + "/ben\"><error type=\"cancel\"><conflict");
			ann.send("<message to='" + room + "'><x xmlns='" + MUC + "#user'><invite to='cat@localhost'><reason>join us</reason></invite></x></message>");
			// The invite reaches cat from the room, naming ann by bare JID.
			cat.expect("from=\"" + room + "\"><x xmlns=\"" + MUC + "#user\"><invite from=\"ann@localhost\"><reason>join us</reason>");
			cat.send("<message to='" + room + "'><x xmlns='" + MUC + "#user'><decline to='ann@localhost'><reason>busy</reason></decline></x></message>");
			ann.expect("from=\"" + room + "\"><x xmlns=\"" + MUC + "#user\"><decline from=\"cat@localhost\"><reason>busy</reason>");
			join(cat, room, "cat", "participant");
			// a kick (role none) by #admin: cat is out as after a leave, the others are told, cat can come back
			ann.send("<iq type='set' id='k1' to='" + room + "'><query xmlns='" + MUC + "#admin'><item nick='cat' role='none'/></query></iq>");
			ben.expect("from=\"" + room + "/cat\" type=\"unavailable\"");
			cat.expect("from=\"" + room + "/cat\" type=\"unavailable\"");
			join(cat, room, "cat", "participant");
			// ben is not an owner, so asking for the owner form is forbidden.
			ben.send("<iq type='get' id='o1' to='" + room + "'><query xmlns='" + MUC + "#owner'/></iq>");
			ben.expect("<iq id=\"o1\" type=\"error\"><error type=\"cancel\"><forbidden");
			// One owner-list set keeps ann as owner and bans ben, who is then removed from the
			// room.
			ann.send("<iq type='set' id='o2' to='" + room + "'><query xmlns='" + MUC + "#owner'><item jid='ann@localhost' affiliation='owner'/>"
					+ "<item jid='ben@localhost' affiliation='outcast'/></query></iq>");
			ann.expect("<iq id=\"o2\" type=\"result\"");
			ben.expect("from=\"" + room + "/ben\" type=\"unavailable\"");
			ben.send("<presence to='" + room + "/ben'/>");
			// The outcast's rejoin is refused with not-allowed.
			ben.expect("<presence type=\"error\"[^>]*><error type=\"cancel\"><not-allowed");
			cat.send("<iq type='set' id='d1' to='" + room + "'><query xmlns='" + MUC + "#owner'><destroy/></query></iq>");
			// cat is only a participant, so her destroy request is forbidden.
			cat.expect("<iq id=\"d1\" type=\"error\"><error type=\"cancel\"><forbidden");
			ann.send("<iq type='set' id='d2' to='" + room + "'><query xmlns='" + MUC + "#owner'><destroy><reason>done</reason></destroy></query></iq>");
			ann.expect("<iq id=\"d2\" type=\"result\"");
			// The destroy reason goes out with the final unavailable presence to remaining
			// occupants.
			cat.expect("from=\"" + room + "/cat\" type=\"unavailable\"><x xmlns=\"" + MUC + "#user\"><item [^>]*><destroy><reason>done</reason>");
			cat.send("<message to='" + room + "' type='groupchat'><body>anyone?</body></message>");
			// Once destroyed, the room is unknown, so a groupchat message to it gets
			// item-not-found.
			cat.expect("<error type=\"cancel\"><item-not-found");
		}
	}

	@Test
	void aModeratedRoomPassesVisitorMessagesThroughTheModerator() throws Exception {
		String room = "panel@muc.localhost";
		try (TestServer.Client ann = user("ann"); TestServer.Client ben = user("ben"); TestServer.Client cat = user("cat")) {
			create(ann, room, "ann");
			// The room is made both persistent and moderated before ann starts moderation.
			ann.send(form("m1", room, "persistentroom", "moderatedroom")).expect("<iq id=\"m1\" type=\"result\"");
			ann.send("<presence to='" + room + "/ann'><start xmlns='sun:xmpp:moderation'/></presence>");
			ann.expect("from=\"" + room + "/ann\"[^>]*><start xmlns=\"sun:xmpp:moderation\"/>");
			// In the moderated room newcomers join as visitors, not participants.
			join(ben, room, "ben", "visitor");
			join(cat, room, "cat", "visitor");
			ben.send("<message to='" + room + "' type='groupchat'><body>unasked</body></message>");
			// A visitor cannot post to the whole room directly.
			ben.expect("<message type=\"error\"[^>]*><error type=\"cancel\"><forbidden");
			ben.send("<message to='" + room + "/cat' type='chat'><body>to cat</body><x xmlns='sun:xmpp:moderation'/></message>");
			// A moderation request addressed to a non-moderator is rejected as a bad request.
			ben.expect("<error type=\"cancel\"><bad-request");
			ben.send("<message to='" + room + "/ann' type='chat'><body>please post</body><x xmlns='sun:xmpp:moderation'/></message>");
			// The server adds a submit action to the visitor's request before passing it to the
			// moderator.
			ann.expect("from=\"" + room + "/ben\"><body>please post</body><x xmlns=\"sun:xmpp:moderation\"><action type=\"submit\"/>");
			ann.send("<message to='" + room + "/ben' type='chat'><body>please post</body><x xmlns='sun:xmpp:moderation'><action type='accepted'/></x></message>");
			// An accepted request is posted to the room from the moderator's nick, with an
			// originator element naming ben's real JID.
			cat.expect("type=\"groupchat\" from=\"" + room + "/ann\"[^>]*><body>please post</body><x xmlns=\"sun:xmpp:moderation\"><originator from=\"ben@localhost/test\"/>");
			ben.send("<message to='" + room + "/ann' type='chat'><body>rude</body><x xmlns='sun:xmpp:moderation'/></message>");
			ann.expect("<body>rude</body>");
			ann.send("<message to='" + room + "/ben' type='chat'><body>rude</body><x xmlns='sun:xmpp:moderation'><action type='rejected'/></x></message>");
			ben.expect("type=\"chat\" from=\"" + room + "/ann\"><body>rude</body><x xmlns=\"sun:xmpp:moderation\"><action type=\"rejected\"/>");
			ann.send("<message to='" + room + "' type='groupchat'><body>next</body></message>");
			// The rejected text must never reach cat, so the first body cat sees of the two is
			// "next".
			assertEquals("next", cat.expect("<body>(rude|next)</body>").group(1));
			// Banning by nick ejects cat, and the other occupants see her leave.
			ann.send("<iq type='set' id='b1' to='" + room + "'><query xmlns='" + MUC + "#admin'><item nick='cat' affiliation='outcast'/></query></iq>");
			ben.expect("from=\"" + room + "/cat\" type=\"unavailable\"");
		}
	}

	@Test
	void anOutcastNamedByBareJidIsEjected() throws Exception {
		String room = "bar@muc.localhost";
		try (TestServer.Client ann = user("ann"); TestServer.Client cat = user("cat")) {
			create(ann, room, "ann");
			join(cat, room, "cat", "participant");
			// The ban names the bare JID, yet cat's occupant in the room is still found and
			// removed.
			ann.send("<iq type='set' id='b2' to='" + room + "'><query xmlns='" + MUC + "#admin'><item jid='cat@localhost' affiliation='outcast'/></query></iq>");
			ann.expect("<iq id=\"b2\" type=\"result\"");
			cat.expect("from=\"" + room + "/cat\" type=\"unavailable\"");
		}
	}

	@Test
	void aRoomCreatedWithAModerationStartHasItsCreatorIn() throws Exception {
		String room = "stage@muc.localhost";
		try (TestServer.Client ann = user("ann")) {
			// The room is created by a presence that already carries the moderation start; no form
			// is sent.
			ann.send("<presence to='" + room + "/ann'><start xmlns='sun:xmpp:moderation'/></presence>");
			// Sent without waiting for the join answer; the message echoing back from ann's nick
			// shows she is an occupant who may post.
			ann.send("<message to='" + room + "' type='groupchat'><body>on air</body></message>");
			ann.expect("from=\"" + room + "/ann\"[^>]*><body>on air</body>");
		}
	}
}
