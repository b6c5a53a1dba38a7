/*
 * Drives the login flow end to end against a TestServer kept in a temporary directory. It
 * registers accounts through RegisterDialog, fails and then succeeds at logging in through
 * LoginDialog, and restarts the client with and without auto logon. The static helpers register
 * and logIn fill the dialogs' fields, looked up by name, and press the OK button found by its "ok"
 * action command. NewsAlertsPollsTest, NewsRightsTest and RoomsTest reuse logIn to reach the main
 * window. The first test is one scenario in which each step relies on the accounts and settings
 * that earlier steps left in the server and home directories.
 */
package com.meltatra.im.client;

import static com.meltatra.im.client.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.login.GenaricRegistrationPanel;
import com.meltatra.im.client.swing.login.LoginDialog;
import com.meltatra.im.client.swing.login.RegisterDialog;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.server.TestServer;
import java.awt.event.*;
import java.nio.file.*;
import java.util.List;
import javax.swing.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** From the start to the main window: a new account, a wrong password, log in, auto logon. */
class LoginTest {
	@TempDir Path dir;
	/**
	 * The messages are read from the same bundle the login dialogs use, so the assertions follow
	 * that text rather than copying it.
	 */
	static final SafeResourceBundle login = new SafeResourceBundle("com.meltatra.im.client.swing.login.login");

	/**
	 * Types the same password into both password fields, so a registration fails only for the
	 * server's reasons; the caller reads the outcome with message().
	 */
	static void register(LoginDialog d, String user, String password) throws Exception {
		clickLater(field(d, "btnRegister"));
		RegisterDialog r = window(RegisterDialog.class);
		// The field edits and the click run as one task, and checked exceptions from the field
		// lookups are wrapped because the lambda cannot throw them.
		run(() -> { try {
			((JTextField)field(r, "txtUserName")).setText(user);
			((JPasswordField)field(r, "txtUserPassword")).setText(password);
			((JPasswordField)field(r, "txtRetypePassword")).setText(password);
			find(r, JButton.class, b -> "ok".equals(b.getActionCommand())).doClick();
		} catch (Exception e) { throw new RuntimeException(e); } });
	}

	/**
	 * The auto flag sets chkAutoLogon; the test below shows that with it on, the next client start
	 * logs in without showing the dialog.
	 */
	static void logIn(LoginDialog d, String user, String password, boolean auto) throws Exception {
		run(() -> { try {
			((JTextField)field(d, "txtUserName")).setText(user);
			((JPasswordField)field(d, "txtPassword")).setText(password);
			((JCheckBox)field(d, "chkAutoLogon")).setSelected(auto);
		} catch (Exception e) { throw new RuntimeException(e); } });
		// clicked once the fields are laid out, as a person clicks: the connect thread disables them
		run(() -> { try {
			// Requiring isShowing means only an OK button that is on screen matches the lookup.
			find(d, JButton.class, b -> "ok".equals(b.getActionCommand()) && b.isShowing()).doClick();
		} catch (Exception e) { throw new RuntimeException(e); } });
	}

	@Test
	void registerThenLogInToTheMainWindowThenAutoLogon() throws Exception {
		try (TestServer server = server(dir.resolve("srv"))) {
			// start gets name and value pairs: the server address on the test server's client
			// port, and register set to true, which the following steps rely on to reach
			// RegisterDialog.
			start(dir.resolve("home"), "server", "127.0.0.1:" + server.clientPort, "register", "true");
			LoginDialog d = window(LoginDialog.class);
			register(d, "carol", "secret");
			assertEquals(login.getString("user_register").replace("__MACRO__", "127.0.0.1:" + server.clientPort), message());
			// A second registration of carol is refused, and her first password stays valid, as
			// the later login with "secret" shows.
			register(d, "carol", "other");
			assertEquals(login.getString("user_registration_already_registered"), message());
			// Escape and the window's close button cancel, as Cancel does: dave is not registered
			for (int i = 0; i < 2; i++) {
				clickLater(field(d, "btnRegister"));
				RegisterDialog r = window(RegisterDialog.class);
				boolean escape = i == 0;
				run(() -> { try {
					((JTextField)field(r, "txtUserName")).setText("dave");
					((JPasswordField)field(r, "txtUserPassword")).setText("pw");
					((JPasswordField)field(r, "txtRetypePassword")).setText("pw");
					if (escape) r.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)).actionPerformed(new ActionEvent(r, 0, null));
					else r.dispatchEvent(new WindowEvent(r, WindowEvent.WINDOW_CLOSING));
				} catch (Exception e) { throw new RuntimeException(e); } });
				// The next round opens a fresh RegisterDialog, so this one has to be gone first.
				await("closed", () -> !r.isShowing());
			}
			register(d, "dave", "pw");
			assertEquals(login.getString("user_register").replace("__MACRO__", "127.0.0.1:" + server.clientPort), message());

			JComboBox<?> servers = field(d, "cmbServers");
			// freePort gives a port with no server behind it here, so the login must end with the
			// connect-exception message and not the auth one.
			String nobody = "127.0.0.1:" + TestServer.freePort();
			run(() -> servers.getEditor().setItem(nobody));
			logIn(d, "carol", "secret", false);
			assertEquals(login.getString("DefaultLoginDialog_return_connect_exception"), message());
			run(() -> servers.getEditor().setItem("127.0.0.1:" + server.clientPort));
			// With the real server back in the editor, a wrong password gives the auth-exception
			// message, which keeps the two failure paths apart.
			logIn(d, "carol", "wrong", false);
			assertEquals(login.getString("DefaultLoginDialog_return_auth_exception"), message());
			logIn(d, "carol", "secret", false);
			Communicator first = window(Communicator.class);
			assertTrue(first.getTitle().contains("carol@localhost"));
			// The login dialog is disposed once the main window opens, not only hidden.
			assertFalse(d.isDisplayable());

			// auto logon off: the next start asks again
			iIM.init(false);
			d = window(LoginDialog.class);
			logIn(d, "carol", "secret", true);
			// Waits for a Communicator other than the first; by then the first one has been
			// disposed.
			Communicator second = await("new main window", () -> { Communicator c = shown(Communicator.class); return c != first ? c : null; });
			assertFalse(first.isDisplayable());

			// auto logon on: the next start logs in from messenger.properties, without a dialog
			iIM.init(false);
			await("auto logon", () -> { Communicator c = shown(Communicator.class); return c != second ? c : null; });
			assertFalse(iIM._login.isShowing());
		}
	}

	@Test
	void aRegistrationFormWithAnEmptyFieldStaysOpenUntilItIsFilled() throws Exception {
		// The panel is built on the event thread with two required fields, username and email;
		// _hTable maps each of those names to its text field.
		GenaricRegistrationPanel p = edt(() -> new GenaricRegistrationPanel(null, "Register", false, List.of("username", "email")));
		java.util.Map<String, JTextField> fields = field(p, "_hTable");
		run(() -> { p.setVisible(true); fields.get("username").setText("dave"); });
		clickLater(find(p, JButton.class, b -> "ok".equals(b.getActionCommand())));
		// With only username filled, OK reports the empty email field and the panel stays showing.
		assertEquals("email cannot be empty", message());
		assertTrue(edt(p::isShowing));
		run(() -> fields.get("email").setText("dave@example.com"));
		clickLater(find(p, JButton.class, b -> "ok".equals(b.getActionCommand())));
		// Once email has text, the same OK closes the panel.
		await("closed", () -> !p.isShowing());
	}
}
