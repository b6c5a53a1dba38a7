/*
 * Writes data in the older layout before the server starts, then logs in and reads it back in the
 * new form. The data covers a room and a topic listed in storage.properties with their ACLs, plus
 * alice's properties, ACL and conference roster. Checks go through roster, private storage,
 * privacy, joining the room and creating the topic.
 */
package com.meltatra.im.server;

import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Old-format data converted at start (db/storage.properties + acls) and at login (user.properties, user.acl, conf_roster.xml). */
class MigrationTest {
	@TempDir Path dir;

	@Test
	void oldRoomsTopicsRosterPropertiesAndAclsAreConverted() throws Exception {
		// getParent of acls gives var/db, the base for both storage.properties and the ACL folder.
		Path db = Files.createDirectories(dir.resolve("var/db/acls")).getParent();
		Files.writeString(db.resolve("storage.properties"), "room1=lobby@localhost\ntopic1=general@localhost\n");
		Files.writeString(db.resolve("acls/roomlobby.acl"), "d:6\nu:bob:14\n");
		Files.writeString(db.resolve("acls/topicgeneral.acl"), "d:2\nu:bob:14\n");
		// The user folder is abs(hashCode) of the name mod 251, formatted with four digits.
		Path user = Files.createDirectories(db.resolve(String.format("user/%04d/alice", Math.abs("alice".hashCode()) % 251)));
		// The Friends group holds bob and nobody@localhost, but the roster reply must end after
		// bob's item alone.
		Files.writeString(user.resolve("user.properties"),
				"custom.0=Friends\ncust.usr.num.Friends=2\ncustusr.Friends0=bob@localhost\ncustusr.Friends1=nobody@localhost\nsound.alert=on\n");
		// The migrated privacy list puts bob as a deny of presence-out at order 0, followed
		// directly by an allow at order 1, so nobody gets no item.
		Files.writeString(user.resolve("user.acl"), "d:true\nu:bob\nu:nobody\n");
		Files.writeString(user.resolve("conf_roster.xml"), "<storage><item jid='lobby@localhost' name='Lobby'/></storage>");
		try (TestServer server = new TestServer(dir).start();
			 TestServer.Client alice = server.client().login("alice", "alice");
			 TestServer.Client bob = server.client().login("bob", "bob")) {
			alice.send("<iq type='get' id='r'><query xmlns='jabber:iq:roster'/></iq>");
			alice.expect("id=\"r\" type=\"result\"><query xmlns=\"jabber:iq:roster\"><item[^>]*jid=\"bob@localhost\"[^>]*><group>Friends</group></item></query>");
			alice.send("<iq type='get' id='s'><query xmlns='jabber:iq:private'><sunmsgr xmlns='sun:xmpp:properties'/></query></iq>");
			alice.expect("id=\"s\" type=\"result\".*<property name=\"sound.alert\"><value>on</value>");
			alice.send("<iq type='get' id='b'><query xmlns='jabber:iq:private'><storage xmlns='storage:bookmarks'/></query></iq>");
			alice.expect("id=\"b\" type=\"result\".*<conference[^>]*jid=\"lobby@muc.localhost\"");
			alice.send("<iq type='get' id='pv'><query xmlns='jabber:iq:privacy'><list name='migrated'/></query></iq>");
			alice.expect("id=\"pv\" type=\"result\"><query[^>]*><list name=\"migrated\"><item action=\"deny\" order=\"0\"[^>]*value=\"bob@localhost\"><presence-out/></item><item action=\"allow\" order=\"1\">");

			bob.send("<presence to='lobby@muc.localhost/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
			// u:bob:14 in the room's ACL makes bob an admin of the migrated room.
			bob.expect("from=\"lobby@muc.localhost/bob\".*affiliation=\"admin\"");
			bob.send(PolicyTest.create("general"));
			// The topic listed in storage.properties already exists, so creating it is a conflict.
			bob.expect("id=\"c\" type=\"error\".*<conflict");
		}
	}
}
