/*
 * Starts one server for the class with three flat-file users and tests login over raw XMPP. It
 * covers legacy jabber:iq:auth with a plain or digest password, and SASL PLAIN followed by a
 * stream restart, resource bind and session. Refusals are checked for wrong passwords, an unknown
 * user, a request sent before login, and a session without bind. The static helpers build the
 * stanzas, and digest needs the stream id taken from the server's header.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class LoginTest {
	/**
	 * Carries version 1.0, after which the tests expect stream features listing the PLAIN
	 * mechanism.
	 */
	static final String STREAM = "<stream:stream to='localhost' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
	@TempDir static Path dir;
	static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/passwd"), "pat:patpw:Pat:\ndee:deepw:Dee:\nsal:salpw:Sal:\n");
		server = new TestServer(dir).start();
	}

	@AfterAll
	static void stop() { server.close(); }

	/**
	 * field is password or digest, and the resource is always r.
	 */
	static String auth(String user, String field, String value) {
		return "<iq type='set' id='a'><query xmlns='jabber:iq:auth'><username>" + user + "</username><" + field + ">" + value
				+ "</" + field + "><resource>r</resource></query></iq>";
	}

	/**
	 * Lower-case hex SHA-1 of the stream id followed by the password in UTF-8. For id "abc" and
	 * password "deepw", the input is "abcdeepw".
	 */
	static String digest(String streamId, String password) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest((streamId + password).getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The PLAIN payload is an empty authzid, NUL, user, NUL, password, encoded in Base64.
	 */
	static String plain(String user, String password) {
		return "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
				+ Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8)) + "</auth>";
	}

	@Test
	void logsInWithDigestPlainAndSaslWithBindAndSession() throws Exception {
		// the first two logins since the start at once (the realm loads then); digest for a user who never gave a password
		try (TestServer.Client c = server.client(); TestServer.Client d = server.client()) {
			c.send(STREAM).expect("<stream:stream");
			// The digest has to use d's own stream id, so it is read from d's header, and c's id
			// is never read.
			String id = d.send(STREAM).expect("<stream:stream[^>]*id='([^']+)'").group(1);
			c.send(auth("pat", "password", "patpw"));
			d.send(auth("dee", "digest", digest(id, "deepw")));
			c.expect("<iq id=\"a\" type=\"result\"");
			d.expect("<iq id=\"a\" type=\"result\"");
		}
		try (TestServer.Client c = server.client()) {
			// After SASL success the client opens a new stream, and only that stream offers bind
			// and session.
			c.send(STREAM).expect("<mechanism>PLAIN</mechanism>");
			c.send(plain("sal", "salpw")).expect("<success xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"/>");
			c.send(STREAM).expect("<stream:features><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/><session");
			c.send("<iq type='set' id='b'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>home</resource></bind></iq>")
					.expect("<iq id=\"b\" type=\"result\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><jid>sal@localhost/home</jid>");
			c.send("<iq type='set' id='s'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>").expect("<iq id=\"s\" type=\"result\"");
		}
	}

	@Test
	void refusesWrongPasswordsAndUnknownUsers() throws Exception {
		try (TestServer.Client c = server.client()) {
			// The stream is open but nobody has logged in, so the roster get is refused first.
			String id = c.send(STREAM).expect("<stream:stream[^>]*id='([^']+)'").group(1);
			c.send("<iq type='get' id='r'><query xmlns='jabber:iq:roster'/></iq>").expect("<iq id=\"r\" type=\"error\"><error type=\"auth\"><not-authorized");
			// dee's digest built with pat's password fails just as a wrong plain password does.
			c.send(auth("dee", "digest", digest(id, "patpw"))).expect("<iq id=\"a\" type=\"error\"><error type=\"auth\"><not-authorized");
			c.send(auth("pat", "password", "deepw")).expect("<iq id=\"a\" type=\"error\"><error type=\"auth\"><not-authorized");
			c.send(auth("nobody", "password", "patpw")).expect("<iq id=\"a\" type=\"error\"><error type=\"auth\"><not-authorized");
			c.send(plain("sal", "patpw")).expect("<failure xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><not-authorized");
			// Nothing was bound or authenticated, so session is refused.
			c.send("<iq type='set' id='s'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>").expect("<iq id=\"s\" type=\"error\"");
		}
	}

	@Test
	void bindWithoutAResourceGetsOneFromTheServer() throws Exception {
		try (TestServer.Client c = server.client()) {
			c.send(STREAM).expect("<mechanism>PLAIN</mechanism>");
			c.send(plain("sal", "salpw")).expect("<success");
			c.send(STREAM).expect("<stream:features>");
			c.send("<iq type='set' id='b'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>");
			// The resource the server picks must not be the text "null".
			assertNotEquals("null", c.expect("<iq id=\"b\" type=\"result\"><bind[^>]*><jid>sal@localhost/([^<]+)</jid>").group(1));
		}
	}
}
