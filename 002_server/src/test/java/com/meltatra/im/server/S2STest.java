/*
 * Runs two servers, a for the domain localhost and b for the domain remote, each listed as a
 * coserver of the other, so that stanzas, dialback and the activity check can be tried between
 * domains. Server a also hosts the component echo.localhost with a shared secret. Both servers and
 * their logs live in subdirectories of a class-wide temporary directory, and they are started
 * once, in order, with the start time kept for the activity check. Users log in with their name as
 * the password; no passwd file is written here.
 */
package com.meltatra.im.server;

import java.nio.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class S2STest {
	@TempDir static Path dir;
	static TestServer a, b;
	/**
	 * The time just before the servers start, in milliseconds; the activity-check case waits until
	 * a set time after it.
	 */
	static long started;

	@BeforeAll
	static void start() throws Exception {
		a = new TestServer(dir.resolve("a"), "iim_server.components=echo", "iim_server.components.echo.jid=echo.localhost", "iim_server.components.echo.password=s");
		b = new TestServer(dir.resolve("b"), "iim_server.domainname=remote", "iim_server.coservers=a",
				"iim_server.a.host=127.0.0.1:" + a.serverPort, "iim_server.a.serverid=remote", "iim_server.a.domain=localhost");
		// a's link to b is appended to a's config only now, because b's server port is not known
		// until b is constructed.
		Files.writeString(a.conf(), "iim_server.coservers=b\niim_server.b.host=127.0.0.1:" + b.serverPort
				+ "\niim_server.b.serverid=localhost\niim_server.b.domain=remote\n", StandardOpenOption.APPEND);
		started = System.currentTimeMillis();
		a.start();
		b.start();
	}

	@AfterAll
	static void stop() { a.close(); b.close(); }

	/** Logs in and sends presence; the roster answer that follows tells the presence was taken. */
	static TestServer.Client login(TestServer s, String domain, String user) throws Exception {
		TestServer.Client c = s.client().open(domain);
		c.send("<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>" + user + "</username><password>" + user
				+ "</password><resource>test</resource></query></iq><presence/><iq type='get' id='ready'><query xmlns='jabber:iq:roster'/></iq>");
		// The pattern accepts either quote style, as the other patterns here do for stanzas that
		// may have crossed between the servers.
		c.expect("id=['\"]ready['\"]");
		return c;
	}

	@Test
	void aMessageASubscriptionAndPresenceCrossToTheOtherDomain() throws Exception {
		try (TestServer.Client alice = login(a, "localhost", "alice"); TestServer.Client bob = login(b, "remote", "bob")) {
			alice.send("<message to='bob@remote/test' type='chat'><body>over the wire</body></message>");
			bob.expect("<message[^>]*from=['\"]alice@localhost/test['\"].*<body>over the wire</body>");
			alice.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='bob@remote' name='Bob'/></query></iq><presence to='bob@remote' type='subscribe'/>");
			// The alternation accepts type and from in either order.
			bob.expect("<presence[^>]*type=['\"]subscribe['\"][^>]*from=['\"]alice@localhost['\"]|<presence[^>]*from=['\"]alice@localhost['\"][^>]*type=['\"]subscribe['\"]");
			bob.send("<presence to='alice@localhost' type='subscribed'/>");
			// bob's approval crosses back, and alice's roster push shows subscription to.
			alice.expect("<item jid=['\"]bob@remote['\"][^>]*subscription=['\"]to['\"]");
			bob.send("<presence><status>away a while</status></presence>");
			alice.expect("<presence[^>]*from=['\"]bob@remote/test['\"].*away a while");
		}
	}

	/** An iq from alice on a to bob on b and bob's result back: the result takes b's inbound stream from a. */
	static void roundTrip(TestServer.Client alice, TestServer.Client bob, String id) throws Exception {
		alice.send("<iq to='bob@remote/test' type='get' id='" + id + "'><query xmlns='jabber:iq:version'/></iq>");
		bob.expect("<iq[^>]*id=['\"]" + id + "['\"]");
		bob.send("<iq to='alice@localhost/test' type='result' id='" + id + "'><query xmlns='jabber:iq:version'><name>b</name></query></iq>");
		alice.expect("<iq[^>]*id=['\"]" + id + "['\"][^>]*>.*<name>b</name>");
	}

	@Test
	void aWrongDialbackKeyIsRefusedAndTheLinkStillCarriesReplies() throws Exception {
		try (TestServer.Client alice = login(a, "localhost", "alice"); TestServer.Client bob = login(b, "remote", "bob")) {
			roundTrip(alice, bob, "v1");
			// A raw connection to b's server port, posing as a peer that has no valid dialback
			// key.
			try (TestServer.Client forger = new TestServer.Client(b.serverPort)) {
				forger.send("<stream:stream to='remote' xmlns='jabber:server' xmlns:db='jabber:server:dialback' xmlns:stream='http://etherx.jabber.org/streams'>");
				forger.expect("<stream:stream[^>]*>");
				// A made-up key for the domain localhost must be answered with type invalid, and
				// the stream is then closed.
				forger.send("<db:result from='localhost' to='remote'>0123456789abcdef</db:result>");
				forger.expect("<db:result[^>]*type=['\"]invalid['\"].*</stream:stream>");
			}
			// The refused attempt must leave the real link between a and b working, so a second
			// round trip still succeeds.
			roundTrip(alice, bob, "v2");
		}
	}

	@Test
	void aDialbackResultWithoutFromIsRefusedAndTheStreamClosed() throws Exception {
		try (TestServer.Client peer = new TestServer.Client(b.serverPort)) {
			peer.send("<stream:stream to='remote' xmlns='jabber:server' xmlns:db='jabber:server:dialback' xmlns:stream='http://etherx.jabber.org/streams'>");
			peer.expect("<stream:stream[^>]*>");
			// A dialback result with no from attribute is refused the same way, and the stream is
			// closed.
			peer.send("<db:result to='remote'>0123456789abcdef</db:result>");
			peer.expect("<db:result[^>]*type=['\"]invalid['\"].*</stream:stream>");
		}
	}

	@Test
	void aComponentAndTheServerStreamsStayOpenThroughTheActivityCheck() throws Exception {
		try (TestServer.Client alice = login(a, "localhost", "alice"); TestServer.Client bob = login(b, "remote", "bob");
			 TestServer.Client echo = ComponentTest.component(a, "echo.localhost", "s")) {
			// The echo component is connected to a only after its handshake succeeds.
			echo.expect("<handshake/>");
			roundTrip(alice, bob, "i1");
			// the check runs a minute after the start and closes what idles past the setup timeout (30 s) and has not logged in
			Thread.sleep(Math.max(0, started + 70000 - System.currentTimeMillis()));
			alice.send("<message to='echo.localhost'><body>still there?</body></message>");
			echo.expect("<body>still there\\?</body>");
			// No line in a's log may show the link to remote being dropped by the check.
			Assertions.assertFalse(Files.readString(dir.resolve("a/var/log/xmppd.log")).contains("Session[remote] disconnected"));
		}
	}
}
