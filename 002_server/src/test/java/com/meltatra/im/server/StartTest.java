/*
 * Starts the server from the shipped config and has two users exchange a message. Also checks that
 * NMS exits with a nonzero status when the config file it is given does not exist.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
	@TempDir Path dir;

	@Test
	void startsFromTheShippedConfigAndTwoUsersChat() throws Exception {
		try (TestServer server = new TestServer(dir).start();
			 TestServer.Client alice = server.client().login("alice", "alice");
			 TestServer.Client bob = server.client().login("bob", "bob")) {
			// Waiting for bob's roster answer after his presence means he is available before
			// alice sends. The pattern accepts either quote style.
			bob.send("<presence/><iq type='get' id='r1'><query xmlns='jabber:iq:roster'/></iq>").expect("id=['\"]r1");
			alice.send("<message to='bob@localhost'><body>hello bob</body></message>");
			bob.expect("<body>hello bob</body>");
			// The running server writes this pid file.
			assertTrue(Files.exists(dir.resolve("var/log/xmppd.pid")));
		}
	}

	@Test
	void aMissingConfigFileStopsTheStart() throws Exception {
		// No server is started; the process output goes to the file "out" in the temp directory.
		Process p = TestServer.java(dir.resolve("out"), "com.meltatra.im.server.NMS", "-c", dir.resolve("none.conf").toString());
		assertNotEquals(0, p.waitFor());
	}
}
