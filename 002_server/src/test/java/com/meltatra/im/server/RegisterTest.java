/*
 * Checks in-band account registration in jabber:iq:register on a stream that is opened but not
 * logged in: the form, a successful sign-up, and refusal of a taken name. The new account must
 * work for login, survive a restart, and appear in config/passwd. A second case turns registration
 * off through an extra configuration line given to TestServer.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegisterTest {
	@TempDir Path dir;

	/**
	 * Every registration sends the display name New User; the passwd check at the end looks for
	 * it.
	 */
	static TestServer.Client register(TestServer.Client c, String id, String user, String password) throws Exception {
		return c.send("<iq type='set' id='" + id + "'><query xmlns='jabber:iq:register'><username>" + user + "</username><password>"
				+ password + "</password><name>New User</name></query></iq>");
	}

	@Test
	void aNewUserRegistersAndLogsInAndATakenNameIsRefused() throws Exception {
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/passwd"), "ray:ray:Ray:\n");
		try (TestServer server = new TestServer(dir).start()) {
			try (TestServer.Client c = server.client().open("localhost")) {
				c.send("<iq type='get' id='r1'><query xmlns='jabber:iq:register'/></iq>");
				// The empty username and password elements in the form are the fields a new
				// account has to fill in.
				c.expect("<iq id=\"r1\" type=\"result\"><query xmlns=\"jabber:iq:register\"><instructions>[^<]*</instructions><username/><password/>");
				register(c, "r2", "sam", "sampw").expect("<iq id=\"r2\" type=\"result\"");
				register(c, "r3", "ray", "x").expect("<iq id=\"r3\" type=\"error\"><error type=\"cancel\"><conflict");
				// SAM conflicts with the existing sam, so the name check ignores case.
				register(c, "r4", "SAM", "x").expect("<iq id=\"r4\" type=\"error\"><error type=\"cancel\"><conflict");
			}
			// Logging in straight away shows the account is usable before any restart.
			server.client().login("sam", "sampw").close();
			server.stop();
			server.start();
			try (TestServer.Client sam = server.client().login("sam", "sampw")) {
				sam.send("<iq type='get' id='r5'><query xmlns='jabber:iq:register'/></iq>");
				// Once logged in, the form comes back marked registered and holding the user's own
				// name.
				sam.expect("<iq id=\"r5\" type=\"result\"><query xmlns=\"jabber:iq:register\"><registered/><username>sam</username>");
			}
			// The account is written as a passwd line: user, password, display name and an empty
			// last field.
			assertTrue(Files.readString(dir.resolve("config/passwd")).contains("sam:sampw:New User:"));
		}
	}

	@Test
	void registrationIsRefusedWhenDisabled() throws Exception {
		// The extra argument is a configuration line that turns registration off; both the form
		// and the set are then refused with not-allowed.
		try (TestServer server = new TestServer(dir, "iim.register.enable=false").start();
			 TestServer.Client c = server.client().open("localhost")) {
			c.send("<iq type='get' id='r1'><query xmlns='jabber:iq:register'/></iq>");
			c.expect("<iq id=\"r1\" type=\"error\"><error type=\"cancel\"><not-allowed");
			register(c, "r2", "tom", "tompw").expect("<iq id=\"r2\" type=\"error\"><error type=\"cancel\"><not-allowed");
		}
	}
}
