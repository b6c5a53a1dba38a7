package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Monitoring on: the JMXMP port, on this host alone, in <var>/log/xmppd.jmx, the server's status and per-handler transaction counters read over JMX. */
class MonitorTest {
	@TempDir Path dir;

	@Test
	void aJmxClientReadsStatusAndCounters() throws Exception {
		// the HTML adaptor's port is taken: it is left out, the rest of monitoring runs
		try (java.net.ServerSocket taken = new java.net.ServerSocket(0);
			 TestServer server = new TestServer(dir, "iim_server.monitor.enable=true", "iim_server.monitor.htmlport=" + taken.getLocalPort()).start();
			 TestServer.Client alice = server.client().login("alice", "alice")) {
			alice.send("<iq type='get' id='r1'><query xmlns='jabber:iq:roster'/></iq>");
			alice.expect("id=\"r1\" type=\"result\"");
			alice.send("<iq type='get' id='r2'><query xmlns='jabber:iq:roster'/></iq>");
			alice.expect("id=\"r2\" type=\"result\"");
			String port = Files.readString(dir.resolve("var/log/xmppd.jmx")).trim();
			// the port listens on loopback's own address alone: 127.0.0.2 reaches only a port open on all addresses
			assertThrows(java.net.ConnectException.class, () -> new java.net.Socket("127.0.0.2", Integer.parseInt(port)).close());
			try (JMXConnector c = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:jmxmp://127.0.0.1:" + port))) {
				MBeanServerConnection mbs = c.getMBeanServerConnection();
				assertEquals(1, mbs.getAttribute(new ObjectName("mfwk:type=Status"), "OperationalState"));
				assertEquals(5, mbs.getAttribute(new ObjectName("mfwk:type=Status"), "AvailabilityState"));
				assertEquals(2L, mbs.getAttribute(new ObjectName("mfwk:type=TransactionMetrics,name=\"roster-get\""), "CompletedTransactions"));
			}
		}
	}
}
