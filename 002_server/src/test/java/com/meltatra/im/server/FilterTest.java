/*
 * Checks that the server loads content filters, message converters and archive providers from
 * class names in its config, and that unknown class names alongside them do not stop the known
 * ones. Upper and Recorder are the plug-ins the config names; transfer runs one IBB transfer from
 * alice to bob and returns bob's raw input from before the close up to a later roster answer, so
 * the tests can see exactly what was delivered.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.im.provider.MessageConverter;
import com.sun.im.service.Message;
import java.io.*;
import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Content filters and archive hooks load the classes the config names; a converter makes BatchByteStreamFilter batch an IBB transfer. */
class FilterTest {
	/**
	 * A fresh directory per test, so each test starts its own server with its own config.
	 */
	@TempDir Path dir;

	/** A converter plug-in: upper-cases the whole file. */
	public static class Upper implements MessageConverter {
		public void convert(Message m) throws Exception {
			// Reads the whole file at once and replaces the content with its upper-cased bytes.
			m.setContent(new String(m.getInputStream().readAllBytes(), "UTF-8").toUpperCase().getBytes("UTF-8"), null);
		}
	}

	/** An archive plug-in: notes logins in <var>/archive.log. */
	public static class Recorder {
		public void onLogin(String uid) throws IOException {
			// CREATE is set here only; onNewsMessage appends without it, so in these tests the
			// login entry is the one that creates the file.
			Files.writeString(Paths.get(NMS.getInstanceVarDir(), "archive.log"), "login " + uid + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}

		public void onNewsMessage(String node, Message m) throws IOException {
			Files.writeString(Paths.get(NMS.getInstanceVarDir(), "archive.log"), "news " + m.getOriginator() + "\n", StandardOpenOption.APPEND);
		}
	}

	/** Sends "hello world" from alice to bob over IBB; returns what bob got up to a roster answer after the close. */
	static String transfer(TestServer server) throws Exception {
		try (TestServer.Client alice = server.client().login("alice", "alice");
			 TestServer.Client bob = server.client().login("bob", "bob")) {
			// Both users must be available before the open is sent to bob's full JID.
			for (TestServer.Client c : new TestServer.Client[] { alice, bob }) { // available once the roster answer is back
				c.send("<presence/><iq type='get' id='p'><query xmlns='jabber:iq:roster'/></iq>");
				c.expect("id=\"p\"");
			}
			alice.send("<iq type='set' to='bob@localhost/test' id='o'><open xmlns='http://jabber.org/protocol/ibb' sid='s1' block-size='4096'/></iq>");
			bob.expect("<iq[^>]*id=\"o\".*<open");
			bob.send("<iq type='result' to='alice@localhost/test' id='o'/>");
			alice.expect("<iq[^>]*id=\"o\"[^>]*from=\"bob@localhost/test\"");
			// The two data messages and the close are pipelined, so the filter sees the whole
			// transfer back to back.
			alice.send("<message to='bob@localhost/test' id='d0'><data xmlns='http://jabber.org/protocol/ibb' sid='s1' seq='0'>aGVsbG8g</data></message>"
					+ "<message to='bob@localhost/test' id='d1'><data xmlns='http://jabber.org/protocol/ibb' sid='s1' seq='1'>d29ybGQ=</data></message>"
					+ "<iq type='set' to='bob@localhost/test' id='c'><close xmlns='http://jabber.org/protocol/ibb' sid='s1'/></iq>");
			// The reluctant match stops at the first close; the roster round trip after it
			// collects anything the server still sends after the close.
			String got = bob.expect(".*?<close[^>]*sid=\"s1\"").group();
			bob.send("<iq type='get' id='x'><query xmlns='jabber:iq:roster'/></iq>");
			return got + bob.expect(".*?id=\"x\"").group();
		}
	}

	@Test
	void theBatchFilterPassesTheWholeFileOnOnceAndArchivePlugInsGetEvents() throws Exception {
		try (TestServer server = new TestServer(dir, "iim_server.contentfilters=" + BatchByteStreamFilter.class.getName(),
				"iim_server.archiveproviders=no.such.Archive," + Recorder.class.getName()).start()) {
			String got = transfer(server);
			// one block with the whole file, then the close, nothing twice
			assertTrue(got.matches("(?s)[^<]*</iq><message[^>]*><data[^>]*>aGVsbG8gd29ybGQ=</data></message><iq[^>]*><close[^>]*/></iq><iq id=\"x\""), got);
			assertTrue(Files.readString(dir.resolve("var/archive.log")).contains("login alice@localhost"));
			try (TestServer.Client bob = server.client().login("bob", "bob")) {
				// Asks for the policy and expects archiving to be allowed before a news item is
				// published.
				bob.send(PolicyTest.POLICY);
				bob.expect("name=\"sunIMArchiveEnabled\"><value>allow<");
				String ps = "<iq type='set' id='n' to='pubsub.localhost'><pubsub xmlns='" + NewsTest.PS + "'>";
				bob.send(ps + "<create node='n'/></pubsub></iq>" + ps + "<publish node='n'><item id='i'><message><body>b</body></message></item></publish></pubsub></iq>");
				// Polls the log instead of reading it once, since the news line may be written
				// after the publish answer.
				TestServer.waitFor(() -> Files.readString(dir.resolve("var/archive.log")).contains("news bob@localhost"));
			}
		}
	}

	@Test
	void aConverterNamedInTheConfigChangesTheFile() throws Exception {
		// An unknown filter class sits next to the converter; the transfer must still go through
		// and be converted.
		try (TestServer server = new TestServer(dir, "iim_server.contentfilters=no.such.Filter", "iim_server.messageconverters=" + Upper.class.getName()).start()) {
			String got = transfer(server);
			// The converted block must be there and the original first chunk gone.
			assertTrue(got.contains(">SEVMTE8gV09STEQ=</data>"), got);
			assertFalse(got.contains("aGVsbG8g"), got);
		}
	}
}
