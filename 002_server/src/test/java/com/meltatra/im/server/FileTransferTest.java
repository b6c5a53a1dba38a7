/*
 * Tests that the server relays stream-initiation offers and in-band bytestream open, data and
 * close stanzas between two users, both directly and through a group-chat room. One server is
 * started for the whole class over a temp directory whose passwd file holds both users. The user
 * helper logs a user in and waits until the presence has been taken before returning, and data
 * builds the IBB data messages that carry base64 chunks.
 */
package com.meltatra.im.server;

import java.nio.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class FileTransferTest {
	static final String IBB = "http://jabber.org/protocol/ibb";
	@TempDir static Path dir;
	static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(dir.resolve("config"));
		// Each entry gives the same text for the user id and the next field, because user logs in
		// with login(name, name).
		Files.writeString(dir.resolve("config/passwd"), "nia:nia:Nia:\noto:oto:Oto:\n");
		server = new TestServer(dir).start();
	}

	@AfterAll
	static void stop() { server.close(); }

	/** Logs in and goes available; the roster answer tells the presence was taken. */
	static TestServer.Client user(String name) throws Exception {
		TestServer.Client c = server.client().login(name, name);
		// The presence and the roster query go out together; waiting for the "ready" answer
		// ensures the presence was handled before anything is sent to the full JID.
		c.send("<presence/><iq type='get' id='ready'><query xmlns='jabber:iq:roster'/></iq>").expect("id=\"ready\"");
		return c;
	}

	static String data(String to, String sid, int seq, String base64) {
		return "<message to='" + to + "'><data xmlns='" + IBB + "' sid='" + sid + "' seq='" + seq + "'>" + base64 + "</data></message>";
	}

	@Test
	void aFileIsOfferedOpenedSentInChunksClosedAndNamedInAMessage() throws Exception {
		try (TestServer.Client nia = user("nia"); TestServer.Client oto = user("oto")) {
			nia.send("<iq type='set' id='si1' to='oto@localhost/test'><si xmlns='http://jabber.org/protocol/si' id='s1' profile='http://jabber.org/protocol/si/profile/file-transfer'>"
					+ "<file xmlns='http://jabber.org/protocol/si/profile/file-transfer' name='notes.txt' size='11'/></si></iq>");
			// The offer must reach oto with a from the server filled in as nia's full JID, with
			// the "test" resource the client logs in with.
			oto.expect("<iq type=\"set\" id=\"si1\"[^>]*from=\"nia@localhost/test\"><si [^>]*><file [^>]*name=\"notes.txt\"");
			oto.send("<iq type='result' id='si1' to='nia@localhost/test'><si xmlns='http://jabber.org/protocol/si'/></iq>");
			nia.expect("<iq type=\"result\" id=\"si1\"[^>]*from=\"oto@localhost/test\"");
			nia.send("<iq type='set' id='o1' to='oto@localhost/test'><open xmlns='" + IBB + "' sid='s1' block-size='4096'/></iq>");
			oto.expect("<iq type=\"set\" id=\"o1\"[^>]*><open xmlns=\"" + IBB + "\" sid=\"s1\"");
			oto.send("<iq type='result' id='o1' to='nia@localhost/test'/>");
			nia.expect("<iq type=\"result\" id=\"o1\"");
			// Both chunks go out in one write; oto must see them in seq order 0 then 1.
			nia.send(data("oto@localhost/test", "s1", 0, "aGVsbG8g") + data("oto@localhost/test", "s1", 1, "d29ybGQ="));
			oto.expect("from=\"nia@localhost/test\"><data xmlns=\"" + IBB + "\" sid=\"s1\" seq=\"0\">aGVsbG8g</data>");
			oto.expect("<data xmlns=\"" + IBB + "\" sid=\"s1\" seq=\"1\">d29ybGQ=</data>");
			nia.send("<iq type='set' id='c1' to='oto@localhost/test'><close xmlns='" + IBB + "' sid='s1'/></iq>");
			oto.expect("<iq type=\"set\" id=\"c1\"[^>]*><close xmlns=\"" + IBB + "\" sid=\"s1\"/>");
			oto.send("<iq type='result' id='c1' to='nia@localhost/test'/>");
			nia.expect("<iq type=\"result\" id=\"c1\"");
			nia.send("<message to='oto@localhost/test' type='chat'><body>sent you notes.txt</body><attach xmlns='sun:xmpp:attach'>s1</attach></message>");
			oto.expect("<body>sent you notes.txt</body><attach xmlns=\"sun:xmpp:attach\">s1</attach>");
			// An offer to an unknown user comes back to the sender as a cancel error with
			// item-not-found.
			nia.send("<iq type='set' id='si2' to='nobody@localhost/x'><si xmlns='http://jabber.org/protocol/si' id='s2'/></iq>");
			nia.expect("<iq id=\"si2\" type=\"error\"><error type=\"cancel\"><item-not-found");
		}
	}

	@Test
	void aFileSentToARoomWaitsForTheMembersAcceptAndItsMessageForTheClose() throws Exception {
		String room = "share@muc.localhost";
		try (TestServer.Client nia = user("nia"); TestServer.Client oto = user("oto")) {
			// Status 201 marks nia as the room's creator.
			nia.send("<presence to='" + room + "/nia'/>").expect("<status code=\"201\"/>");
			oto.send("<presence to='" + room + "/oto'/>").expect("from=\"" + room + "/oto\"");
			nia.send("<iq type='set' id='o1' to='" + room + "'><open xmlns='" + IBB + "' sid='r1' block-size='4096'/></iq>");
			// oto gets the open with the sid "r1" as the iq id, from nia's room nick rather than
			// her real JID.
			oto.expect("<iq type=\"set\" id=\"r1\"[^>]*from=\"" + room + "/nia\"><open xmlns=\"" + IBB + "\" sid=\"r1\"");
			// The chunk, the attach message and a marker are all sent before oto accepts; the
			// marker arriving first shows the chunk is held back.
			nia.send(data(room, "r1", 0, "cm9vbSBmaWxl"));
			nia.send("<message to='" + room + "' type='groupchat'><body>file for all</body><attach xmlns='sun:xmpp:attach'>r1</attach></message>");
			nia.send("<message to='" + room + "' type='groupchat'><body>marker</body></message>");
			oto.expect("<body>marker</body>");
			// oto accepts by answering nia's real JID with the id it was given; only after that
			// does the held chunk come through.
			oto.send("<iq type='result' id='r1' to='nia@localhost/test'/>");
			oto.expect("from=\"" + room + "/nia\"[^>]*><data xmlns=\"" + IBB + "\" sid=\"r1\" seq=\"0\">cm9vbSBmaWxl</data>");
			nia.send("<iq type='set' id='c1' to='" + room + "'><close xmlns='" + IBB + "' sid='r1'/></iq>");
			// the close and the message naming the file, in whatever order they come
			oto.expect("(?=.*<close xmlns=\"" + IBB + "\" sid=\"r1\"/>)(?=.*<body>file for all</body><attach xmlns=\"sun:xmpp:attach\">r1</attach>)");
		}
	}
}
