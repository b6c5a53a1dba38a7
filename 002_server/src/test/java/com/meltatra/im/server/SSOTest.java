/*
 * Checks single sign-on logins over jabber:iq:auth, where the password field carries a sign-on
 * token. The first test names the nested Provider in iim_server.ssoprovider and uses an in-memory
 * LDAP directory; there, only the token is accepted. The second test sets no provider, loads a
 * directory from an LDIF file named by a system property, and expects a failed token to fall back
 * to the password. Each test starts its own server in its own temp directory.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.im.provider.SSOProvider;
import com.unboundid.ldap.listener.*;
import java.net.InetAddress;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSOTest {
	@TempDir Path dir;

	/** The provider a site names in iim_server.ssoprovider: here the sign-on token of a user is the system property sso.<uid>. */
	public static class Provider implements SSOProvider {
		public void open() { }
		public boolean refresh(String bareJid) { return true; }
		/**
		 * The expected token is a system property of the server JVM, set through jvmOptions, so
		 * this class runs inside the server process. If no property is set, getProperty gives null
		 * and equals returns false.
		 */
		public boolean verify(String uid, String token, Map attrs, Set names) { return token.equals(System.getProperty("sso." + uid)); }
	}

	/**
	 * Returns the type attribute of the reply with this id, such as "result" or "error". The
	 * pattern expects double quotes and the id before the type.
	 */
	static String auth(TestServer.Client c, String id, String user, String password) throws Exception {
		c.send("<iq type='set' id='" + id + "'><query xmlns='jabber:iq:auth'><username>" + user + "</username><password>" + password
				+ "</password><resource>r</resource></query></iq>");
		return c.expect("<iq[^>]*id=\"" + id + "\"[^>]*type=\"(\\w+)\"").group(1);
	}

	@Test
	void aLoginByTokenIsAcceptedThroughTheConfiguredProviderAndOnlyByToken() throws Exception {
		InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// A null schema turns off schema checks, so the entries added below need not meet
		// object-class rules.
		c.setSchema(null);
		c.addAdditionalBindCredentials("cn=admin", "secret");
		// Port 0 lets the system choose a free loopback port; getListenPort reads it back for the
		// server's iim_ldap.host.
		c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(c);
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: uid=alice,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A", "userPassword: alice");
		ldap.startListening();
		TestServer s = new TestServer(dir, "iim.policy.modules=iim_ldap", "iim_ldap.host=127.0.0.1:" + ldap.getListenPort(),
				"iim_ldap.searchbase=dc=example,dc=com", "iim_ldap.binddn=cn=admin", "iim_ldap.bindpassword=secret",
				"iim_server.usesso=-1", "iim_server.ssoprovider=" + Provider.class.getName());
		// The token exists only in the server JVM, where Provider.verify reads it as sso.alice.
		s.jvmOptions.add("-Dsso.alice=T0K3N");
		try (TestServer server = s.start(); TestServer.Client alice = server.client().open("localhost");
			 TestServer.Client other = server.client().open("localhost")) {
			// The wrong token and the real password are both tried on the other connection, so
			// alice's stream stays unused until the successful login.
			assertEquals("error", auth(other, "a1", "alice", "T0K3M"));
			assertEquals("error", auth(other, "a2", "alice", "alice"));
			assertEquals("result", auth(alice, "a3", "alice", "T0K3N"));
			// A message to her own resource coming back shows the token login gave a working
			// session.
			alice.send("<presence/><message to='alice@localhost/r'><body>signed on</body></message>");
			alice.expect("<body>signed on</body>");
		} finally {
			// shutDown(true) also closes connections still open to the directory.
			ldap.shutDown(true);
		}
	}

	/**
	 * Blank strings separate the LDIF entries, and the final empty string ends the text with a
	 * newline.
	 */
	static final String LDIF = String.join("\n", "dn: o=example", "objectclass: organization", "sunPreferredDomain: localhost", "",
			"dn: cn=admin,o=example", "userPassword: secret", "", "dn: uid=alice,ou=people,o=example", "uid: alice", "cn: Alice",
			"mail: alice@example.com", "userPassword: alice", "", "dn: uid=bob,ou=people,o=example", "uid: bob", "userPassword: bob", "");

	@Test
	void byDefaultTheAccessManagerProviderIsTakenAndAFailedTokenFallsBackToThePassword() throws Exception {
		TestServer s = new TestServer(dir, "iim.policy.modules=identity", "iim_ldap.searchbase=o=example", "iim_ldap.binddn=cn=admin,o=example",
				"iim_ldap.bindpassword=secret", "iim_server.usesso=1");
		// writeString returns the path it wrote, so the file is created and its path passed to the
		// server in one step.
		s.jvmOptions.add("-Dcom.meltatra.am.directory=" + Files.writeString(dir.resolve("directory.ldif"), LDIF));
		try (TestServer server = s.start(); TestServer.Client alice = server.client().open("localhost")) {
			// A token that names no session fails. The password then succeeds on the same stream,
			// which is the fallback the test name states.
			assertEquals("error", auth(alice, "a1", "alice", "no-such-session"));
			assertEquals("result", auth(alice, "a2", "alice", "alice"));
			// The log line shows which provider was picked when none is configured.
			assertTrue(Files.readString(dir.resolve("var/log/xmppd.log")).contains("[SSO] using the access manager sessions"));
		}
	}
}
