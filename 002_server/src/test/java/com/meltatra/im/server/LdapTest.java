/*
 * Runs an UnboundID in-memory LDAP directory for the whole class and starts a fresh server against
 * it in each test. The directory is filled once with two IM users, a user without the IM object
 * classes, and a staff group. The first test covers password checks, search, group rights from an
 * ACL file and self-registration. The second turns on LDAP storage and checks that the roster,
 * private data, a persistent room and a created node outlive a restart. The third points the
 * server at a closed port. The directory is shared, so entries added by one test, such as the
 * registered user, remain for the others.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.ldap.listener.*;
import java.net.InetAddress;
import java.nio.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** LDAPRealm (log in, search, groups, self-registration) and LDAP storage (propstore ldap) against an in-memory directory. */
class LdapTest {
	static InMemoryDirectoryServer ldap;
	static final String BASE = "dc=example,dc=com";
	@TempDir Path dir;

	@BeforeAll
	static void directory() throws Exception {
		InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig(BASE);
		// A null schema turns off schema checking, so object classes such as sunimuser need no
		// definitions.
		c.setSchema(null);
		// The server binds with this DN and password, which exist only in the listener config, not
		// as an entry.
		c.addAdditionalBindCredentials("cn=admin", "secret");
		// Port 0 lets the system choose a free port, which the server settings read back through
		// getListenPort.
		c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(c);
		ldap.add("dn: " + BASE, "objectClass: domain", "dc: example");
		ldap.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
		// The cn is the upper-cased uid plus " Example", for example "BOB Example" for bob, which
		// the search for first "bob" later matches.
		for (String u : new String[] { "alice", "bob" })
			ldap.add("dn: uid=" + u + ",ou=people," + BASE, "objectClass: inetOrgPerson", "objectClass: sunimuser", "objectClass: sunpresenceuser",
					"uid: " + u, "cn: " + u.toUpperCase() + " Example", "sn: Example", "mail: " + u + "@example.com", "userPassword: " + u);
		// dave lacks the IM object classes that LDAP storage needs
		ldap.add("dn: uid=dave,ou=people," + BASE, "objectClass: inetOrgPerson", "uid: dave", "cn: Dave", "sn: Dave", "userPassword: dave");
		// Only alice is a uniqueMember of staff, the group that the topic ACL names.
		ldap.add("dn: cn=staff," + BASE, "objectClass: groupOfUniqueNames", "cn: staff", "uniqueMember: uid=alice,ou=people," + BASE);
		ldap.startListening();
	}

	@AfterAll
	static void stopDirectory() { ldap.shutDown(true); }

	/**
	 * Copies the base settings and then the extra ones into a single array. The server comes back
	 * unstarted, so the caller calls start.
	 */
	TestServer server(String... extra) throws Exception {
		String[] s = { "iim.policy.modules=iim_ldap", "iim_ldap.host=127.0.0.1:" + ldap.getListenPort(), "iim_ldap.searchbase=" + BASE,
				"iim_ldap.binddn=cn=admin", "iim_ldap.bindpassword=secret", "iim_ldap.register.basedn=ou=people," + BASE };
		String[] all = new String[s.length + extra.length];
		System.arraycopy(s, 0, all, 0, s.length);
		System.arraycopy(extra, 0, all, s.length, extra.length);
		return new TestServer(dir, all);
	}

	@Test
	void usersLogInSearchRegisterAndGroupsGrantRights() throws Exception {
		Files.createDirectories(dir.resolve("config"));
		// Both files are written before start. The ACL grants the staff group, given by its DN
		// after the g: prefix.
		Files.writeString(dir.resolve("config/registration.ldif"), "objectclass: top\nobjectclass: inetOrgPerson\nsn: registered\n");
		Files.writeString(Files.createDirectories(dir.resolve("var/db/acls")).resolve("topicsadddel.acl"), "g:cn=staff," + BASE + "\n");
		try (TestServer server = server().start();
			 TestServer.Client alice = server.client().login("alice", "alice");
			 TestServer.Client bob = server.client().open("localhost")) {
			// A wrong password and an unknown user each give an error. Only the right password
			// gives a result, all on one connection.
			bob.send("<iq type='set' id='a1'><query xmlns='jabber:iq:auth'><username>bob</username><password>alice</password><resource>r</resource></query></iq>");
			bob.expect("id=\"a1\" type=\"error\"");
			bob.send("<iq type='set' id='a2'><query xmlns='jabber:iq:auth'><username>nobody</username><password>x</password><resource>r</resource></query></iq>");
			bob.expect("id=\"a2\" type=\"error\"");
			bob.send("<iq type='set' id='a3'><query xmlns='jabber:iq:auth'><username>bob</username><password>bob</password><resource>r</resource></query></iq>");
			bob.expect("id=\"a3\" type=\"result\"");

			alice.send("<iq type='set' id='s' to='localhost'><query xmlns='jabber:iq:search'><first>bob</first></query></iq>");
			// The lazy .*? stops at the first </iq>, so the jid check looks only inside this
			// reply.
			assertTrue(alice.expect("id=\"s\" type=\"result\".*?</iq>").group().contains("jid=\"bob@localhost\""));

			alice.send(PolicyTest.create("alices"));
			alice.expect("id=\"c\" type=\"result\"");
			// bob is not a member of staff, so his create is refused while alice's passes.
			bob.send(PolicyTest.create("bobs"));
			bob.expect("id=\"c\" type=\"error\".*<not-authorized");

			try (TestServer.Client carol = server.client().open("localhost")) {
				String reg = "<iq type='set' id='r'><query xmlns='jabber:iq:register'><username>%s</username><password>carol</password><name>Carol</name></query></iq>";
				carol.send(String.format(reg, "carol"));
				carol.expect("id=\"r\" type=\"result\"");
				// A second registration of an existing uid answers conflict, which leaves bob's
				// entry as it was.
				carol.send(String.format(reg, "bob"));
				carol.expect("id=\"r\" type=\"error\".*<conflict");
			}
			// The new entry is placed under register.basedn, and the login that follows shows that
			// the registered password works.
			assertNotNull(ldap.getEntry("uid=carol,ou=people," + BASE));
			server.client().login("carol", "carol").close();
		}
	}

