/*
 * Checks STARTTLS on the client port with a key pair made for the run. One test upgrades a plain
 * XMPP stream, checks the certificate, then logs in and sends a message over TLS. The other test
 * spoils the keystore password file and expects a TLS failure and a log entry. Both tests share
 * one server, keystore and password file, which are held in static fields and set up once. The
 * second test restores the file in finally, so the shared server still accepts TLS whichever test
 * runs next.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.cert.X509Certificate;
import java.util.regex.*;
import javax.net.ssl.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class SSLTest {
	@TempDir static Path dir;
	static TestServer server;
	static Path passwordFile;

	@BeforeAll
	static void start() throws Exception {
		Path keystore = dir.resolve("keystore.jks");
		// Runs keytool from the running JDK's java.home. It makes a JKS store holding an RSA key
		// with a two-day certificate for CN=localhost, the subject the upgrade test asserts.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS", "-keystore", keystore.toString(),
				"-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
		// Drains keytool's merged output so it cannot block on a full pipe before waitFor; exit
		// code 0 means the keystore was written.
		p.getInputStream().transferTo(OutputStream.nullOutputStream());
		assertEquals(0, p.waitFor());
		// The server takes the keystore password from this file, not from iim.conf. The
		// bad-password test rewrites it while the server runs and relies on it being read when TLS
		// is asked for.
		passwordFile = Files.writeString(dir.resolve("sslpassword.conf"), "changeit\n");
		server = new TestServer(dir.resolve("srv"), "iim_server.sslkeystore=" + keystore, "iim_server.keystorepasswordfile=" + passwordFile).start();
	}

	@AfterAll
	static void stop() { server.close(); }

	/** Reads until the regex matches what arrived, byte by byte so nothing past it is taken from the socket. */
	static String until(InputStream in, String regex) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		Pattern p = Pattern.compile(regex, Pattern.DOTALL);
		// The buffer is decoded and searched again after every byte. If the stream ends before a
		// match, the AssertionError carries everything received so far.
		for (int c; (c = in.read()) >= 0; ) {
			b.write(c);
			if (p.matcher(b.toString(StandardCharsets.UTF_8)).find()) return b.toString(StandardCharsets.UTF_8);
		}
		throw new AssertionError("no " + regex + " in: " + b);
	}

	static void send(Socket s, String xml) throws IOException {
		s.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
		s.getOutputStream().flush();
	}

	/** Opens a stream to the client port and asks for TLS; returns the socket and the answer. */
	static Object[] startTLS(TestServer s) throws IOException {
		// With the 10 s read timeout, a server that never answers makes the read throw instead of
		// hanging the test.
		Socket socket = new Socket("127.0.0.1", s.clientPort);
		socket.setSoTimeout(10000);
		send(socket, "<stream:stream to='localhost' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
		String features = until(socket.getInputStream(), "</stream:features>");
		send(socket, "<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
		// Index 0 is the still-plain socket that TLS is later layered over. Index 1 joins the
		// features and the proceed or failure answer, so one string shows both the offer and the
		// reply.
		return new Object[] { socket, features + until(socket.getInputStream(), "<proceed[^>]*>|<failure[^>]*>") };
	}

	static String log(TestServer s, String text) throws Exception {
		Path log = s.dir.resolve("var/log/xmppd.log");
		// Polls every 100 ms for up to 100 tries, about 10 s. On success it returns the searched
		// text, so callers can assertEquals against it. On timeout it returns the whole log, so
		// the failed assertion prints it.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			if (Files.readString(log).contains(text)) return text;
		return Files.readString(log);
	}

	@Test
	void aClientUpgradesWithStartTLSAndLogsIn() throws Exception {
		Object[] r = startTLS(server);
		// (?s) lets .* cross line breaks; the offered starttls element must come before the
		// proceed.
		assertTrue(((String)r[1]).matches("(?s).*<starttls[^>]*xmpp-tls.*<proceed.*"), (String)r[1]);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) { }
			public void checkServerTrusted(X509Certificate[] c, String a) { }
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		// The last argument true makes closing the TLS socket close the plain socket under it as
		// well.
		try (SSLSocket tls = (SSLSocket)ctx.getSocketFactory().createSocket((Socket)r[0], "localhost", server.clientPort, true)) {
			tls.startHandshake();
			assertEquals("CN=localhost", ((X509Certificate)tls.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName());
			send(tls, "<stream:stream to='localhost' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
			// After the upgrade, the features of the restarted stream must no longer offer
			// starttls.
			assertFalse(until(tls.getInputStream(), "</stream:features>").contains("starttls"));
			// Login, presence and a message to the user's own full address go out in one write.
			// The pattern below needs the auth result followed by the echoed body, so stanzas must
			// flow both ways over TLS.
			send(tls, "<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>alice</username><password>alice</password>"
					+ "<resource>tls</resource></query></iq><presence/><message to='alice@localhost/tls'><body>sealed</body></message>");
			until(tls.getInputStream(), "<iq[^>]*type=['\"]result.*<body>sealed</body>");
			// A second STARTTLS on a stream that is already encrypted must be answered with a
			// failure.
			send(tls, "<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
			until(tls.getInputStream(), "<failure[^>]*xmpp-tls");
		}
	}

	@Test
	void aBadKeystorePasswordIsReported() throws Exception {
		Files.writeString(passwordFile, "wrong\n");
		try {
			Object[] r = startTLS(server);
			// until stops at the first proceed or failure, so endsWith pins the answer as the
			// self-closing failure element in the TLS namespace.
			assertTrue(((String)r[1]).endsWith("<failure xmlns=\"urn:ietf:params:xml:ns:xmpp-tls\"/>"), (String)r[1]);
			((Socket)r[0]).close();
			assertEquals("password was incorrect", log(server, "password was incorrect"));
		} finally {
			// Restoring the file keeps the shared server usable for the upgrade test, whichever
			// order the tests run in.
			Files.writeString(passwordFile, "changeit\n");
		}
	}
}
