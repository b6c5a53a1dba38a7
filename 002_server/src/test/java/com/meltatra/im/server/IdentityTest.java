/*
 * Starts a server whose policy module is identity and checks its logins and rights against an LDIF
 * directory. The directory is written into a temporary folder, and its path is passed to the
 * server JVM as a system property. In the LDIF, alice carries sunIMAllowNewsManage: true on her
 * own entry, carol holds the IM Administrator role through nsRoleDN, and bob has neither, so the
 * default rule's false applies to him. Each client session runs in one try-with-resources, so the
 * server and every connection close together.
 */
package com.meltatra.im.server;

import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IdentityRealm through the identity stand-in (an LDIF directory named by -Dcom.meltatra.am.directory): log in and the identity policy. */
class IdentityTest {
	@TempDir Path dir;

	/**
	 * The empty strings join into the blank lines that separate LDIF records. The two entries
	 * under ou=services list attribute names under User, Dynamic and Policy keys.
	 */
	static final String LDIF = String.join("\n",
			"dn: o=example", "objectclass: organization", "sunPreferredDomain: localhost", "",
			"dn: cn=admin,o=example", "userPassword: secret", "",
			"dn: ou=SunIM,ou=services", "version: 1.0", "User: sunIMAllowNewsManage", "Dynamic: sunIMProperties", "Policy: sunIMAllowForumManage", "",
			"dn: ou=SunPresence,ou=services", "version: 1.0", "User: sunPresenceAllowAccess", "Dynamic: sunPresenceAccessDenied", "Policy: sunPresenceAllowAccess", "",
			"dn: cn=IM Administrator,o=example", "objectclass: nsRoleDefinition", "cn: IM Administrator", "",
			"dn: ou=Default instant messaging and presence access,o=example", "objectclass: policy", "ou: Default instant messaging and presence access", "",
			"dn: cn=IMDefaultRule,ou=Default instant messaging and presence access,o=example", "objectclass: policyRule", "cn: IMDefaultRule", "sunIMAllowNewsManage: false", "",
			"dn: cn=PresenceDefaultRule,ou=Default instant messaging and presence access,o=example", "objectclass: policyRule", "cn: PresenceDefaultRule", "sunPresenceAllowAccess: true", "",
			"dn: uid=alice,ou=people,o=example", "objectclass: inetOrgPerson", "uid: alice", "cn: Alice Example", "mail: alice@example.com", "userPassword: alice", "sunIMAllowNewsManage: true", "",
			"dn: uid=bob,ou=people,o=example", "objectclass: inetOrgPerson", "uid: bob", "cn: Bob Example", "mail: bob@example.com", "userPassword: bob", "",
			"dn: uid=carol,ou=people,o=example", "objectclass: inetOrgPerson", "uid: carol", "cn: Carol Example", "mail: carol@example.com", "userPassword: carol", "nsRoleDN: cn=IM Administrator,o=example", "");

	@Test
	void usersLogInThroughTheStandInAndItsPolicyDecides() throws Exception {
		// The file is written before the server starts, because its path goes into the JVM
		// options.
		Path ldif = Files.writeString(dir.resolve("directory.ldif"), LDIF);
		TestServer s = new TestServer(dir, "iim.policy.modules=identity", "iim_ldap.searchbase=o=example",
				"iim_ldap.binddn=cn=admin,o=example", "iim_ldap.bindpassword=secret");
		// This is a JVM option, not a server setting, so it reaches the server process as a system
		// property.
		s.jvmOptions.add("-Dcom.meltatra.am.directory=" + ldif);
		try (TestServer server = s.start();
			 TestServer.Client alice = server.client().login("alice", "alice");
			 TestServer.Client carol = server.client().login("carol", "carol");
			 TestServer.Client bob = server.client().open("localhost")) {
			// bob logs in by hand on one connection, first with alice's password, so the refused
			// attempt and the accepted one share a session.
			bob.send("<iq type='set' id='a1'><query xmlns='jabber:iq:auth'><username>bob</username><password>alice</password><resource>r</resource></query></iq>");
			bob.expect("id=\"a1\" type=\"error\"");
			bob.send("<iq type='set' id='a2'><query xmlns='jabber:iq:auth'><username>bob</username><password>bob</password><resource>r</resource></query></iq>");
			bob.expect("id=\"a2\" type=\"result\"");
			// bob has the right neither on his entry nor through a role, so his create is refused
			// with not-authorized, and the policy query shows the deny from IMDefaultRule.
			bob.send(PolicyTest.create("bobs"));
			bob.expect("id=\"c\" type=\"error\".*<not-authorized");
			bob.send(PolicyTest.POLICY);
			bob.expect("name=\"sunIMAllowNewsManage\"><value>deny<");
			// alice's own true beats the default false, and carol gets the right through the IM
			// Administrator role, so both creates succeed.
			alice.send(PolicyTest.create("alices"));
			alice.expect("id=\"c\" type=\"result\"");
			carol.send(PolicyTest.create("carols"));
			carol.expect("id=\"c\" type=\"result\"");
		}
	}
}
