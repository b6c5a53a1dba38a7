/*
 * Checks the publish-subscribe news service at pubsub.localhost by sending raw XMPP iq stanzas
 * from logged-in clients and matching the replies and event pushes against regular expressions.
 * One TestServer is started for the whole class in a shared temporary directory, with users set up
 * in config/passwd. Because the server and its stored data outlive each test method, every method
 * works on its own node name (daily, board, club, crew), so no method depends on what another left
 * behind.
 */
package com.meltatra.im.server;

import java.nio.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class NewsTest {
	/**
	 * The base pubsub namespace; the tests append "#event" to it to match notifications and
	 * "#owner" to send node configuration requests.
	 */
	static final String PS = "http://jabber.org/protocol/pubsub";
	/**
	 * Static, so JUnit makes one directory for the class; the server's config and stored nodes
	 * live here for every test method.
	 */
	@TempDir static Path dir;
	static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(dir.resolve("config"));
		// Each line holds the user, the password, the display name and a last field; ivy's last
		// field is staff, and the group-affiliation test relies on it.
		Files.writeString(dir.resolve("config/passwd"), "eva:eva:Eva:\nhal:hal:Hal:\nivy:ivy:Ivy:staff\nmax:max:Max:\n");
		server = new TestServer(dir).start();
	}

	@AfterAll
	static void stop() { server.close(); }

	/**
	 * Each password equals the user name in the passwd file above; initial presence goes out right
	 * after login, before any request.
	 */
	static TestServer.Client user(String name) throws Exception {
		return server.client().login(name, name).send("<presence/>");
	}

	/**
	 * Type, id and body are pasted in without escaping, so callers pass only plain ids and
	 * well-formed XML bodies.
	 */
	static TestServer.Client iq(TestServer.Client c, String type, String id, String body) throws Exception {
		return c.send("<iq type='" + type + "' id='" + id + "' to='pubsub.localhost'><pubsub xmlns='" + PS + "'>" + body + "</pubsub></iq>");
	}

	@Test
	void aChannelIsCreatedSubscribedPublishedToReadAndKeptAcrossARestart() throws Exception {
		try (TestServer.Client eva = user("eva"); TestServer.Client hal = user("hal")) {
			iq(eva, "set", "c1", "<create node='daily'/>").expect("<iq id=\"c1\" type=\"result\"");
			iq(hal, "set", "s1", "<subscribe node='daily' jid='hal@localhost'/>");
			// The subscribe reply is matched on its own line so the pattern can require the
			// subscribed entity inside the pubsub payload.
			hal.expect("<iq id=\"s1\" type=\"result\"[^>]*><pubsub xmlns=\"" + PS + "\"><entity subscription=\"subscribed\"");
			iq(eva, "set", "p1", "<publish node='daily'><item id='n1'><entry>First news</entry></item></publish>").expect("<iq id=\"p1\" type=\"result\"");
			// The event names the node in its service-qualified form (pubsub.localhost/daily),
			// while the items reply below uses the bare node name.
			hal.expect("<event xmlns=\"" + PS + "#event\"><items node=\"pubsub.localhost/daily\"><item id=\"n1\"><entry[^>]*>First news</entry>");
			iq(hal, "get", "g1", "<items node='daily'/>").expect("<iq id=\"g1\" type=\"result\".*<items node=\"daily\"><item id=\"n1\"><entry>First news</entry>");
			iq(hal, "get", "a1", "<affiliations/>");
			// The affiliations listing for hal has to show the daily node with a subscribed state,
			// even though hal never became an owner or publisher.
			hal.expect("<iq id=\"a1\" type=\"result\".*<affiliations><entity [^>]*node=\"daily\" subscription=\"subscribed\"/>");
		}
		// Restarting the same server on the same directory checks that the node, its item, the
		// owner and the subscription are read back from storage.
		server.stop();
		server.start();
		try (TestServer.Client hal = user("hal")) {
			iq(hal, "get", "g2", "<items node='daily'/>").expect("<iq id=\"g2\" type=\"result\".*<item id=\"n1\"><entry>First news</entry>");
			iq(hal, "get", "e2", "<entities node='daily'/>");
			// After the restart eva must still be owner, and hal must still be subscribed with
			// affiliation none.
			hal.expect("id=\"e2\".*<entity affiliation=\"owner\" jid=\"eva@localhost\"[^>]*/><entity affiliation=\"none\" jid=\"hal@localhost\" subscription=\"subscribed\"/>");
		}
	}

	@Test
	void rightsRetractConfigurationUnsubscribeAndDelete() throws Exception {
		try (TestServer.Client eva = user("eva"); TestServer.Client hal = user("hal"); TestServer.Client ivy = user("ivy")) {
			iq(eva, "set", "c1", "<create node='board'/>").expect("<iq id=\"c1\" type=\"result\"");
			// A second create of an existing node fails with conflict, even when a different user
			// sends it.
			iq(hal, "set", "c2", "<create node='board'/>").expect("<iq id=\"c2\" type=\"error\".*<conflict");
			iq(hal, "set", "s1", "<subscribe node='board' jid='hal@localhost'/>").expect("<iq id=\"s1\" type=\"result\"");
			// A user may subscribe only their own JID; hal asking for eva is refused.
			iq(hal, "set", "s2", "<subscribe node='board' jid='eva@localhost'/>").expect("<iq id=\"s2\" type=\"error\".*<not-authorized");
			iq(hal, "set", "s3", "<subscribe node='nothing' jid='hal@localhost'/>").expect("<iq id=\"s3\" type=\"error\".*<item-not-found");
			// Without an affiliation, ivy cannot publish to the node.
			iq(ivy, "set", "p1", "<publish node='board'><item id='x1'><entry>x</entry></item></publish>").expect("<iq id=\"p1\" type=\"error\".*<not-authorized");
			// The owner grants ivy publisher; the reply has id after type, so this pattern matches
			// that attribute order.
			iq(eva, "set", "e1", "<entities node='board'><entity jid='ivy@localhost' affiliation='publisher'/></entities>").expect("<iq type=\"result\"[^>]*id=\"e1\"");
			iq(ivy, "get", "a1", "<affiliations/>").expect("<iq id=\"a1\" type=\"result\".*<entity affiliation=\"publisher\"[^>]*node=\"board\"");
			iq(ivy, "set", "p2", "<publish node='board'><item id='b1'><entry>from ivy</entry></item></publish>").expect("<iq id=\"p2\" type=\"result\"");
			// hal is still subscribed, so ivy's item reaches hal as an event.
			hal.expect("<item id=\"b1\"><entry[^>]*>from ivy</entry>");
			// Being a publisher does not allow retracting; the owner retract that follows succeeds
			// and sends hal a retract event.
			iq(ivy, "set", "r1", "<retract node='board'><item id='b1'/></retract>").expect("<iq id=\"r1\" type=\"error\".*<not-authorized");
			iq(eva, "set", "r2", "<retract node='board'><item id='b1'/></retract>").expect("<iq id=\"r2\" type=\"result\"");
			hal.expect("<items node=\"pubsub.localhost/board\"><retract id=\"b1\"/>");
			// A data form that sets publish_model to open, sent under the owner namespace; only
			// the owner may submit it.
			String open = "<configure node='board'><x xmlns='jabber:x:data' type='submit'><field var='publish_model'><value>open</value></field></x></configure>";
			hal.send("<iq type='set' id='f1' to='pubsub.localhost'><pubsub xmlns='" + PS + "#owner'>" + open + "</pubsub></iq>").expect("<iq id=\"f1\" type=\"error\".*<not-authorized");
			eva.send("<iq type='set' id='f2' to='pubsub.localhost'><pubsub xmlns='" + PS + "#owner'>" + open + "</pubsub></iq>").expect("<iq id=\"f2\" type=\"result\"");
			eva.send("<iq type='get' id='f3' to='pubsub.localhost'><pubsub xmlns='" + PS + "#owner'><configure node='board'/></pubsub></iq>");
			// Reading the configuration back shows the stored value as a text-single field.
			eva.expect("<iq id=\"f3\" type=\"result\".*<field var=\"publish_model\" type=\"text-single\"><value>open</value>");
			// With the open model set, hal can publish even though hal holds no publisher
			// affiliation.
			iq(hal, "set", "p3", "<publish node='board'><item id='h1'><entry>open now</entry></item></publish>").expect("<iq id=\"p3\" type=\"result\"");
			iq(hal, "set", "u1", "<unsubscribe node='board' jid='hal@localhost'/>").expect("<iq id=\"u1\" type=\"result\"");
			// Unsubscribing a second time, when no subscription is left, gives not-allowed rather
			// than success.
			iq(hal, "set", "u2", "<unsubscribe node='board' jid='hal@localhost'/>").expect("<iq id=\"u2\" type=\"error\".*<not-allowed");
			iq(hal, "set", "d1", "<delete node='board'/>").expect("<iq id=\"d1\" type=\"error\".*<not-authorized");
			iq(eva, "set", "d2", "<delete node='board'/>").expect("<iq id=\"d2\" type=\"result\"");
			// Once the node is deleted, a further delete reports item-not-found.
			iq(eva, "set", "d3", "<delete node='board'/>").expect("<iq id=\"d3\" type=\"error\".*<item-not-found");
			// The affiliations query still succeeds for ivy after the node that granted ivy
			// publisher is gone.
			iq(ivy, "get", "a2", "<affiliations/>").expect("<iq id=\"a2\" type=\"result\"");
		}
	}

	@Test
	void onlyTheSubscriberItselfUnsubscribes() throws Exception {
		try (TestServer.Client eva = user("eva"); TestServer.Client max = user("max"); TestServer.Client ivy = user("ivy")) {
			iq(eva, "set", "c1", "<create node='club'/>").expect("<iq id=\"c1\" type=\"result\"");
			iq(max, "set", "s1", "<subscribe node='club' jid='max@localhost'/>").expect("<iq id=\"s1\" type=\"result\"");
			// Even a user with an affiliation cannot cancel another user's subscription.
			iq(ivy, "set", "u1", "<unsubscribe node='club' jid='max@localhost'/>").expect("<iq id=\"u1\" type=\"error\".*<not-authorized");
			iq(max, "set", "u2", "<unsubscribe node='club' jid='max@localhost'/>").expect("<iq id=\"u2\" type=\"result\"");
		}
	}

	@Test
	void aGroupAffiliationCountsForItsMembers() throws Exception {
		try (TestServer.Client eva = user("eva"); TestServer.Client ivy = user("ivy")) {
			iq(eva, "set", "c1", "<create node='crew'/>").expect("<iq id=\"c1\" type=\"result\"");
			// The JID localhost/staff names the staff group; ivy is a member through the last
			// passwd field, so the group's publisher affiliation lets ivy publish.
			iq(eva, "set", "e1", "<entities node='crew'><entity jid='localhost/staff' affiliation='publisher'/></entities>").expect("<iq type=\"result\"[^>]*id=\"e1\"");
			iq(ivy, "set", "p1", "<publish node='crew'><item id='g1'><entry>from staff</entry></item></publish>").expect("<iq id=\"p1\" type=\"result\"");
		}
	}
}
