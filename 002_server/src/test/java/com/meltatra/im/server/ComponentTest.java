package com.meltatra.im.server;

import java.nio.file.Path;
import org.jabberstudio.jso.util.DigestHash;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class ComponentTest {
	@TempDir static Path dir;
	static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer(dir, "iim_server.components=echo", "iim_server.components.echo.jid=echo.localhost",
				"iim_server.components.echo.password=secret", "iim_server.components.echo.name=Echo").start();
	}

	@AfterAll
	static void stop() { server.close(); }

	/** A jabber:component:accept stream to the server port and its handshake; the answer comes back. */
	static TestServer.Client component(TestServer s, String jid, String password) throws Exception {
		TestServer.Client c = new TestServer.Client(s.serverPort);
		c.send("<stream:stream to='" + jid + "' xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams'>");
		String id = c.expect("<stream:stream[^>]*id=['\"]([^'\"]+)").group(1);
		return c.send("<handshake>" + DigestHash.SHA1.hash(id + password) + "</handshake>");
	}

	@Test
	void aComponentReceivesAUsersPacketAndAnswers() throws Exception {
		try (TestServer.Client echo = component(server, "echo.localhost", "secret"); TestServer.Client alice = server.client().login("alice", "alice")) {
			echo.expect("<handshake/>");
			alice.send("<iq to='localhost' type='get' id='d1'><query xmlns='http://jabber.org/protocol/disco#items'/></iq>").expect("<item jid=\"echo.localhost\" name=\"Echo\"/>");
			alice.send("<iq to='echo.localhost' type='get' id='v1'><query xmlns='jabber:iq:version'/></iq>");
			echo.expect("<iq[^>]*from=['\"]alice@localhost/test['\"][^>]*>");
			echo.send("<iq from='echo.localhost' to='alice@localhost/test' type='result' id='v1'><query xmlns='jabber:iq:version'><name>echo</name></query></iq>");
			alice.expect("<iq[^>]*from=['\"]echo.localhost['\"].*<name>echo</name>");
			echo.send("<message from='echo.localhost' to='nobody@localhost' id='x1'><body>?</body></message>");
			echo.expect("<message[^>]*id=['\"]x1['\"][^>]*type=['\"]error.*<item-not-found");
		}
	}

	@Test
	void aWrongPasswordOrAnUnknownComponentIsRefused() throws Exception {
		for (String[] c : new String[][] { { "echo.localhost", "wrong" }, { "nobody.localhost", "secret" } })
			try (TestServer.Client comp = component(server, c[0], c[1])) {
				Assertions.assertFalse(comp.expect("</stream:stream>|<handshake/>").group().startsWith("<handshake"), c[0]);
			}
	}

	@Test
	void aGatewayLogsInAUserWhoseTrafficThenFlowsThroughIt() throws Exception {
		try (TestServer.Client gw = component(server, "echo.localhost", "secret"); TestServer.Client bob = server.client().login("bob", "bob")) {
			gw.expect("<handshake/>");
			bob.send("<presence/><iq type='get' id='ready'><query xmlns='jabber:iq:roster'/></iq>").expect("id=['\"]ready['\"]");
			gw.send("<iq type='set' id='a1'><query xmlns='jabber:iq:auth'><username>alice</username><password>bad</password><resource>gw</resource></query></iq>");
			gw.expect("<iq[^>]*id=['\"]a1['\"][^>]*type=['\"]error.*<forbidden");
			gw.send("<iq type='set' id='a2'><query xmlns='jabber:iq:auth'><username>alice</username><password>alice</password><resource>gw</resource></query></iq>");
			gw.expect("<iq[^>]*id=['\"]a2['\"][^>]*type=['\"]result");
			gw.send("<presence from='alice@localhost/gw'/><message from='alice@localhost/gw' to='bob@localhost/test'><body>via gateway</body></message>");
			bob.expect("from=['\"]alice@localhost/gw['\"]><body>via gateway</body>");
			bob.send("<message to='alice@localhost/gw'><body>back</body></message>");
			gw.expect("<message[^>]*to=['\"]alice@localhost/gw['\"][^>]*><body>back</body>");
			// the gateway leaves: the server closes the socket once it has let the component go
			gw.send("</stream:stream>").expect("\u0000EOF");
		}
		try (TestServer.Client bob = server.client().login("bob", "bob")) {
			bob.send("<message to='echo.localhost' id='m1'><body>anyone?</body></message>");
			bob.expect("<message[^>]*id=['\"]m1['\"][^>]*type=['\"]error.*recipient-unavailable");
		}
	}
}
