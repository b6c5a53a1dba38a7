/*
 * Checks privacy lists sent in the jabber:iq:privacy namespace: storing, listing, reading,
 * activating and making lists the default, plus the error replies. The main case has lou block
 * messages from kim. One TestServer is shared by the class; privacy lists are per user, and the
 * two methods store lists for different users (lou and max). To show that a message was dropped,
 * each case sends a blocked message and then a later message that should arrive, and checks which
 * body turns up first.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class PrivacyTest {
	@TempDir static Path dir;
	static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/passwd"), "kim:kim:Kim:\nlou:lou:Lou:\nmax:max:Max:\n");
		server = new TestServer(dir).start();
	}

	@AfterAll
	static void stop() { server.close(); }

	static TestServer.Client user(String name) throws Exception {
		return server.client().login(name, name).send("<presence/>");
	}

	static TestServer.Client q(TestServer.Client c, String type, String id, String body) throws Exception {
		return c.send("<iq type='" + type + "' id='" + id + "'><query xmlns='jabber:iq:privacy'>" + body + "</query></iq>");
	}

	/**
	 * A list that denies only message stanzas from kim, at order 1.
	 */
	static final String NOKIM = "<list name='nokim'><item type='jid' value='kim@localhost' action='deny' order='1'><message/></item></list>";

	@Test
	void listsAreSetReadActivatedAndMadeDefaultAndABlockedSendersMessageIsNotDelivered() throws Exception {
		try (TestServer.Client kim = user("kim"); TestServer.Client lou = user("lou")) {
			// A user with no lists gets an empty query element back.
			q(lou, "get", "g0", "").expect("<iq id=\"g0\" type=\"result\"><query xmlns=\"jabber:iq:privacy\"/>");
			q(lou, "set", "s1", NOKIM).expect("<iq id=\"s1\" type=\"result\"");
			q(lou, "set", "s2", "<list name='all'><item action='allow' order='1'/></list>").expect("<iq id=\"s2\" type=\"result\"");
			// The names come back in the order the lists were stored, with no active or default
			// element since none is set yet.
			q(lou, "get", "g1", "").expect("<iq id=\"g1\" type=\"result\"><query xmlns=\"jabber:iq:privacy\"><list name=\"nokim\"/><list name=\"all\"/>");
			q(lou, "get", "g2", "<list name='nokim'/>").expect("id=\"g2\" type=\"result\".*<item type=\"jid\" value=\"kim@localhost\" action=\"deny\" order=\"1\"><message/>");
			q(lou, "set", "a1", "<active name='nokim'/>").expect("<iq id=\"a1\" type=\"result\"");
			// The roster request after the message gives kim a reply to wait for, so the blocked
			// message has been handled before lou clears the active list.
			kim.send("<message to='lou@localhost' type='chat'><body>one</body></message><iq type='get' id='k1'><query xmlns='jabber:iq:roster'/></iq>").expect("id=\"k1\"");
			q(lou, "set", "a2", "<active/>").expect("<iq id=\"a2\" type=\"result\"");
			kim.send("<message to='lou@localhost' type='chat'><body>two</body></message>");
			// The group matches whichever of the two bodies arrives first; getting two shows that
			// one was dropped and not held back.
			assertEquals("two", lou.expect("<body>(one|two)</body>").group(1));
			q(lou, "set", "d1", "<default name='nokim'/>").expect("<iq id=\"d1\" type=\"result\"");
		}
		server.stop();
		server.start();
		try (TestServer.Client kim = user("kim"); TestServer.Client max = user("max"); TestServer.Client lou = user("lou")) {
			// After the restart lou's fresh session has nokim active as well as default, so the
			// default list is stored and applied at login.
			q(lou, "get", "g3", "").expect("id=\"g3\" type=\"result\"><query xmlns=\"jabber:iq:privacy\"><active name=\"nokim\"/><default name=\"nokim\"/>");
			kim.send("<message to='lou@localhost' type='chat'><body>three</body></message>");
			max.send("<message to='lou@localhost' type='chat'><body>four</body></message>");
			// kim's message goes first but max's is the first to arrive, so the default list
			// blocks kim in the new session.
			assertEquals("four", lou.expect("<body>(three|four)</body>").group(1));
		}
	}

	@Test
	void unknownListsOtherUsersListsAndListsInUse() throws Exception {
		try (TestServer.Client max = user("max"); TestServer.Client kim = user("kim")) {
			q(max, "set", "s1", NOKIM).expect("<iq id=\"s1\" type=\"result\"");
			q(max, "get", "g1", "<list name='none'/>").expect("<iq id=\"g1\" type=\"error\"><error type=\"cancel\"><item-not-found");
			q(max, "set", "a1", "<active name='none'/>").expect("<iq id=\"a1\" type=\"error\"><error type=\"cancel\"><item-not-found");
			// Setting active and default in one query is rejected as bad-request with type modify.
			q(max, "set", "b1", "<active name='nokim'/><default name='nokim'/>").expect("<iq id=\"b1\" type=\"error\"><error type=\"modify\"><bad-request");
			// Addressing another user's privacy lists is forbidden.
			kim.send("<iq type='get' id='o1' to='max@localhost'><query xmlns='jabber:iq:privacy'/></iq>");
			kim.expect("<iq id=\"o1\" type=\"error\"><error type=\"cancel\"><forbidden");
			q(max, "set", "a2", "<active name='nokim'/>").expect("<iq id=\"a2\" type=\"result\"");
			// A second session for max, authenticated with the legacy jabber:iq:auth exchange
			// under the resource two.
			try (TestServer.Client max2 = server.client().open("localhost")) {
				max2.send("<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>max</username><password>max</password><resource>two</resource></query></iq>");
				max2.expect("<iq id=\"auth\" type=\"result\"");
				// An empty list element asks to remove nokim; the removal is refused with conflict
				// because max's first session has that list active.
				q(max2, "set", "r1", "<list name='nokim'/>").expect("<iq id=\"r1\" type=\"error\"><error type=\"cancel\"><conflict");
			}
		}
	}
}