	@Test
	void settingsRoomsAndNewsStayInTheDirectoryAcrossARestart() throws Exception {
		// With propstore=ldap, the assertions below find the roster, the room and the node in the
		// directory.
		try (TestServer server = server("iim_server.propstore=ldap").start()) {
			try (TestServer.Client dave = server.client().open("localhost")) {
				dave.send("<iq type='set' id='a'><query xmlns='jabber:iq:auth'><username>dave</username><password>dave</password><resource>r</resource></query></iq>");
				// dave's password is right, yet his login is refused.
				dave.expect("id=\"a\" type=\"error\"");
			}
			try (TestServer.Client alice = server.client().login("alice", "alice")) {
				alice.send("<iq type='set' id='r'><query xmlns='jabber:iq:roster'><item jid='bob@localhost' name='Bobby'><group>Friends</group></item></query></iq>");
				alice.expect("id=\"r\" type=\"result\"");
				alice.send("<iq type='set' id='p'><query xmlns='jabber:iq:private'><notes xmlns='x:notes'>kept</notes></query></iq>");
				alice.expect("id=\"p\" type=\"result\"");
				alice.send("<presence to='r1@muc.localhost/alice'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
				alice.expect("status code=\"201\"");
				alice.send("<iq type='set' to='r1@muc.localhost' id='cf'><query xmlns='http://jabber.org/protocol/muc#owner'><x xmlns='jabber:x:data' type='submit'>"
						+ "<field var='muc#roomconfig_persistentroom'><value>1</value></field></x></query></iq>");
				alice.expect("id=\"cf\" type=\"result\"");
				alice.send(PolicyTest.create("topic"));
				alice.expect("id=\"c\" type=\"result\"");
			}
			// Reads the directory itself, not the server: the roster in sunimuserroster, the room
			// under ou=muc named by its jid, and exactly one entry under ou=pubsub.
			assertTrue(ldap.getEntry("uid=alice,ou=people," + BASE).getAttributeValue("sunimuserroster").contains("Bobby"));
			assertNotNull(ldap.getEntry("cn=r1@muc.localhost,ou=muc," + BASE));
			assertEquals(1, ldap.search("ou=pubsub," + BASE, com.unboundid.ldap.sdk.SearchScope.ONE, "(cn=*)").getEntryCount());
			// The same server object and data directory are restarted, so what is read back
			// afterwards comes from stored data.
			server.stop();
			server.start();
			try (TestServer.Client alice = server.client().login("alice", "alice")) {
				alice.send("<iq type='get' id='r'><query xmlns='jabber:iq:roster'/></iq>");
				alice.expect("id=\"r\" type=\"result\".*jid=\"bob@localhost\".*Friends");
				alice.send("<iq type='get' id='p'><query xmlns='jabber:iq:private'><notes xmlns='x:notes'/></query></iq>");
				alice.expect("id=\"p\" type=\"result\".*>kept</notes>");
				alice.send("<iq type='get' to='muc.localhost' id='d'><query xmlns='http://jabber.org/protocol/disco#items'/></iq>");
				alice.expect("id=\"d\".*r1@muc.localhost");
				alice.send(PolicyTest.create("topic"));
				// Creating the same node again is a conflict, which shows that it was reloaded.
				alice.expect("id=\"c\" type=\"error\".*<conflict");
			}
		}
	}

	@Test
	void anUnreachableDirectoryRefusesLoginsAndTheServerGoesOn() throws Exception {
		// A free port has no listener, so every directory connection fails. No bind DN is given
		// here.
		TestServer s = new TestServer(dir, "iim.policy.modules=iim_ldap", "iim_ldap.host=127.0.0.1:" + TestServer.freePort(), "iim_ldap.searchbase=" + BASE);
		try (TestServer server = s.start(); TestServer.Client alice = server.client().open("localhost")) {
			// Two attempts in a row show that the first failure leaves the server able to answer
			// the next login.
			for (String id : new String[] { "a1", "a2" }) {
				alice.send("<iq type='set' id='" + id + "'><query xmlns='jabber:iq:auth'><username>alice</username><password>alice</password><resource>r</resource></query></iq>");
				alice.expect("id=\"" + id + "\" type=\"error\"");
			}
		}
	}
}
