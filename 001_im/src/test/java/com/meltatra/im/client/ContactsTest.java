/*
 * Integration test against a TestServer. A passwd file creates four accounts; the client's windows
 * log in as alice, while bob logs in through the CollaborationSession API and his listeners record
 * what he sees in bobSaw. The tests run in @Order and share static state, so each builds on the
 * ones before: bob is added and moved to Friends, a server group is added, watcher requests are
 * answered, then status and chat are checked, and the last test exits the client.
 */
package com.meltatra.im.client;

import static com.meltatra.im.client.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.swing.chat.bean.RoomEditorViewBean;
import com.meltatra.im.client.swing.chat.bean.RoomFrame;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.communicator.ContactFolderTreeNode;
import com.meltatra.im.client.swing.communicator.ContactTreeNode;
import com.meltatra.im.client.swing.communicator.LDAPGroupTreeNode;
import com.meltatra.im.client.swing.dialogs.InviteUsers;
import com.meltatra.im.client.swing.dialogs.WatcherStatusDialog;
import com.meltatra.im.client.swing.login.LoginDialog;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.meltatra.im.server.TestServer;
import com.sun.im.service.*;
import java.awt.Window;
import java.nio.file.*;
import java.util.Arrays;
import java.util.concurrent.*;
import javax.swing.*;
import javax.swing.tree.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Contacts, presence, watchers and one-to-one chat: alice in the client's windows, bob on the client API. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContactsTest {
	@TempDir static Path dir;
	static TestServer server;
	static Communicator main;
	static JTree tree;
	static CollaborationSession bob;
	/**
	 * Filled by bob's presence and conference listeners and drained by seen; the blocking queue
	 * lets seen wait for entries that arrive later.
	 */
	static final BlockingQueue<String> bobSaw = new LinkedBlockingQueue<>();
	static Conference bobChat;

	@BeforeAll
	static void logIn() throws Exception {
		Files.createDirectories(dir.resolve("srv/config"));
		// alice and bob both end with staff, which is why test 2's Staff group holds exactly those
		// two.
		Files.writeString(dir.resolve("srv/config/passwd"), "alice:alice:Alice Example:staff\nbob:bob:Bob Example:staff\ncarol:carol:Carol:\ndave:dave:Dave:\n");
		server = server(dir.resolve("srv"));
		Files.createDirectories(dir.resolve("home/.sunmsgr"));
		// The script ty expands to "thank you"; test 5 checks that the text alice types is
		// rewritten by it.
		Files.writeString(dir.resolve("home/.sunmsgr/scripts.properties"), "ty=thank you\n");
		start(dir.resolve("home"), "server", "127.0.0.1:" + server.clientPort);
		LoginDialog login = window(LoginDialog.class);
		run(() -> { try {
			((JTextField)field(login, "txtUserName")).setText("alice");
			((JPasswordField)field(login, "txtPassword")).setText("alice");
			find(login, JButton.class, b -> "ok".equals(b.getActionCommand()) && b.isShowing()).doClick();
		} catch (Exception e) { throw new RuntimeException(e); } });
		main = window(Communicator.class);
		tree = field(main, "tree");

		// bob logs in with resource api. His onSubscribeRequest answers every request by
		// subscribing back, which gives alice the third watcher that test 3 waits for.
		bob = new CollaborationSessionFactory().getSession("127.0.0.1:" + server.clientPort, "bob/api", "bob", e -> { });
		bob.getPresenceService().initialize(new PresenceListener() {
			public void onPresence(String a, String s, String note) { bobSaw.add(a + " " + s + " " + note); }
			public void onSubscribeRequest(String a) {
				try { bob.getPresenceService().subscribe(a); } catch (CollaborationException e) { }
			}
		});
		bob.getConferenceService().initialize(new ConferenceListener() {
			public void onMessageAdded(Conference c, Message m) {
				try { bobSaw.add("said " + ((MessagePart)m.getParts()[0]).getContent()); } catch (Exception e) { }
			}
			public void onUserJoined(Conference c, String uid) { }
			public void onUserLeft(Conference c, String uid) { }
			public void onInvite(Conference c, InviteMessage m) {
				// Accepting stores the conference in bobChat, so test 5 can reply through it.
				try { m.accept(this); bobChat = c; bobSaw.add("invited by " + m.getOriginator()); } catch (CollaborationException e) { }
			}
		});
		// Published as OPEN so test 1 can wait for bob to show as online.
		bob.getPresenceService().publish("OPEN", "here");
	}

	@AfterAll
	static void stop() {
		// Removes the SecurityManager that test 6 installs to block System.exit, before the server
		// closes.
		System.setSecurityManager(null);
		server.close();
	}

	static String seen(String prefix) throws InterruptedException {
		// Discards entries that don't match the prefix. Each poll waits up to 15 s, so a silent
		// queue fails after 15 s, while a steady stream of unrelated entries keeps the loop
		// waiting.
		for (String s; (s = bobSaw.poll(15, TimeUnit.SECONDS)) != null; )
			if (s.startsWith(prefix)) return s;
		throw new AssertionError("bob saw no " + prefix);
	}

	/** The contact's node in the folder, or null. */
	static ContactTreeNode node(String folder, String uid) {
		// Treats each direct child of the root as a folder; the contact must sit directly inside
		// the folder named.
		for (int i = 0; i < tree.getModel().getChildCount(tree.getModel().getRoot()); i++) {
			ContactFolderTreeNode f = (ContactFolderTreeNode)tree.getModel().getChild(tree.getModel().getRoot(), i);
			for (int j = 0; folder.equals(f.getName()) && j < f.getChildCount(); j++)
				if (f.getChildAt(j) instanceof ContactTreeNode && ((ContactTreeNode)f.getChildAt(j)).getUID().equals(uid)) return (ContactTreeNode)f.getChildAt(j);
		}
		return null;
	}

	static String icon(ContactTreeNode n) {
		// Renders the node as an unselected leaf and reads its icon's description; the tests match
		// its end, such as cl_open.png.
		JLabel l = (JLabel)tree.getCellRenderer().getTreeCellRendererComponent(tree, n, false, false, true, 0, false);
		return ((ImageIcon)l.getIcon()).getDescription();
	}

	/** Contacts > Add contact: searches the text and adds the first found. */
	static void addFound(String text) throws Exception {
		clickLater(field(main, "miAddContact"));
		InviteUsers add = window(InviteUsers.class);
		JList<?> found = field(add, "lstFound");
		run(() -> { try {
			((JTextField)field(add, "txtSearch")).setText(text);
			((JButton)field(add, "btnSearch")).doClick();
			found.setSelectedIndex(0);
			((JButton)field(add, "btnAdd")).doClick();
			find(add, JButton.class, b -> "ok".equals(b.getActionCommand())).doClick();
		} catch (Exception e) { throw new RuntimeException(e); } });
	}

	@Test @Order(1)
	void searchAddGroupAndRemoveContacts() throws Exception {
		addFound("bob");
		String folder = BuddyListManager.getDummyFolderName();
		// Waits for both the node and OPEN presence, since the node alone does not show that bob's
		// presence has arrived.
		ContactTreeNode n = await("bob online", () -> { ContactTreeNode b = node(folder, "bob@localhost");
			return b != null && "OPEN".equals(BuddyListManager.getPresence("bob@localhost")) ? b : null; });
		assertTrue(edt(() -> icon(n)).endsWith("cl_open.png"));
		assertEquals("Bob Example", edt(n::toString), "the name the search found");

		run(() -> iIM.addUsersToBuddyListGroup(new String[] { "bob@localhost" }, "Friends"));
		await("Friends", () -> node("Friends", "bob@localhost"));
		assertNull(edt(() -> node(folder, "bob@localhost")));

		JMenuItem remove = field(main, "miRemoveContact");
		// Selects and clicks in one run call, so Remove acts on bob's node.
		run(() -> { tree.setSelectionPath(new TreePath(node("Friends", "bob@localhost").getPath())); remove.doClick(); });
		assertNull(edt(() -> node("Friends", "bob@localhost")));
		// Re-adds bob to Friends, because test 5 opens the chat from that node.
		run(() -> iIM.addUsersToBuddyListGroup(new String[] { "bob@localhost" }, "Friends"));
		await("bob again", () -> node("Friends", "bob@localhost"));
	}

	@Test @Order(2)
	void aServerGroupIsAddedWithItsMembers() throws Exception {
		run(tree::clearSelection);
		addFound("staff");
		LDAPGroupTreeNode g = await("Staff", () -> {
			// Breadth-first over the whole tree, since the folder holding the group node is not
			// fixed.
			for (Object o : java.util.Collections.list(((DefaultMutableTreeNode)tree.getModel().getRoot()).breadthFirstEnumeration()))
				if (o instanceof LDAPGroupTreeNode) return (LDAPGroupTreeNode)o;
			return null; });
		assertEquals("Staff [Alice Example, Bob Example]", edt(() -> g + " " + java.util.Collections.list(g.children())));
		// Child 1 is bob, following the order in the expected string above, and he is online.
		assertTrue(edt(() -> icon((ContactTreeNode)g.getChildAt(1))).endsWith("cl_open.png"));
	}

	@Test @Order(2)
	void anUnknownIdIsReported() throws Exception {
		// Queued without waiting for it to run, so the test can go on to read the message that
		// names the unknown id.
		SwingUtilities.invokeLater(() -> iIM.addUsersToBuddyListGroup(new String[] { "nobody@localhost" }, null));
		assertTrue(message().contains("nobody@localhost"));
		assertNull(edt(() -> node(BuddyListManager.getDummyFolderName(), "nobody@localhost")));
	}

	@Test @Order(3)
	void watchersAreAddedOrDenied() throws Exception {
		// carol and dave log in on raw connections and send XMPP presence stanzas: an initial
		// presence, then a subscribe request to alice.
		try (TestServer.Client carol = server.client().login("carol", "carol"); TestServer.Client dave = server.client().login("dave", "dave")) {
			carol.send("<presence/><presence to='alice@localhost' type='subscribe'/>");
			dave.send("<presence/><presence to='alice@localhost' type='subscribe'/>");
			// bob, asked in test 1, asked back
			await("watchers", () -> BuddyListManager.getWatchers().size() == 3);
			clickLater(field(main, "miWatchers"));
			WatcherStatusDialog d = window(WatcherStatusDialog.class);
			JList<?> list = field(d, "statusList");
			JButton deny = field(d, "btnDeny"), add = field(d, "btnAdd");
			// Each pair names a watcher prefix and the button to press: dave is denied, carol and
			// bob are accepted.
			for (String[] w : new String[][] { { "dave", "deny" }, { "carol", "add" }, { "bob", "add" } })
				run(() -> {
					for (int i = 0; i < list.getModel().getSize(); i++)
						if (list.getModel().getElementAt(i).toString().startsWith(w[0])) list.setSelectedIndex(i);
					(w[1].equals("add") ? add : deny).doClick();
				});
			// Deny answers unsubscribed. Add answers subscribed and also sends carol a subscribe
			// request back, which is why carol then appears among the contacts.
			dave.expect("<presence[^>]*type=['\"]unsubscribed");
			carol.expect("<presence[^>]*type=['\"]subscribed");
			carol.expect("<presence[^>]*type=['\"]subscribe['\"]");
			await("carol in the contacts", () -> node(BuddyListManager.getDummyFolderName(), "carol@localhost"));
			// Once alice accepts bob as a watcher, bob sees her OPEN presence.
			seen("alice@localhost OPEN");
			assertEquals(0, list.getModel().getSize());
			run(d::dispose);
		}
	}

	@Test @Order(4)
	void statusIsSeenByTheOtherUser() throws Exception {
		JComboBox<?> status = field(main, "cmbStatus");
		// Item 1 of the status combo is published as AWAY, with the item's text as the note.
		run(() -> status.setSelectedIndex(1));
		assertEquals("alice@localhost AWAY " + status.getItemAt(1), seen("alice@localhost AWAY"));
	}

	@Test @Order(5)
	void oneToOneChat() throws Exception {
		JMenuItem chat = field(main, "miChat");
		// Opens a chat with bob from his Friends node; a RoomFrame appears and bob's listener
		// accepts the invitation.
		run(() -> { tree.setSelectionPath(new TreePath(node("Friends", "bob@localhost").getPath())); chat.doClick(); });
		RoomFrame f = window(RoomFrame.class);
		assertEquals("invited by alice@localhost", seen("invited"));
		RoomEditorViewBean editor = await("editor", () -> find(f, RoomEditorViewBean.class, x -> true));
		run(() -> { editor.getTextEditorField().replaceSelection("hello bob, pretty party"); editor.getDefaultButton().doClick(); });
		// the user's scripts change the words typed, not the markup
		String said = seen("said");
		// Each "ty" in pretty and party became "thank you", and the expansion appears inside no
		// HTML tag.
		assertTrue(said.contains("hello bob, pretthank you parthank you") && !said.matches("(?s).*<[^>]*thank you.*"), said);
		Message m = bobChat.createMessage();
		m.setContent("hi alice", "text/plain");
		bobChat.addMessage(m);
		JEditorPane transcript = await("transcript", () -> find(f, JEditorPane.class, x -> !x.isEditable()));
		await("reply", () -> transcript.getDocument().getText(0, transcript.getDocument().getLength()).contains("hi alice"));

		// File > Save writes the transcript, Edit > Clear empties it
		Path saved = dir.resolve("chat.html");
		clickLater(field(f, "miSave"));
		// The chooser is found by its content, in any showing window that holds a JFileChooser,
		// whatever that window's own class.
		JFileChooser fc = await("chooser", () -> { for (Window w : Window.getWindows()) { JFileChooser c = w.isShowing() ? find(w, JFileChooser.class, x -> true) : null; if (c != null) return c; } return null; });
		// Setting a file and approving makes the open showSaveDialog return APPROVE_OPTION, as if
		// the user had pressed Save.
		run(() -> { fc.setSelectedFile(saved.toFile()); fc.approveSelection(); });
		await("saved", () -> Files.exists(saved) && Files.readString(saved).contains("hi alice"));
		run(((JMenuItem)field(f, "miClear"))::doClick);
		assertFalse(edt(transcript::getText).contains("hi alice"));

		// chats share the window while chat.tabbed is set, else each gets its own
		JTabbedPane tabs = find(f, JTabbedPane.class, x -> true);
		run(chat::doClick);
		await("second tab", () -> tabs.getTabCount() == 2);
		// Turned off partway through the test: the next chat must open its own RoomFrame, while
		// the first frame keeps its two tabs.
		run(() -> iIMPropsUtil.setChatTab(CurrentUserManager.getCurrentUserProperties(), false));
		run(chat::doClick);
		await("own window", () -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof RoomFrame && w.isShowing()).count() == 2);
		assertEquals(2, tabs.getTabCount());
	}

	@Test @Order(6)
	void exitTellsOthersOffline() throws Exception {
		// iIM.exit ends in System.exit: this JVM stays
		System.setSecurityManager(new SecurityManager() {
			// Allows every other permission, so only exit is blocked.
			public void checkPermission(java.security.Permission p) { }
			// Turns System.exit into an exception, so the JVM and the server outlive the client's
			// exit.
			public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		ApplicationManager.AUTO_CLOSE = true;
		clickLater(field(main, "miExit"));
		// Exit publishes CLOSED with the bundle's Offline text as the note, and bob receives it.
		assertEquals("alice@localhost CLOSED " + iIM.iIMBundle.getString("Offline"), seen("alice@localhost CLOSED"));
		run(() -> { });
		assertFalse(main.isDisplayable());
	}
}
