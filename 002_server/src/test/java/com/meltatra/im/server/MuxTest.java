package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class MuxTest {
	@TempDir static Path dir;
	static TestServer server;

	@BeforeAll
	static void start() throws Exception { server = new TestServer(dir).start(); }

	@AfterAll
	static void stop() { server.close(); }

	/** The multiplexor stand-in as README starts it, in front of the server's mux port; returns its client port. */
	static int mux(String name, Process[] p) throws Exception {
		int port = TestServer.freePort();
		Path out = dir.resolve(name + ".out");
		p[0] = TestServer.java(out, "com.meltatra.im.mux.Multiplexor", "127.0.0.1:" + port, "127.0.0.1:" + server.muxPort);
		for (int i = 0; i < 100 && !(Files.exists(out) && Files.readString(out).contains("server HELLO")); i++) Thread.sleep(100);
		return port;
	}

	/** Logs in and sends presence; the roster answer that follows tells the presence was taken. */
	static TestServer.Client login(int port, String user) throws Exception {
		TestServer.Client c = new TestServer.Client(port).open("localhost");
		c.send("<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>" + user + "</username><password>" + user
				+ "</password><resource>test</resource></query></iq><presence/><iq type='get' id='ready'><query xmlns='jabber:iq:roster'/></iq>");
		c.expect("<iq[^>]*id=['\"]auth['\"][^>]*type=['\"]result|<iq[^>]*type=['\"]result['\"][^>]*id=['\"]auth");
		c.expect("id=['\"]ready['\"]");
		return c;
	}

	@Test
	void twoClientsLogInAndChatThroughTheMultiplexor() throws Exception {
		Process[] p = new Process[1];
		int port = mux("mux1", p);
		try (TestServer.Client alice = login(port, "alice"); TestServer.Client bob = login(port, "bob")) {
			alice.send("<message to='bob@localhost/test' type='chat'><body>through the mux</body></message>");
			bob.expect("from=['\"]alice@localhost/test['\"]><body>through the mux</body>");
			bob.send("<message to='alice@localhost/test' type='chat'><body>and back</body></message>");
			alice.expect("<body>and back</body>");
		} finally { p[0].destroy(); p[0].waitFor(); }
	}

	@Test
	void aStreamEndClosesTheChannelAndANewMultiplexorIsServedAfterTheFirstLeaves() throws Exception {
		Process[] p = new Process[1];
		int port = mux("mux2", p);
		try (TestServer.Client alice = login(port, "alice")) {
			alice.send("</stream:stream>");
			alice.expect("</stream:stream>\u0000EOF");
		}
		p[0].destroy();
		p[0].waitFor();
		port = mux("mux3", p);
		try {
			login(port, "bob").close();
		} finally { p[0].destroy(); p[0].waitFor(); }
	}

	static void data(DataOutputStream o, int id, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		o.writeByte(3); o.writeInt(id); o.writeInt(b.length); o.write(b); o.flush();
	}

	@Test
	void theFrameReaderAnswersHelloSkipsDataOfUnknownChannelsJoinsSplitDataAndAnswersBye() throws Exception {
		try (Socket s = new Socket("127.0.0.1", server.muxPort)) {
			s.setSoTimeout(10000);
			DataOutputStream o = new DataOutputStream(s.getOutputStream());
			DataInputStream in = new DataInputStream(s.getInputStream());
			o.write(new byte[] { 4, 3, 0 });
			data(o, 7, "<junk for a channel that is not there/>");
			o.write(new byte[] { 1, 0, 0, 0, 1, 127, 0, 0, 1 });
			data(o, 1, "<stream:stream to='localhost' xmlns='jabber:client' ");
			data(o, 1, "xmlns:stream='http://etherx.jabber.org/streams'>");
			assertArrayEquals(new byte[] { 4, 3, 0 }, new byte[] { in.readByte(), in.readByte(), in.readByte() });
			StringBuilder got = new StringBuilder();
			while (got.indexOf("<stream:stream") < 0) {
				assertEquals(3, in.readByte());
				assertEquals(1, in.readInt());
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				got.append(new String(b, StandardCharsets.UTF_8));
			}
			o.write(new byte[] { 2, 0, 0, 0, 1, 5 });
			o.flush();
			for (byte c; (c = in.readByte()) != 5; ) { in.readInt(); if (c == 3) in.skipNBytes(in.readInt()); }
		}
	}
}
