/*
 * Starts an embedded, non-persistent ActiveMQ broker on a free port, a server with a calendar
 * component and a JMS consumer set up through settings, and JMSManager as a separate Java process
 * that reads the server's configuration. A text published to the calendar topic reaches the
 * listener built by Forward, which sends it as a notification that bob receives from
 * agent-calendar.localhost. The finally block stops the JMS process and the broker even when the
 * server or an expectation fails.
 */
package com.meltatra.im.server;

import com.sun.im.service.NotificationService;
import java.nio.file.*;
import javax.jms.*;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The JMS bridge run as README runs it, between an embedded ActiveMQ broker and the server. */
class JMSManagerTest {
	@TempDir Path dir;

	/** The consumer of the test: a text message "to|text" becomes a notification to "to". */
	public static class Forward implements JMSMessageListenerFactory {
		/**
		 * The text is split at its first '|'. With param "Calendar", "bob@localhost|meeting at 10"
		 * goes to bob@localhost as "Calendar: meeting at 10". A text with no '|' throws inside the
		 * try and is only printed, as are send failures.
		 */
		public MessageListener createMessageListener(String destination, String param) {
			return m -> {
				try {
					String t = ((TextMessage) m).getText();
					NotificationService ns = JMSManager.getInstance().getNotificationService();
					com.sun.im.service.Message n = ns.createMessage();
					n.addRecipient(t.substring(0, t.indexOf('|')));
					n.setContent(param + ": " + t.substring(t.indexOf('|') + 1));
					ns.sendMessage(n);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}
	}

	/**
	 * Each string is one key=value setting. Consumer cal names its topic, provider, type and
	 * factory, and its param becomes the prefix that Forward writes.
	 */
	private static String[] settings(String broker) {
		return new String[] { "iim_server.components=cal", "iim_server.components.cal.jid=agent-calendar.localhost",
				"iim_server.components.cal.password=secret", "agent-calendar.password=secret", "jms.providers=amq",
				"jms.provider.amq.factory=org.apache.activemq.ActiveMQConnectionFactory", "jms.provider.amq.broker=" + broker,
				"jms.consumers=cal", "jms.consumer.cal.destination=calendar", "jms.consumer.cal.provider=amq",
				"jms.consumer.cal.type=topic", "jms.consumer.cal.param=Calendar", "jms.consumer.cal.factory=" + Forward.class.getName() };
	}

	@Test
	void aBrokerMessageReachesTheUserAsANotificationFromTheCalendarAgent() throws Exception {
		String url = "tcp://127.0.0.1:" + TestServer.freePort();
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(url);
		broker.start();
		Process jms = null;
		try (TestServer server = new TestServer(dir, settings(url)).start();
			 TestServer.Client bob = server.client().login("bob", "bob")) {
			bob.send("<presence/>");
			jms = TestServer.java(dir.resolve("jms.out"), "com.meltatra.im.server.JMSManager", "-c", server.conf().toString());
			Path log = dir.resolve("var/log/agent-calendar.log");
			// Polls up to 200 times at 100 ms, about 20 seconds, for the agent log to show the
			// subscription. A topic keeps nothing for subscribers that are not yet there, so
			// publishing earlier could be lost.
			for (int i = 0; i < 200 && !(Files.exists(log) && Files.readString(log).contains("subscribed to calendar")); i++) Thread.sleep(100);
			TopicConnection c = new ActiveMQConnectionFactory(url).createTopicConnection();
			TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			// The publisher talks to the broker directly, so only the JMS process carries the
			// message on to bob.
			s.createPublisher(s.createTopic("calendar")).publish(s.createTextMessage("bob@localhost|meeting at 10"));
			c.close();
			bob.expect("<message[^>]*from=['\"]agent-calendar\\.localhost['\"][^>]*>\\s*<body>Calendar: meeting at 10</body>");
		} finally {
			if (jms != null) { jms.destroy(); jms.waitFor(); }
			broker.stop();
		}
	}
}
