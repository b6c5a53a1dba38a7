/*
 * Checks one-to-one messages. mia writes to ned while ned is offline, and a message to an unknown
 * user bounces with item-not-found. The stored message is delivered once ned logs in and sends
 * presence, and then both chat live.
 */
package com.meltatra.im.server;

import java.io.UncheckedIOException;
import java.nio.file.*;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageTest {
	@TempDir Path dir;

	/**
	 * True once any .msg file under var/db/user has content. An UncheckedIOException raised during
	 * the walk counts as not stored yet.
	 */
	boolean stored() throws Exception {
		try (Stream<Path> s = Files.walk(dir.resolve("var/db/user"))) { return s.anyMatch(p -> p.toString().endsWith(".msg") && p.toFile().length() > 0); }
		catch (UncheckedIOException e) { return false; }
	}

	@Test
	void messagesBetweenUsersAndToAnOfflineUserStoredAndReplayedAtLogin() throws Exception {
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/passwd"), "mia:mia:Mia:\nned:ned:Ned:\n");
		try (TestServer server = new TestServer(dir).start();
			 TestServer.Client mia = server.client().login("mia", "mia")) {
			mia.send("<presence/><message to='ned@localhost' id='m1'><subject>note</subject><body>while you were out</body></message>");
			mia.send("<message to='nobody@localhost' id='m2'><body>lost</body></message>");
			mia.expect("<message[^>]*type=\"error\"[^>]*><error type=\"cancel\"><item-not-found");
			// Waiting for the file makes ned log in only after the offline message is on disk, so
			// what he receives is the replay.
			TestServer.waitFor(this::stored);
			try (TestServer.Client ned = server.client().login("ned", "ned")) {
				ned.send("<presence/>");
				ned.expect("<message from=\"mia@localhost/test\"[^>]*><subject>note</subject><body>while you were out</body>");
				mia.send("<message to='ned@localhost' type='chat'><body>hi ned</body></message>");
				ned.expect("<message[^>]*from=\"mia@localhost/test\"[^>]*><body>hi ned</body>");
				ned.send("<message to='mia@localhost/test' type='chat'><body>hi mia</body></message>");
				mia.expect("<message[^>]*from=\"ned@localhost/test\"[^>]*><body>hi mia</body>");
			}
		}
	}
}
