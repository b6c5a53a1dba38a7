/*
 * Starts a server whose topicsadddel and sendalerts ACL files each contain only bob, then logs
 * alice in and checks her windows. The Poll menu item is disabled, and in Manage News, with bob's
 * weather topic selected, the admin button is disabled. The server and bob's raw connection are
 * closed together by try-with-resources.
 */
package com.meltatra.im.client;

import static com.meltatra.im.client.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.login.LoginDialog;
import com.meltatra.im.client.swing.topic.TopicManagement;
import com.meltatra.im.server.TestServer;
import java.nio.file.*;
import javax.swing.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A user the server's policy denies managing news and polling: the windows offer neither. */
class NewsRightsTest {
	@TempDir Path dir;

	@Test
	void withoutTheRightsNoTopicAdminAndNoPoll() throws Exception {
		Files.createDirectories(dir.resolve("srv/var/db/acls"));
		// Each file names bob alone, so alice is not listed for either right.
		for (String right : new String[] { "topicsadddel", "sendalerts" })
			Files.writeString(dir.resolve("srv/var/db/acls/" + right + ".acl"), "u:bob\n");
		try (TestServer server = server(dir.resolve("srv")); TestServer.Client bob = server.client().login("bob", "bob")) {
			bob.send("<iq type='set' id='c' to='pubsub.localhost'><pubsub xmlns='http://jabber.org/protocol/pubsub'><create node='pubsub.localhost/weather'/></pubsub></iq>");
			// weather must exist before alice logs in, so that Manage News has a topic to select.
			bob.expect("id=\"c\" type=\"result\"");
			start(dir.resolve("home"), "server", "127.0.0.1:" + server.clientPort);
			LoginTest.logIn(window(LoginDialog.class), "alice", "alice", false);
			Communicator main = window(Communicator.class);
			assertFalse(edt(() -> menu(main, "Poll...").isEnabled()));
			clickLater(menu(main, "Manage News..."));
			TopicManagement tm = window(TopicManagement.class);
			JList topics = field(tm, "lstNewsChannels");
			// Retries setSelectedValue inside await until the list holds weather and the selection
			// sticks.
			await("weather selected", () -> { topics.setSelectedValue("weather", false); return "weather".equals(topics.getSelectedValue()); });
			assertFalse(edt(() -> ((JButton)field(tm, "btnAdmin")).isEnabled()));
		}
	}
}
