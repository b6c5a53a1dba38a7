/*
 * Test support that starts the real client and server and operates the client's Swing windows from
 * a test thread. Every read or change of a component goes through edt, which runs the call on the
 * event thread, waits, and rethrows its exception on the caller's thread. await repeats such a
 * call until it yields a value, so tests can wait for windows and option panes that appear
 * asynchronously. find walks the component tree depth-first, and button, menu and message build on
 * it.
 */
package com.meltatra.im.client;

import com.meltatra.im.server.TestServer;
import java.awt.*;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import javax.swing.*;

/** Test helper: drives the client's real windows on the event thread. */
class Ui {
	/** Starts the client as main does, with its settings under a fresh home. */
	static void start(Path home, String... args) throws Exception {
		Files.createDirectories(home);
		System.setProperty("user.home", home.toString());
		iIM.main(args);
	}

	/** The server as README starts it, from 002_server's config. */
	static TestServer server(Path dir, String... conf) throws Exception {
		// The property becomes the current basedir, or "." when unset, plus "../002_server". For
		// example "/w/001_im" becomes "/w/001_im/../002_server". A second call appends again,
		// because it starts from the value the first call set.
		System.setProperty("basedir", Paths.get(System.getProperty("basedir", "."), "../002_server").toString());
		return new TestServer(dir, conf).start();
	}

	/**
	 * Any Exception from c, checked or unchecked, is rethrown here rather than on the event
	 * thread. SwingUtilities.invokeAndWait throws an Error when it is called from the event thread
	 * itself, so this must not be nested inside another edt call.
	 */
	static <T> T edt(Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<>();
		AtomicReference<Exception> ex = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> { try { r.set(c.call()); } catch (Exception e) { ex.set(e); } });
		if (ex.get() != null) throw ex.get();
		return r.get();
	}

	static void run(Runnable r) throws Exception { edt(() -> { r.run(); return null; }); }

	/** Clicks later, for buttons that open a modal dialog. */
	static void clickLater(AbstractButton b) { SwingUtilities.invokeLater(b::doClick); }

	/** Waits until the value is there (not null, not false). */
	static <T> T await(String what, Callable<T> c) throws Exception {
		// Polls every 50 ms for up to 15 seconds, running each check on the event thread.
		// Boolean.FALSE counts as not ready, so a check can return either an object or a Boolean.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			T t = edt(c);
			if (t != null && !Boolean.FALSE.equals(t)) return t;
		}
		// On timeout the error names every showing window and the text of any option pane in it,
		// to show what the client displayed instead.
		StringBuilder b = new StringBuilder("no " + what + "; showing:");
		for (Window w : Window.getWindows())
			if (w.isShowing()) { JOptionPane o = find(w, JOptionPane.class, x -> true); b.append(' ').append(w.getClass().getSimpleName()).append(o == null ? "" : "(" + o.getMessage() + ")"); }
		throw new AssertionError(b);
	}

	static <T extends Window> T window(Class<T> type) throws Exception {
		return await(type.getSimpleName(), () -> shown(type));
	}

	/**
	 * Does not wait and returns null when nothing matches. When several match, the first in
	 * Window.getWindows order wins.
	 */
	static <T extends Window> T shown(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing()) return type.cast(w);
		return null;
	}

	/** The text of the option pane shown now; closes it with its first button. */
	static String message() throws Exception {
		JOptionPane p = await("message", () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing()) { JOptionPane o = find(w, JOptionPane.class, x -> true); if (o != null) return o; }
			return null;
		});
		// The message is read on the event thread before the pane closes. clickLater returns at
		// once, so this method can return while the pane is still showing.
		String s = edt(() -> String.valueOf(p.getMessage()));
		clickLater(find(p, JButton.class, b -> true));
		return s;
	}

	static <T extends Component> T find(Component c, Class<T> type, Predicate<T> p) {
		if (type.isInstance(c) && p.test(type.cast(c))) return type.cast(c);
		// A JMenu keeps its items in its popup menu, not among its own children, so its menu
		// components are searched instead.
		Component[] kids = c instanceof JMenu ? ((JMenu)c).getMenuComponents() : c instanceof Container ? ((Container)c).getComponents() : new Component[0];
		for (Component k : kids) { T t = find(k, type, p); if (t != null) return t; }
		return null;
	}

	static AbstractButton button(Component c, String text) {
		AbstractButton b = find(c, AbstractButton.class, x -> text.equals(x.getText()));
		if (b == null) throw new AssertionError("no button " + text);
		return b;
	}

	static JMenuItem menu(JFrame f, String text) {
		for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++) {
			JMenuItem m = find(f.getJMenuBar().getMenu(i), JMenuItem.class, x -> text.equals(x.getText()));
			if (m != null) return m;
		}
		throw new AssertionError("no menu item " + text);
	}

	/**
	 * The cast is unchecked, so a wrong T shows up only as a ClassCastException where the caller
	 * uses the value.
	 */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		// Superclasses are searched as well, so private fields declared in a parent class can be
		// read. A field in the subclass hides one of the same name in a parent.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try { Field f = c.getDeclaredField(name); f.setAccessible(true); return (T)f.get(o); } catch (NoSuchFieldException e) { }
		}
		throw new NoSuchFieldException(name);
	}
}
