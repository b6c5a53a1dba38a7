package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.wiser.*;

/** A message to an offline user with forwarding on goes out by mail (iim.smtpserver) and is still stored offline. */
class EmailTest {
	@TempDir Path dir;

	static String forward(String email, String addr) {
		return "<iq type='set' id='f'><query xmlns='jabber:iq:private'><sunmsgr xmlns='sun:xmpp:properties'>"
				+ "<property name='forward.email'><value>" + email + "</value></property>"
				+ "<property name='forward.email.addr'><value>" + addr + "</value></property></sunmsgr></query></iq>";
	}

	/** Ends the stream and waits till the server has closed the socket, which it does after the user went offline. */
	static void logout(TestServer.Client c) throws Exception {
		c.send("</stream:stream>");
		c.expect("\u0000EOF");
	}

	@Test
	void anOfflineMessageIsMailedWhenForwardingIsOn() throws Exception {
		Wiser wiser = Wiser.create(SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress()));
		wiser.start();
		try (TestServer server = new TestServer(dir, "iim.smtpserver=127.0.0.1:" + wiser.getServer().getPortAllocated()).start();
			 TestServer.Client bob = server.client().login("bob", "bob")) {
			try (TestServer.Client alice = server.client().login("alice", "alice")) {
				alice.send(forward("true", "alice@example.com"));
				alice.expect("id=\"f\" type=\"result\"");
				logout(alice);
			}
			bob.send("<message to='alice@localhost'><subject>Hi</subject><body>while you were out</body></message><iq type='get' id='s1'><query xmlns='jabber:iq:roster'/></iq>").expect("id=\"s1\"");
			for (int i = 0; i < 100 && wiser.getMessages().isEmpty(); i++) Thread.sleep(100);
			assertEquals(1, wiser.getMessages().size());
			WiserMessage m = wiser.getMessages().get(0);
			assertEquals("alice@example.com", m.getEnvelopeReceiver());
			assertEquals("Hi", m.getMimeMessage().getSubject());
			assertTrue(m.getMimeMessage().getContent().toString().contains("while you were out"));
			try (TestServer.Client alice = server.client().login("alice", "alice")) {
				alice.send("<presence/>");
				alice.expect("<body>while you were out</body>");
				alice.send(forward("false", "alice@example.com"));
				alice.expect("id=\"f\" type=\"result\"");
				logout(alice);
			}
			bob.send("<message to='alice@localhost'><body>stored only</body></message><iq type='get' id='s2'><query xmlns='jabber:iq:roster'/></iq>").expect("id=\"s2\"");
			try (TestServer.Client alice = server.client().login("alice", "alice")) {
				alice.send("<presence/>");
				alice.expect("<body>stored only</body>");
				alice.send(forward("true", "alice@example.com"));
				alice.expect("id=\"f\" type=\"result\"");
				logout(alice);
			}
			assertEquals(1, wiser.getMessages().size());
			// the mail server is gone: the message is still kept for alice
			wiser.stop();
			bob.send("<message to='alice@localhost'><body>no mail server</body></message><iq type='get' id='s3'><query xmlns='jabber:iq:roster'/></iq>").expect("id=\"s3\"");
			try (TestServer.Client alice = server.client().login("alice", "alice")) {
				alice.send("<presence/>");
				alice.expect("<body>no mail server</body>");
			}
		} finally {
			wiser.stop();
		}
	}
}
