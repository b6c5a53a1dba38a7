/*
 * Runs one server for the whole class, with a flat-file user list and group file written before
 * start, and queries its information services over XMPP. The queries cover disco info and items
 * for the server, its conference and pubsub components, rooms, nodes and groups, as well as the
 * older agents and browse namespaces, user search, version and time. Each test logs in pia and
 * sends presence before querying. Expectations are regular expressions matched against replies
 * that use double quotes where requests use single ones. Because dir and server are static, the
 * room and the node created in one test stay for the other.
 */
package com.meltatra.im.server;

import java.nio.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class InfoQueryTest {
	@TempDir static Path dir;
	static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(dir.resolve("config"));
		// Each passwd line reads user:password:display name:group. pia is in crew and quinn's
		// group field is empty, which the g1 query relies on.
		Files.writeString(dir.resolve("config/passwd"), "pia:pia:Pia Lund:crew\nquinn:quinn:Quinn Ray:\n");
		Files.writeString(dir.resolve("config/group"), "crew:Crew\n");
		server = new TestServer(dir).start();
	}

	@AfterAll
	static void stop() { server.close(); }

	/**
	 * Wraps body in a query of namespace ns inside an iq, and returns the client so that expect
	 * can be chained.
	 */
	static TestServer.Client q(TestServer.Client c, String type, String id, String to, String ns, String body) throws Exception {
		return c.send("<iq type='" + type + "' id='" + id + "' to='" + to + "'><query xmlns='" + ns + "'>" + body + "</query></iq>");
	}

	@Test
	void discoveryAgentsAndBrowseOfTheServerAndItsServices() throws Exception {
		String info = "http://jabber.org/protocol/disco#info", items = "http://jabber.org/protocol/disco#items";
		try (TestServer.Client pia = server.client().login("pia", "pia").send("<presence/>")) {
			q(pia, "get", "i1", "localhost", info, "").expect("id=\"i1\" type=\"result\".*<identity category=\"server\".*<feature var=\"jabber:iq:privacy\"/>");
			q(pia, "get", "i2", "localhost", items, "").expect("id=\"i2\" type=\"result\".*<item jid=\"muc.localhost\".*<item jid=\"pubsub.localhost\"");
			q(pia, "get", "i3", "muc.localhost", info, "").expect("id=\"i3\" type=\"result\".*<identity category=\"conference\"");
			// Joining a room that does not exist creates it, and status 201 marks the new room.
			// pia then submits the owner form for it.
			pia.send("<presence to='hall@muc.localhost/pia'/>").expect("<status code=\"201\"/>");
			// The room is made persistent before i4 and i5, which expect it in the service's item
			// list and reporting muc_persistent.
			pia.send("<iq type='set' id='f1' to='hall@muc.localhost'><query xmlns='http://jabber.org/protocol/muc#owner'><x xmlns='jabber:x:data' type='submit'>"
					+ "<field var='muc#roomconfig_persistentroom'><value>1</value></field></x></query></iq>").expect("<iq id=\"f1\" type=\"result\"");
			q(pia, "get", "i4", "muc.localhost", items, "").expect("id=\"i4\" type=\"result\".*<item jid=\"hall@muc.localhost\" name=\"hall\"/>");
			q(pia, "get", "i5", "hall@muc.localhost", info, "").expect("id=\"i5\" type=\"result\".*<feature var=\"muc_persistent\"/>");
			// A room that was never created answers item-not-found with type cancel, as the
			// unknown host does in i9.
			q(pia, "get", "i6", "none@muc.localhost", info, "").expect("<iq id=\"i6\" type=\"error\"><error type=\"cancel\"><item-not-found");
			pia.send("<iq type='set' id='c1' to='pubsub.localhost'><pubsub xmlns='http://jabber.org/protocol/pubsub'><create node='memo'/></pubsub></iq>").expect("id=\"c1\" type=\"result\"");
			q(pia, "get", "i7", "pubsub.localhost", info, "").expect("id=\"i7\" type=\"result\".*<identity category=\"pubsub\"");
			// A node is listed under the service's jid, with a node name of service host, slash,
			// node: pubsub.localhost/memo.
			q(pia, "get", "i8", "pubsub.localhost", items, "").expect("id=\"i8\" type=\"result\".*<item jid=\"pubsub.localhost\" node=\"pubsub.localhost/memo\"/>");
			q(pia, "get", "i9", "nohost.localhost", info, "").expect("<iq id=\"i9\" type=\"error\"><error type=\"cancel\"><item-not-found");
			// a server group, as the user search gives it: its members
			q(pia, "get", "g1", "localhost/crew", items, "").expect("id=\"g1\" type=\"result\".*><item jid=\"pia@localhost\" name=\"Pia Lund\"/></query>");
			q(pia, "get", "g2", "localhost/nocrew", items, "").expect("<iq id=\"g2\" type=\"error\"><error type=\"cancel\"><item-not-found");
			// The conference component shows as an agent carrying a groupchat element.
			q(pia, "get", "a1", "localhost", "jabber:iq:agents", "").expect("id=\"a1\" type=\"result\".*<agent jid=\"muc.localhost\"><name>[^<]*</name><groupchat/>");
			q(pia, "get", "b1", "localhost", "jabber:iq:browse", "").expect("id=\"b1\" type=\"result\".*<item jid=\"pubsub.localhost\" category=\"pubsub\"");
		}
	}

	@Test
	void userSearchVersionAndTime() throws Exception {
		try (TestServer.Client pia = server.client().login("pia", "pia").send("<presence/>")) {
			// A get returns the empty search form with the nick, first, last and email fields.
			q(pia, "get", "s1", "localhost", "jabber:iq:search", "").expect("id=\"s1\" type=\"result\".*<nick/><first/><last/><email/>");
			// Nick search matches a substring: "uin" finds quinn, and first holds the display name
			// from passwd.
			q(pia, "set", "s2", "localhost", "jabber:iq:search", "<nick>uin</nick>").expect("id=\"s2\" type=\"result\".*<item jid=\"quinn@localhost\"><nick>quinn</nick><first>Quinn Ray</first>");
			// "p*" matches by prefix on the display name. The regex pins the whole query, so only
			// pia may be listed, and her email element comes back empty.
			q(pia, "set", "s3", "localhost", "jabber:iq:search", "<first>p*</first>").expect("id=\"s3\" type=\"result\"[^>]*><query xmlns=\"jabber:iq:search\"><item jid=\"pia@localhost\">[^/]*</nick><first>Pia Lund</first><last/><email></email></item></query>");
			// No match gives an empty query element, not an error.
			q(pia, "set", "s4", "localhost", "jabber:iq:search", "<nick>zed</nick>").expect("id=\"s4\" type=\"result\"[^>]*><query xmlns=\"jabber:iq:search\"/>");
			// A set with no search field at all is refused as bad-request.
			q(pia, "set", "s5", "localhost", "jabber:iq:search", "").expect("<iq id=\"s5\" type=\"error\"><error type=\"modify\"><bad-request");
			// The time check below expects UTC in the form yyyyMMddTHH:mm:ss, followed by a tz
			// element.
			q(pia, "get", "v1", "localhost", "jabber:iq:version", "").expect("id=\"v1\" type=\"result\"><query xmlns=\"jabber:iq:version\"><name>[^<]+</name><version>7.0</version><os>[^<]+</os>");
			q(pia, "get", "t1", "localhost", "jabber:iq:time", "").expect("id=\"t1\" type=\"result\"><query xmlns=\"jabber:iq:time\"><utc>\\d{8}T\\d\\d:\\d\\d:\\d\\d</utc><tz>");
		}
	}
}
