/*
 * Writes access-control files into var/db/acls before the server starts, then checks their effect:
 * who may create news nodes, which allow or deny values the sunmsgrpolicy query reports, and that
 * rewriting a file takes effect while the server runs. In these files a u: line names a user, a g:
 * line names a group, and d:false refuses everyone not listed. No passwd file is written, yet
 * alice and bob log in with their own names as passwords.
 */
package com.meltatra.im.server;

import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Policies from <db>/acls/<right>.acl (BooleanAcl): checked in the news and room handlers, answered in sunmsgrpolicy. */
class PolicyTest {
	@TempDir Path dir;

	static final String POLICY = "<iq type='get' id='p'><query xmlns='jabber:iq:private'><sunmsgrpolicy xmlns='sun:xmpp:properties'/></query></iq>";

	static String create(String node) {
		return "<iq type='set' to='pubsub.localhost' id='c'><pubsub xmlns='http://jabber.org/protocol/pubsub'><create node='" + node + "'/></pubsub></iq>";
	}

	@Test
	void aUserOutsideTheAclIsRefusedAndOneInItIsNot() throws Exception {
		Path acls = Files.createDirectories(dir.resolve("var/db/acls"));
		// Only alice may create news nodes; bob's create is refused and alice's succeeds.
		Files.writeString(acls.resolve("topicsadddel.acl"), "u:alice\nd:false\n");
		Files.writeString(acls.resolve("roomsadddel.acl"), "g:staff\nd:false\n");
		Files.writeString(acls.resolve("sendalerts.acl"), "g:nobody\nd:false\n");
		try (TestServer server = new TestServer(dir).start();
			 TestServer.Client alice = server.client().login("alice", "alice");
			 TestServer.Client bob = server.client().login("bob", "bob")) {
			bob.send(create("bobs"));
			bob.expect("id=\"c\" type=\"error\".*<not-authorized");
			alice.send(create("alices"));
			alice.expect("id=\"c\" type=\"result\"");
			bob.send(POLICY);
			bob.expect("id=\"p\" type=\"result\"");
			// Each lookahead scans the whole answer from its start, so the five policy values are
			// checked in any order with a single expect.
			bob.expect("(?=.*name=\"sunIMAllowNewsManage\"><value>deny<)(?=.*name=\"sunIMAllowForumManage\"><value>allow<)"
					+ "(?=.*name=\"sunIMAllowAlertsSend\"><value>deny<)(?=.*name=\"sunIMAllowChat\"><value>allow<)"
					+ "(?=.*name=\"sunIMArchiveEnabled\"><value>deny<)"); // no archive plug-in named
			alice.send(POLICY);
			alice.expect("name=\"sunIMAllowNewsManage\"><value>allow<");
			// a room made persistent needs roomsadddel: bob has it through the group, until the file changes
			bob.send("<presence to='r1@muc.localhost/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
			// Status 201 shows the room was newly created by bob's join.
			bob.expect("status code=\"201\"");
			// The rewrite takes away roomsadddel from bob's group and grants it to alice alone.
			Files.writeString(acls.resolve("roomsadddel.acl"), "u:alice\n");
			// Setting the modification time five seconds ahead makes the rewritten file's time
			// differ from the first write's, even if both writes fall within the file system's
			// timestamp resolution.
			Files.setLastModifiedTime(acls.resolve("roomsadddel.acl"), FileTime.fromMillis(System.currentTimeMillis() + 5000));
			bob.send("<iq type='set' to='r1@muc.localhost' id='cf'><query xmlns='http://jabber.org/protocol/muc#owner'><x xmlns='jabber:x:data' type='submit'>"
					+ "<field var='muc#roomconfig_persistentroom'><value>1</value></field></x></query></iq>");
			// Making the room persistent is now refused, which shows the changed file was read
			// again.
			bob.expect("id=\"cf\" type=\"error\".*<not-authorized");
			bob.send("<message to='alice@localhost'><body>alert</body></message>");
			// The pattern needs a message of type error coming back to bob after the plain chat
			// message to alice.
			bob.expect("<message[^>]*type=\"error\"");
		}
	}
}
