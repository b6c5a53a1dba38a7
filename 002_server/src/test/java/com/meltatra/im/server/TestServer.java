package com.meltatra.im.server;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/** Test helper: the server started as README starts it, from a copy of the shipped config with free loopback ports. */
public class TestServer implements Closeable {
	public final Path dir;
	public final int clientPort, serverPort, muxPort;
	private final String[] extra;
	private Process process;

	public TestServer(Path dir, String... extraSettings) throws IOException {
		this.dir = dir;
		this.extra = extraSettings;
		// held open together, so the three differ (a port closed may be handed out again at once)
		try (ServerSocket c = new ServerSocket(0); ServerSocket s = new ServerSocket(0); ServerSocket m = new ServerSocket(0)) {
			clientPort = c.getLocalPort(); serverPort = s.getLocalPort(); muxPort = m.getLocalPort();
		}
		Path config = Paths.get(System.getProperty("basedir", "."), "config");
		Files.createDirectories(dir.resolve("config"));
		for (String f : new String[] { "passwd", "group" })
			if (!Files.exists(dir.resolve("config/" + f))) Files.copy(config.resolve(f), dir.resolve("config/" + f));
		StringBuilder conf = new StringBuilder(Files.readString(config.resolve("iim.conf")));
		conf.append("\niim_server.port=127.0.0.1:").append(serverPort)
			.append("\niim_server.clientport=127.0.0.1:").append(clientPort)
			.append("\niim_server.muxport=127.0.0.1:").append(muxPort).append('\n');
		for (String s : extra) conf.append(s).append('\n');
		Files.writeString(dir.resolve("config/iim.conf"), conf);
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	/** Waits up to 10 s for a condition the server brings about without answering (e.g. a file it writes). */
	public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20))
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
	}

	public Path conf() { return dir.resolve("config/iim.conf"); }

	/** JVM options (e.g. "-Dname=value") for the server process that start() runs. */
	public final List<String> jvmOptions = new ArrayList<>();

	public static Process java(Path log, String mainClass, String... args) throws IOException {
		return java(log, List.of(), mainClass, args);
	}

	public static Process java(Path log, List<String> jvmOptions, String mainClass, String... args) throws IOException {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
		cmd.addAll(jvmOptions);
		cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(List.of(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
	}

	public TestServer start() throws Exception {
		process = java(dir.resolve("nms.out"), jvmOptions, "com.meltatra.im.server.NMS", "-c", conf().toString());
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("127.0.0.1", clientPort)) { return this; } catch (IOException e) { }
			if (!process.isAlive()) break;
			Thread.sleep(100);
		}
		throw new IllegalStateException("server did not start: " + Files.readString(dir.resolve("nms.out")));
	}

	public void stop() throws Exception {
		if (process != null) { process.destroy(); process.waitFor(); process = null; }
	}

	public void close() { try { stop(); } catch (Exception e) { } }

	/** A raw XMPP client on a socket: send text, wait for a pattern in what came back. */
	public Client client() throws IOException { return new Client(clientPort); }

	public static class Client implements Closeable {
		final Socket socket;
		final Writer out;
		final StringBuilder in = new StringBuilder();
		int mark;

		public Client(int port) throws IOException {
			socket = new Socket("127.0.0.1", port);
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			Thread t = new Thread(() -> {
				try (Reader r = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
					char[] b = new char[4096];
					for (int n; (n = r.read(b)) > 0; )
						synchronized (in) { in.append(b, 0, n); in.notifyAll(); }
				} catch (IOException e) { }
				synchronized (in) { in.append("\u0000EOF"); in.notifyAll(); }
			});
			t.setDaemon(true);
			t.start();
		}

		public Client send(String xml) throws IOException { out.write(xml); out.flush(); return this; }

		/** Waits for the regex in what arrived since the last match; returns the match. */
		public Matcher expect(String regex) throws InterruptedException {
			Pattern p = Pattern.compile(regex, Pattern.DOTALL);
			long end = System.currentTimeMillis() + 10000;
			synchronized (in) {
				while (true) {
					Matcher m = p.matcher(in);
					if (m.find(mark)) { mark = m.end(); return m; }
					long left = end - System.currentTimeMillis();
					if (left <= 0) throw new AssertionError("no " + regex + " in: " + in.substring(mark));
					in.wait(left);
				}
			}
		}

		/** Everything that arrived since the last match, after waiting a while. */
		public String rest(long millis) throws InterruptedException {
			Thread.sleep(millis);
			synchronized (in) { String s = in.substring(mark); mark = in.length(); return s; }
		}

		public Client open(String domain) throws Exception {
			send("<?xml version='1.0'?><stream:stream to='" + domain + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
			expect("<stream:stream[^>]*>");
			return this;
		}

		/** Opens a stream to localhost and logs in with jabber:iq:auth plain (no presence yet). */
		public Client login(String user, String password) throws Exception {
			open("localhost");
			send("<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>" + user + "</username><password>" + password
					+ "</password><resource>test</resource></query></iq>");
			expect("<iq[^>]*id=['\"]auth['\"][^>]*type=['\"]result|<iq[^>]*type=['\"]result['\"][^>]*id=['\"]auth");
			return this;
		}

		public void close() throws IOException { socket.close(); }
	}
}
