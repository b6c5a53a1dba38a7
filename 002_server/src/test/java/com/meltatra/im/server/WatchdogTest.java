/*
 * Runs the Watchdog class and the imadmin script as separate processes, started from bin/ with the
 * test's classpath and JVM. The first test checks three things: the watchdog starts the server and
 * the multiplexor; a killed server comes back with a new pid; a server stopped through imadmin
 * stays down for two more watchdog cycles. The second test starts and stops the calendar agent
 * through imadmin and expects the watchdog to exit 1 when its config file is missing. The helpers
 * poll the pid file, retry logins, and count cycles in the watchdog log.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The watchdog run as README runs it, from bin/ where imadmin is, on a copy of the shipped config. */
class WatchdogTest {
	@TempDir Path dir;

	@Test
	void startsTheServerAndMultiplexorBringsAKilledServerBackAndLeavesAStoppedOneDown() throws Exception {
		// A separate listen port for the multiplexor, so the logins below reach the server through
		// it.
		int muxPort = TestServer.freePort();
		// Only the config is written here; start() is never called, because the watchdog launches
		// the server. The short period lets the test see several cycles within its waits.
		TestServer server = new TestServer(dir, "iim_wd.period=1", "iim_mux.listenport=127.0.0.1:" + muxPort);
		Path bin = Paths.get(System.getProperty("basedir", "."), "bin"), pid = dir.resolve("var/log/xmppd.pid");
		Process wd = run(bin, dir.resolve("wd.out"), Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "com.meltatra.im.server.Watchdog", "-c", server.conf().toString());
		try {
			// An old value of 0 accepts the first pid written.
			long first = newPid(pid, 0);
			login(muxPort);
			// A forced kill gives the server no chance to remove its pid file. newPid then waits
			// for the watchdog to write a different pid.
			ProcessHandle.of(first).get().destroyForcibly();
			newPid(pid, first);
			login(muxPort);
			// a server stopped on purpose (no pid file) is not restarted
			assertEquals(0, run(bin, dir.resolve("stop.out"), "sh", "imadmin", "-c", server.conf().toString(), "stop", "server").waitFor());
			Path log = dir.resolve("var/log/iim_wd.log");
			// Waits up to 200 × 100 ms for at least two more "Watchdog using" lines. The pid file
			// must still be absent afterwards, so the watchdog did not restart the stopped server.
			int cycles = cycles(log);
			for (int i = 0; i < 200 && cycles(log) < cycles + 2; i++) Thread.sleep(100);
			assertTrue(cycles(log) >= cycles + 2, Files.readString(log));
			assertFalse(Files.exists(pid));
		} finally {
			// The watchdog is stopped first, so it cannot restart anything that the imadmin call
			// below then stops.
			wd.destroy();
			wd.waitFor();
			run(bin, dir.resolve("stop.out"), "sh", "imadmin", "-c", server.conf().toString(), "stop", "legacy").waitFor();
		}
	}

	@Test
	void imadminStartsAndStopsTheCalendarAgentAndAMissingConfigurationStopsTheWatchdog() throws Exception {
		// an unreachable broker: the agent keeps running and retrying
		Path conf = new TestServer(dir, "jms.providers=amq", "jms.provider.amq.factory=org.apache.activemq.ActiveMQConnectionFactory",
				"jms.provider.amq.broker=tcp://127.0.0.1:1", "jms.consumers=cal", "jms.consumer.cal.provider=amq").conf();
		Path bin = Paths.get(System.getProperty("basedir", "."), "bin"), pid = dir.resolve("var/log/agent-calendar.pid");
		// An exit code of 0 from imadmin start is required, and the pid file it leaves identifies
		// the agent process.
		assertEquals(0, run(bin, dir.resolve("a.out"), "sh", "imadmin", "-c", conf.toString(), "start", "agent-calendar").waitFor());
		ProcessHandle agent = ProcessHandle.of(Long.parseLong(Files.readString(pid).trim())).get();
		// The log appearing shows the agent came up, even though the broker on port 1 cannot be
		// reached.
		TestServer.waitFor(() -> Files.exists(dir.resolve("var/log/agent-calendar.log")));
		assertEquals(0, run(bin, dir.resolve("a.out"), "sh", "imadmin", "-c", conf.toString(), "stop", "agent-calendar").waitFor());
		// The agent process must have ended and its pid file must be gone.
		assertFalse(agent.isAlive() || Files.exists(pid));
		Process wd = run(bin, dir.resolve("wd.out"), Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "com.meltatra.im.server.Watchdog", "-c", dir.resolve("none.conf").toString());
		// Waits up to 20 s. Because && short-circuits, exitValue is called only if the process
		// ended, since it throws while the process is still running.
		boolean ended = wd.waitFor(20, java.util.concurrent.TimeUnit.SECONDS);
		wd.destroy();
		assertTrue(ended && wd.exitValue() == 1, Files.readString(dir.resolve("wd.out")));
	}

	private Process run(Path cwd, Path out, String... cmd) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(cwd.toFile()).redirectErrorStream(true).redirectOutput(out.toFile());
		// CLASSPATH and JAVA_HOME let the shell script run the test's classes on the test's JVM.
		pb.environment().put("CLASSPATH", System.getProperty("java.class.path"));
		pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
		return pb.start();
	}

	private static long newPid(Path pid, long old) throws Exception {
		// Up to 300 × 100 ms, about 30 s. A missing file or a partly written number is retried,
		// not treated as failure.
		for (int i = 0; i < 300; i++, Thread.sleep(100)) {
			try {
				long p = Long.parseLong(Files.readString(pid).trim());
				if (p != old) return p;
			} catch (IOException | NumberFormatException e) {
			}
		}
		throw new AssertionError("no new server pid in " + pid);
	}

	private static void login(int port) throws Exception {
		// Connection failures are retried every 100 ms, about 20 s, while the server and
		// multiplexor come up. An AssertionError from login is not caught and fails at once.
		for (int i = 0; ; i++, Thread.sleep(100)) {
			try (TestServer.Client c = new TestServer.Client(port)) {
				c.login("alice", "alice");
				return;
			} catch (IOException e) {
				if (i > 200) throw e;
			}
		}
	}

	private static int cycles(Path log) throws IOException {
		// The limit -1 keeps trailing empty strings, so pieces minus one counts the matches. For
		// example, "x Watchdog using y Watchdog using" gives 3 pieces, so 2.
		return Files.readString(log).split("Watchdog using", -1).length - 1;
	}
}
