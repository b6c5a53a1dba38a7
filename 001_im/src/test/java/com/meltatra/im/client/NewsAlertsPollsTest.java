/*
 * Exercises the client's news, alert and poll windows as alice against a TestServer, while bob
 * speaks raw XMPP over a TestServer.Client to publish, query and answer. The tests run in @Order
 * and share static state: the server, bob's connection, alice's main window and the id counter for
 * bob's requests. Later tests therefore depend on the topics, subscriptions and items that earlier
 * ones leave behind. logIn writes an ACL, puts bob in the cafe room, creates three topics and
 * gives alice a roster entry for bob before starting the client. The bob helpers build pubsub
 * stanzas and return the server's whole reply, which the tests check with string matches.
 */
package com.meltatra.im.client;

import static com.meltatra.im.client.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.swing.InstantMessageBar;
import com.meltatra.im.client.swing.AddMsg;
import com.meltatra.im.client.swing.Topics;
import com.meltatra.im.client.swing.chat.bean.RoomView;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.communicator.ContactFolderTreeNode;
import com.meltatra.im.client.swing.communicator.ContactTreeNode;
import com.meltatra.im.client.swing.config.AlertSettingsPanel;
import com.meltatra.im.client.swing.config.DestinationAdmin;
import com.meltatra.im.client.swing.dialogs.AddDestination;
import com.meltatra.im.client.swing.dialogs.InviteUsers;
import com.meltatra.im.client.swing.login.LoginDialog;
import com.meltatra.im.client.swing.topic.TopicManagement;
import com.meltatra.im.client.swing.topic.TopicSubscriptionFrame;
import com.meltatra.im.client.swing.topic.TopicView;
import com.meltatra.im.server.TestServer;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Message;
import java.awt.Window;
import java.nio.file.*;
import javax.swing.*;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** News, alerts and polls: alice in the client's windows, bob on a raw XMPP connection. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NewsAlertsPollsTest {
	@TempDir static Path dir;
	static TestServer server;
	static TestServer.Client bob;
	static Communicator main;
	/**
	 * Numbers bob's iq ids b1, b2 and so on, so each expect call matches the answer to its own
	 * request.
	 */
	static int ids;

	@BeforeAll
	static void logIn() throws Exception {
		// nobody may manage rooms, so the client sees no admin and the topic rights count
		Files.createDirectories(dir.resolve("srv/var/db/acls"));
		Files.writeString(dir.resolve("srv/var/db/acls/roomsadddel.acl"), "d:false\n");
		server = server(dir.resolve("srv"));
		bob = server.client().login("bob", "bob");
		// bob sends general presence and then joins cafe in the muc service; the expect waits for
		// his own presence from the room, so the room exists before the client autojoins it.
		bob.send("<presence/><presence to='cafe@muc.localhost/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
		bob.expect("<presence[^>]*from=\"cafe@muc.localhost/bob\"");
		// weather and gone are open to any publisher and notice only to publishers. Later tests
		// rely on alice being able to read but not post to notice, and on gone being deleted.
		bobCreates("weather", "open");
		bobCreates("notice", "publishers");
		bobCreates("gone", "open");
		try (TestServer.Client a = server.client().login("alice", "alice")) {
			// Puts bob in alice's roster under Friends, which selectBob later walks. The
			// connection closes before the client logs alice in.
			a.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='bob@localhost' name='Bob'><group>Friends</group></item></query></iq>");
			a.expect("id=.r1.");
		}
		// autojoin makes the client enter cafe, whose room view sendAnAlert uses.
		start(dir.resolve("home"), "server", "127.0.0.1:" + server.clientPort, "autojoin", "cafe@muc.localhost");
		LoginTest.logIn(window(LoginDialog.class), "alice", "alice", false);
		main = window(Communicator.class);
	}

	@AfterAll
	static void stop() throws Exception {
		bob.close();
		server.stop();
	}

	/**
	 * Creates the node, then submits the owner configuration form with the publish model and an
	 * open subscription model in the #owner namespace.
	 */
	static void bobCreates(String node, String publishModel) throws Exception {
		bobPubsub("<create node='pubsub.localhost/" + node + "'/>", "");
		bobPubsub("<configure node='pubsub.localhost/" + node + "'><x xmlns='jabber:x:data' type='submit'><field var='publish_model'><value>"
				+ publishModel + "</value></field><field var='subscription_model'><value>open</value></field></x></configure>", "#owner");
	}

	/** A pubsub set or get (get for entities and items) as bob; the answer. */
	static String bobPubsub(String op, String ns) throws Exception {
		// An op that starts with "<entities " or "<items " is a query and goes as a get; every
		// other op, such as create, publish, retract, delete or configure, goes as a set. For
		// example, "<items node='pubsub.localhost/sports'/>" is sent as a get.
		String id = "b" + ++ids, type = op.matches("<(entities|items) .*") ? "get" : "set";
		bob.send("<iq type='" + type + "' id='" + id + "' to='pubsub.localhost'><pubsub xmlns='http://jabber.org/protocol/pubsub" + ns + "'>" + op + "</pubsub></iq>");
		// Matches the iq with this id, either self-closing or up to the first closing tag, so the
		// returned text includes any error element.
		return bob.expect("<iq[^>]*id=\"" + id + "\"([^>]*/>|.*?</iq>)").group();
	}

	static String bobPublishes(String node, String subject) throws Exception {
		// The item id is the subject itself, which lets bob retract an item by its subject, as
		// with item 'open'.
		return bobPubsub("<publish node='pubsub.localhost/" + node + "'><item id='" + subject + "'><message xmlns='jabber:client' from='bob@localhost'><subject>"
				+ subject + "</subject><body>about " + subject + "</body></message></item></publish>", "");
	}

	/** alice's entities of the node as bob sees them. */
	static String aliceOf(String node) throws Exception {
		// Joins every entity element that names alice; if she has no affiliation or subscription
		// the result is empty, so the callers' contains checks fail.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<entity [^>]*alice@localhost[^>]*>").matcher(bobPubsub("<entities node='pubsub.localhost/" + node + "'/>", ""));
		String s = "";
		while (m.find()) s += m.group();
		return s;
	}

	/**
	 * Retries through await until some element's string form equals name, then selects that index.
	 */
	static void select(JList l, String name) throws Exception {
		await(name + " listed", () -> {
			for (int i = 0; i < l.getModel().getSize(); i++)
				if (name.equals(String.valueOf(l.getModel().getElementAt(i)))) { l.setSelectedIndex(i); return true; }
			return false;
		});
	}

	static void selectMessage(JList l, String subject) throws Exception {
		await(subject + " listed", () -> {
			for (int i = 0; i < l.getModel().getSize(); i++) {
				Object o = l.getModel().getElementAt(i);
				// Elements that are Message objects are compared by their subject header, and any
				// other element is compared directly, so the lists can hold either kind.
				if (subject.equals(o instanceof Message ? ((Message)o).getHeader("subject") : o)) { l.setSelectedIndex(i); return true; }
			}
			return false;
		});
	}

	static void selectBob() throws Exception {
		// Walks root, folder nodes and contact nodes, which assumes every child of the root is a
		// ContactFolderTreeNode that holds only ContactTreeNode children.
		JTree tree = field(main, "tree");
		await("bob in the tree", () -> {
			Object root = tree.getModel().getRoot();
			for (int i = 0; i < tree.getModel().getChildCount(root); i++) {
				ContactFolderTreeNode f = (ContactFolderTreeNode)tree.getModel().getChild(root, i);
				for (int j = 0; j < f.getChildCount(); j++)
					if (((ContactTreeNode)f.getChildAt(j)).getUID().equals("bob@localhost")) {
						tree.setSelectionPath(new TreePath(((ContactTreeNode)f.getChildAt(j)).getPath()));
						return true;
					}
			}
			return false;
		});
	}

	static <T extends Window> T titled(Class<T> type, String title) throws Exception {
		return await(title, () -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && String.valueOf(((java.awt.Frame)w).getTitle()).startsWith(title)) return type.cast(w);
			return null;
		});
	}

	static void type(Window w, Class<? extends JTextComponent> c, String text) throws Exception {
		// Sets the text of the first editable component of class c, which is the subject field for
		// JTextField and the HTML body for JEditorPane.
		run(() -> find(w, c, t -> t.isEditable()).setText(text));
	}

	@Test @Order(1)
	void createAdministerAndDeleteTopics() throws Exception {
		clickLater(menu(main, "Manage News..."));
		TopicManagement tm = window(TopicManagement.class);
		clickLater(field(tm, "btnAdmin"));
		DestinationAdmin admin = window(DestinationAdmin.class);
		// The second "sports" is a duplicate; its error, Topics.ID_ITEM_EXISTS, is read after the
		// loop.
		for (String name : new String[] { "sports", "scratch", "sports" }) {
			clickLater(button(admin, "New Channel..."));
			AddDestination add = window(AddDestination.class);
			run(() -> { try { ((JTextField)field(add, "txtDestinationName")).setText(name); } catch (Exception e) { throw new RuntimeException(e); } });
			// the access offered first is read
			clickLater(button(add, "OK"));
			await("dialog closed", () -> !add.isShowing());
		}
		assertEquals(Topics.ID_ITEM_EXISTS, message());
		// alice, the creator, owns sports, and bob cannot publish there while the default access
		// is read.
		assertTrue(aliceOf("sports").contains("affiliation=\"owner\""), aliceOf("sports"));
		assertTrue(bobPublishes("sports", "closed").contains("not-authorized"));
		// default access write: now bob may publish, but not delete
		JList dest = field(admin, "lstDestinations");
		select(dest, "sports");
		// Index 2 of the default access box is write here; after Apply bob's publish returns a
		// result but his retract still errors.
		run(() -> { try { ((JComboBox)field(admin, "cmbDefaultAccess")).setSelectedIndex(2); } catch (Exception e) { throw new RuntimeException(e); } });
		run(button(admin, "Apply")::doClick);
		String r = bobPublishes("sports", "open");
		assertTrue(r.contains("result"), r);
		assertTrue(bobPubsub("<retract node='pubsub.localhost/sports'><item id='open'/></retract>", "").contains("error"));
		// bob a member who manages: now he may delete items
		clickLater(button(admin, "Add..."));
		// Adds bob as a member; setting his box to index 3 makes him a manager, after which his
		// retract of item 'open' succeeds.
		RoomsTest.pick(window(InviteUsers.class), "bob");
		run(() -> { try {
			java.util.Vector<CollaborationPrincipal> members = field(admin, "memberList");
			java.util.Vector<JComboBox<?>> boxes = field(admin, "memberBox");
			for (int i = 0; i < members.size(); i++)
				if (members.get(i).getUID().equals("bob@localhost")) boxes.get(i).setSelectedIndex(3);
		} catch (Exception e) { throw new RuntimeException(e); } });
		run(button(admin, "Apply")::doClick);
		r = bobPubsub("<retract node='pubsub.localhost/sports'><item id='open'/></retract>", "");
		assertTrue(r.contains("result"), r);
		// an edit not yet applied: leaving the channel asks first
		JComboBox access = field(admin, "cmbDefaultAccess");
		// Moving from index 1 back to 2 leaves the applied value but counts as an edit, so
		// changing the selected channel then asks about saving.
		run(() -> { access.setSelectedIndex(1); access.setSelectedIndex(2); });
		// Queued rather than run, so the test thread is free to read the question; it picks
		// whichever row is not selected.
		SwingUtilities.invokeLater(() -> dest.setSelectedIndex(dest.getSelectedIndex() == 0 ? 1 : 0));
		assertEquals("Do you want to save your changes first?", message());
		select(dest, "scratch");
		run(button(admin, "Delete Channel")::doClick);
		// After scratch is deleted only sports is left in the list, and bob's publish to scratch
		// fails on the server.
		await("scratch gone", () -> dest.getModel().getSize() == 1);
		assertTrue(bobPublishes("scratch", "x").contains("error"));
		clickLater(button(admin, "Cancel"));
		clickLater(button(tm, "Close"));
		await("closed", () -> !tm.isShowing() && !admin.isShowing());
	}

	@Test @Order(2)
	void subscribeAndUnsubscribeTopics() throws Exception {
		clickLater(menu(main, "News Subscriptions..."));
		TopicSubscriptionFrame f = window(TopicSubscriptionFrame.class);
		Object panel = field(f, "panel");
		JList all = field(panel, "lstTopics"), mine = field(panel, "lstSubscribed");
		select(all, "weather");
		run(((JButton)field(panel, "btnAddTopic"))::doClick);
		// Checked on the server through aliceOf, not only in the window.
		assertTrue(aliceOf("weather").contains("subscription=\"subscribed\""), aliceOf("weather"));
		select(mine, "weather");
		run(((JButton)field(panel, "btnRemoveTopic"))::doClick);
		assertFalse(aliceOf("weather").contains("subscription=\"subscribed\""), aliceOf("weather"));
		// a topic deleted meanwhile is reported and left out
		select(all, "gone");
		// bob deletes gone after alice has selected it, so adding it hits a node that no longer
		// exists.
		bobPubsub("<delete node='pubsub.localhost/gone'/>", "");
		clickLater(field(panel, "btnAddTopic"));
		assertEquals("This news channel has been removed.", message());
		for (String t : new String[] { "weather", "notice" }) {
			select(all, t);
			run(((JButton)field(panel, "btnAddTopic"))::doClick);
		}
		// The TreeSet sorts the subscriptions, so their order does not matter. sports is listed
		// though this test never adds it, and gone is absent; topicList is expected empty.
		assertEquals("[] [notice, sports, weather]", edt(() -> field(panel, "topicList") + " " + new java.util.TreeSet<Object>((java.util.Vector)field(panel, "subscriptions"))));
		clickLater(button(f, "Close"));
		await("closed", () -> !f.isShowing());
	}

	@Test @Order(3)
	void readTopics() throws Exception {
		clickLater(menu(main, "Read News"));
		TopicView v = window(TopicView.class);
		JList topics = field(v, "lstTopics"), messages = field(v, "lstMessages");
		select(topics, "weather");
		// Rain is published after weather is selected; it must show in the message list and its
		// body in txtMessage.
		bobPublishes("weather", "Rain");
		selectMessage(messages, "Rain");
		assertTrue(edt(() -> ((JEditorPane)field(v, "txtMessage")).getText().contains("about Rain")));
		// paused, new items wait for Resume
		run(button(v, "Pause")::doClick);
		// Sun is published while the reader is paused; it is expected in the list only after
		// Resume.
		bobPublishes("weather", "Sun");
		run(button(v, "Resume")::doClick);
		selectMessage(messages, "Sun");
		// posting to a topic alice may only read: the server's refusal is shown, the post stays open
		select(topics, "notice");
		clickLater(button(v, "Post..."));
		AddMsg add = titled(AddMsg.class, "Post News");
		type(add, JTextField.class, "Not mine");
		clickLater(button(add, "OK"));
		assertFalse(message().isEmpty());
		assertTrue(edt(add::isShowing));
		clickLater(button(add, "Cancel"));
	}

	@Test @Order(4)
	void postViewAndDeleteItemsByRight() throws Exception {
		bobPublishes("notice", "Closed Friday");
		clickLater(menu(main, "Manage News..."));
		TopicManagement tm = window(TopicManagement.class);
		JList topics = field(tm, "lstNewsChannels"), items = field(tm, "lstChannelMessages");
		JButton post = field(tm, "btnAddMsg"), view = field(tm, "btnViewMsg"), delete = field(tm, "btnDeleteMsg");
		// notice: read (2) views only; weather: write (4) posts too; sports: alice manages (30) and deletes
		select(topics, "notice");
		selectMessage(items, "Closed Friday");
		// Order in each array: post, view, delete.
		assertArrayEquals(new boolean[] { false, true, false }, edt(() -> new boolean[] { post.isEnabled(), view.isEnabled(), delete.isEnabled() }));
		select(topics, "weather");
		selectMessage(items, "Rain");
		assertArrayEquals(new boolean[] { true, true, false }, edt(() -> new boolean[] { post.isEnabled(), view.isEnabled(), delete.isEnabled() }));
		select(topics, "sports");
		clickLater(post);
		AddMsg add = titled(AddMsg.class, "Post News");
		type(add, JTextField.class, "Final score");
		// The body is HTML typed into the editor pane.
		type(add, JEditorPane.class, "<html><body>3 to 1</body></html>");
		clickLater(button(add, "OK"));
		selectMessage(items, "Final score");
		// On sports, where alice is the owner, post, view and delete are all enabled.
		assertArrayEquals(new boolean[] { true, true, true }, edt(() -> new boolean[] { post.isEnabled(), view.isEnabled(), delete.isEnabled() }));
		clickLater(view);
		// Viewing opens an InstantMessageBar titled with the item's subject.
		InstantMessageBar bar = titled(InstantMessageBar.class, "Final score");
		clickLater(button(bar, "Close"));
		// several at once
		bobPublishes("sports", "Extra");
		selectMessage(items, "Extra");
		selectMessage(items, "Final score");
		// This list holds plain strings, so Extra is found by equality and added to the selection
		// that already holds Final score, and the delete below acts on both items.
		run(() -> { for (int i = 0; i < items.getModel().getSize(); i++) if ("Extra".equals(items.getModel().getElementAt(i))) items.addSelectionInterval(i, i); });
		run(delete::doClick);
		// The server must have neither subject left; (?s) lets .* cross line breaks in the reply.
		assertFalse(bobPubsub("<items node='pubsub.localhost/sports'/>", "").matches("(?s).*(Final score|Extra).*"));
		await("item gone", () -> { for (int i = 0; i < items.getModel().getSize(); i++) if ("Final score".equals(items.getModel().getElementAt(i))) return false; return true; });
		clickLater(button(tm, "Close"));
	}

	@Test @Order(5)
	void sendAnAlert() throws Exception {
		// With bob selected in the tree, the menu's alert goes to him.
		selectBob();
		clickLater(menu(main, "Send Alert..."));
		AddMsg add = titled(AddMsg.class, "Send Alert");
		type(add, JTextField.class, "Lunch?");
		type(add, JEditorPane.class, "<html><body>At one</body></html>");
		clickLater(button(add, "OK"));
		// The pattern needs alice's full address with a resource, the escaped question mark of the
		// subject, and the body text.
		bob.expect("<message [^>]*from=\"alice@localhost/[^>]*>.*?<subject>Lunch\\?</subject>.*?At one.*?</message>");
		// from a room: to the others in it
		RoomView room = await("room", () -> iIM.getRoomViewFor("cafe@muc.localhost"));
		clickLater(field(room, "btnAlert"));
		AddMsg fromRoom = titled(AddMsg.class, "Send Alert");
		assertEquals("bob", edt(() -> ((JLabel)field(fromRoom, "lblTo")).getText()));
		type(fromRoom, JTextField.class, "Coffee?");
		clickLater(button(fromRoom, "OK"));
		bob.expect("<message [^>]*from=\"alice@localhost/[^>]*>.*?<subject>Coffee\\?</subject>");
	}

	@Test @Order(6)
	void receiveAlertsAndSaveTheAlertSettings() throws Exception {
		// the alert channel on: received alerts also show as a topic in the reader
		run(() -> { CurrentUserManager.getCurrentUserProperties().setProperty("topic.alertchannel", "true"); iIM.refreshWindows(); });
		// A plain message with a subject arrives as an alert bar titled with the subject.
		bob.send("<message to='alice@localhost'><subject>Fire drill</subject><body>At noon</body></message>");
		InstantMessageBar bar = titled(InstantMessageBar.class, "Fire drill");
		clickLater(button(bar, "Properties"));
		JFrame props = titled(JFrame.class, "Properties for Fire drill");
		// The Properties window's text area names the sender.
		assertTrue(edt(() -> find(props, JTextArea.class, t -> true).getText().contains("bob@localhost")));
		run(props::dispose);
		clickLater(button(bar, "Reply"));
		AddMsg reply = titled(AddMsg.class, "Send Alert");
		// Reply opens an alert addressed to the sender.
		assertEquals("bob", edt(() -> ((JLabel)field(reply, "lblTo")).getText()));
		clickLater(button(reply, "Cancel"));
		clickLater(button(bar, "Close"));
		clickLater(menu(main, "Read News"));
		TopicView v = window(TopicView.class);
		// The same alert appears under Alerts in the reader and in Manage News, where deleting it
		// empties the item list.
		select(field(v, "lstTopics"), "Alerts");
		selectMessage(field(v, "lstMessages"), "Fire drill");
		// and may be deleted there
		clickLater(menu(main, "Manage News..."));
		TopicManagement tm = window(TopicManagement.class);
		JList items = field(tm, "lstChannelMessages");
		select(field(tm, "lstNewsChannels"), "Alerts");
		selectMessage(items, "Fire drill");
		run(((JButton)field(tm, "btnDeleteMsg"))::doClick);
		assertEquals(0, (int)edt(() -> items.getModel().getSize()));
		clickLater(button(tm, "Close"));
		// forwarding and delivery settings: a pager address must be one
		clickLater(menu(main, "Settings..."));
		// The settings window is found as the showing window that holds an AlertSettingsPanel.
		AlertSettingsPanel alerts = await("settings", () -> { for (Window w : Window.getWindows()) if (w.isShowing() && find(w, AlertSettingsPanel.class, x -> true) != null) return find(w, AlertSettingsPanel.class, x -> true); return null; });
		run(() -> { try {
			((JCheckBox)field(alerts, "chkPager")).setSelected(true);
			((JTextField)field(alerts, "txtPager")).setText("no pager");
			((JCheckBox)field(alerts, "chkEmail")).setSelected(true);
			((JTextField)field(alerts, "txtEmail")).setText("alice@example.com");
			((JCheckBox)field(alerts, "chkDeliver")).setSelected(false);
		} catch (Exception e) { throw new RuntimeException(e); } });
		Window settings = SwingUtilities.getWindowAncestor(alerts);
		clickLater(button(settings, "OK"));
		// "no pager" is refused with a message that begins "Please enter a valid", and the
		// settings window stays open until the pager field holds a valid address.
		assertTrue(message().startsWith("Please enter a valid"));
		run(() -> { try { ((JTextField)field(alerts, "txtPager")).setText("alice@pager.example.com"); } catch (Exception e) { throw new RuntimeException(e); } });
		clickLater(button(settings, "OK"));
		await("settings closed", () -> !settings.isShowing());
		// ToolsTest.savedSettings returns alice's stored settings from the server; four of its
		// properties are joined into one expected line: email, pager, pager enabled and deliver
		// old.
		java.util.Properties saved = ToolsTest.savedSettings(server);
		assertEquals("alice@example.com alice@pager.example.com true false", saved.getProperty("forward.email") + " " + saved.getProperty("forward.pager")
				+ " " + saved.getProperty("forward.pager.enabled") + " " + saved.getProperty("alert.deliverold"));
	}

	@Test @Order(7)
	void pollUsersAndAnswerAPoll() throws Exception {
		selectBob();
		clickLater(menu(main, "Poll..."));
		// The poll window is a plain JDialog; the question goes into its first editable text
		// field.
		JDialog poll = window(JDialog.class);
		type(poll, JTextField.class, "Pizza?");
		clickLater(button(poll, "OK"));
		// The default answers travel as "Yes|No" in the message's x-poll-answers attribute.
		bob.expect("<message [^>]*x-poll-answers=\"Yes\\|No\"[^>]*>.*?<subject>Pizza\\?</subject>");
		// bob's answer comes back as a bar titled with the "Re: " subject.
		bob.send("<message to='alice@localhost'><subject>Re: Pizza?</subject><body>Yes</body></message>");
		titled(InstantMessageBar.class, "Re: Pizza?");
		// A poll with answers Red and Blue shows a button for each answer; clicking Blue sends
		// back subject "Re: Colour?" with body Blue.
		bob.send("<message to='alice@localhost' x-poll-answers='Red|Blue'><subject>Colour?</subject><body>Pick one</body></message>");
		InstantMessageBar bar = titled(InstantMessageBar.class, "Colour?");
		clickLater(button(bar, "Blue"));
		bob.expect("<message [^>]*>.*?<subject>Re: Colour\\?</subject>.*?<body>Blue</body>");
	}

	@Test @Order(8)
	void newsStillArriveAfterLoggingInAgain() throws Exception {
		clickLater(menu(main, "Log In Again"));
		LoginTest.logIn(await("login", () -> shown(LoginDialog.class)), "alice", "alice", false);
		// The old main window is replaced, so the static main points at the new one.
		main = await("main again", () -> { Communicator c = shown(Communicator.class); return c != main ? c : null; });
		clickLater(menu(main, "Read News"));
		TopicView v = window(TopicView.class);
		select(field(v, "lstTopics"), "weather");
		// Published after logging in again: the new session's reader must still receive items from
		// weather.
		bobPublishes("weather", "Snow");
		selectMessage(field(v, "lstMessages"), "Snow");
	}
}
