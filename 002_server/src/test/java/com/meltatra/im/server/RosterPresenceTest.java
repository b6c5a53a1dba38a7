/*
 * Checks the roster and presence subscriptions: roster items, the subscribe, subscribed and
 * unsubscribe exchange, presence and probe routing, and roster pushes. It also checks that pending
 * requests to offline users are stored as .pss files under var/db/user and delivered later. Each
 * method starts its own server on a fresh directory. The helpers log users in, build
 * attribute-order-free presence patterns, and count stored pending subscriptions, which is polled
 * until the server has written or removed the files.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.UncheckedIOException;
import java.nio.file.*;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RosterPresenceTest {
	@TempDir Path dir;

	/** Logs in, asks for the roster (so contacts' presence is sent) and goes available; returns the roster. */
	static String online(TestServer server, TestServer.Client c, String user) throws Exception {
		c.login(user, user).send("<iq type='get' id='r'><query xmlns='jabber:iq:roster'/></iq>");
		// The reluctant group stops at the first closing iq tag, so only this roster reply is
		// captured.
		String roster = c.expect("<iq id=\"r\" type=\"result\">(.*?)</iq>").group(1);
		// a second roster answer tells the presence was taken; the lookahead leaves what came before it to be read
		c.send("<presence/><iq type='get' id='ready'><query xmlns='jabber:iq:roster'/></iq>").expect("(?=.*id=\"ready\")");
		return roster;
	}

	/** A presence start tag with these attributes (name=value) in any order. */
	static String presence(String... attributes) {
		StringBuilder b = new StringBuilder("<presence");
		// Each name=value becomes a lookahead with the value quoted; for example, type=subscribe
		// gives (?=[^>]*type="subscribe"), which matches inside the start tag whatever the
		// attribute order.
		for (String a : attributes) b.append("(?=[^>]*").append(a.replaceFirst("=(.*)", "=\"$1\"")).append(")");
		return b.toString();
	}

	/** The .pss files under db/user; -1 when a file went away during the walk. */
	long storedSubscriptions() throws Exception {
		// Files.walk throws UncheckedIOException when a file vanishes mid-walk; returning -1
		// matches no expected count, so a polling caller just tries again.
		try (Stream<Path> s = Files.walk(dir.resolve("var/db/user"))) { return s.filter(p -> p.toString().endsWith(".pss")).count(); }
		catch (UncheckedIOException e) { return -1; }
	}

	@Test
	void rosterSubscriptionsAndPresenceKeptAcrossARestart() throws Exception {
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/passwd"), "rita:rita:Rita:\nsam:sam:Sam:\nolga:olga:Olga:\n");
		try (TestServer server = new TestServer(dir).start()) {
			try (TestServer.Client rita = server.client(); TestServer.Client sam = server.client()) {
				// A new user's roster is an empty query element.
				assertEquals("<query xmlns=\"jabber:iq:roster\"/>", online(server, rita, "rita"));
				rita.send("<iq type='set' id='s'><query xmlns='jabber:iq:roster'><item jid='sam@localhost' name='Sam'><group>Team</group></item></query></iq>");
				// The roster push with subscription none comes before the result of the set.
				rita.expect("<iq type=\"set\"[^>]*><query xmlns=\"jabber:iq:roster\"><item jid=\"sam@localhost\" name=\"Sam\" subscription=\"none\"><group>Team</group>");
				rita.expect("<iq id=\"s\" type=\"result\"");
				online(server, sam, "sam");

				rita.send("<presence to='sam@localhost' type='subscribe'/>");
				// Sending subscribe marks the item as ask=subscribe while the subscription stays
				// none.
				rita.expect("<item jid=\"sam@localhost\" name=\"Sam\" subscription=\"none\" ask=\"subscribe\">");
				sam.expect(presence("type=subscribe", "from=rita@localhost"));
				sam.send("<presence to='rita@localhost' type='subscribed'/>");
				// Approving gives sam a from subscription, while rita moves from none to to.
				sam.expect("<item jid=\"rita@localhost\" subscription=\"from\"/>");
				rita.expect(presence("type=subscribed", "from=sam@localhost"));
				rita.expect("<item jid=\"sam@localhost\" name=\"Sam\" subscription=\"to\">");
				// Once subscribed, rita receives sam's current presence from the resource named
				// test.
				rita.expect(presence("from=sam@localhost/test"));

				sam.send("<presence><show>away</show></presence>");
				rita.expect(presence("from=sam@localhost/test") + "[^>]*><show>away</show>");
				rita.send("<presence type='probe' to='sam@localhost'/>");
				// A probe is answered with sam's last presence, which still shows away.
				rita.expect(presence("from=sam@localhost/test") + "[^>]*><show>away</show>");
				sam.send("<presence type='unavailable'/>");
				rita.expect(presence("type=unavailable", "from=sam@localhost/test"));
				sam.send("<presence/>");
				// The plain available presence is matched as a self-closed tag, with no show left
				// over from before.
				rita.expect(presence("from=sam@localhost/test") + "[^>]*/>");

				rita.send("<presence to='sam@localhost' type='unsubscribe'/>");
				// Unsubscribing takes both sides back to none, and the item keeps its name and
				// group.
				rita.expect("<item jid=\"sam@localhost\" name=\"Sam\" subscription=\"none\">");
				sam.expect("<item jid=\"rita@localhost\" subscription=\"none\"/>");
				sam.expect(presence("type=unsubscribe", "from=rita@localhost"));

				rita.send("<presence to='olga@localhost' type='subscribe'/>");
				rita.expect("<item jid=\"olga@localhost\" subscription=\"none\" ask=\"subscribe\"/>");
				// olga never logged in, so the request is kept as one .pss file; waitFor polls
				// until the file is written.
				TestServer.waitFor(() -> storedSubscriptions() == 1);
			}
			server.stop();
			server.start();
			try (TestServer.Client rita = server.client(); TestServer.Client olga = server.client()) {
				String roster = online(server, rita, "rita");
				assertTrue(roster.contains("<item jid=\"sam@localhost\" name=\"Sam\" subscription=\"none\"><group>Team</group></item>"), roster);
				// Lookaheads check jid and ask in any attribute order within the stored olga item.
				assertTrue(roster.matches(".*<item (?=[^>]*jid=\"olga@localhost\")(?=[^>]*ask=\"subscribe\")[^>]*/>.*"), roster);
				online(server, olga, "olga");
				// The request saved before the restart reaches olga when she comes online.
				olga.expect(presence("type=subscribe", "from=rita@localhost"));
				olga.send("<presence to='rita@localhost' type='subscribed'/>");
				rita.expect(presence("type=subscribed", "from=olga@localhost"));
				// Approving the stored request removes its .pss file.
				TestServer.waitFor(() -> storedSubscriptions() == 0);
				// rita at a second resource too: the push for her change comes back to her, not addressed to the other
				try (TestServer.Client work = server.client()) {
					// The second session waits for the reply to its own roster request, so its
					// login and presence are done before rita's change.
					work.open("localhost").send(LoginTest.auth("rita", "password", "rita") + "<presence/><iq type='get' id='ready'><query xmlns='jabber:iq:roster'/></iq>").expect("id=\"ready\"");
					rita.send("<iq type='set' id='n'><query xmlns='jabber:iq:roster'><item jid='olga@localhost' name='Olga'/></query></iq>");
					rita.expect("<iq type=\"set\" id=\"[^\"]*\"><query xmlns=\"jabber:iq:roster\"><item jid=\"olga@localhost\"[^>]*name=\"Olga\"");
				}
			}
		}
	}

	@Test
	void aRosterSetKeepsTheSubscriptionOfAnItem() throws Exception {
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/passwd"), "rita:rita:Rita:\nsam:sam:Sam:\n");
		try (TestServer server = new TestServer(dir).start(); TestServer.Client rita = server.client()) {
			online(server, rita, "rita");
			rita.send("<iq type='set' id='a'><query xmlns='jabber:iq:roster'><item jid='sam@localhost'/></query></iq>").expect("<iq id=\"a\" type=\"result\"");
			rita.send("<iq type='set' id='b'><query xmlns='jabber:iq:roster'><item jid='sam@localhost' subscription='both'/></query></iq>").expect("<iq id=\"b\" type=\"result\"");
			rita.send("<iq type='get' id='g'><query xmlns='jabber:iq:roster'/></iq>");
			assertEquals("<query xmlns=\"jabber:iq:roster\"><item jid=\"sam@localhost\" subscription=\"none\"/></query>",
					rita.expect("<iq id=\"g\" type=\"result\">(.*?)</iq>").group(1));
		}
	}

	@Test
	void anApprovalReachesTheRosterOfAnOfflineSubscriber() throws Exception {
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/passwd"), "rita:rita:Rita:\nolga:olga:Olga:\n");
		try (TestServer server = new TestServer(dir).start()) {
			try (TestServer.Client rita = server.client()) {
				online(server, rita, "rita");
				// Waiting for the ask=subscribe push shows the request was taken before rita's
				// session ends and the server stops.
				rita.send("<presence to='olga@localhost' type='subscribe'/>").expect("ask=\"subscribe\"");
			}
			server.stop();
			server.start();
			try (TestServer.Client olga = server.client()) {
				online(server, olga, "olga");
				olga.expect(presence("type=subscribe", "from=rita@localhost"));
				olga.send("<presence to='rita@localhost' type='subscribed'/>").expect("<item jid=\"rita@localhost\" subscription=\"from\"/>");
			}
			try (TestServer.Client rita = server.client()) {
				// rita's roster shows subscription to when she next logs in, even though she was
				// offline when olga approved.
				assertTrue(online(server, rita, "rita").contains("<item jid=\"olga@localhost\" subscription=\"to\"/>"));
			}
		}
	}
}
