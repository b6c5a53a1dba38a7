/*
 * Checks that private XML storage in jabber:iq:private keeps any namespaced element, and the
 * sunmsgr property set, across a server restart, and that the same namespace answers the computed
 * sunmsgrpolicy element. Data is stored in one server run, the server is stopped and started on
 * the same directory, and then it is read back.
 */
package com.meltatra.im.server;

import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrivateStorageTest {
	@TempDir Path dir;

	static String iq(String type, String id, String child) {
		return "<iq type='" + type + "' id='" + id + "'><query xmlns='jabber:iq:private'>" + child + "</query></iq>";
	}

	@Test
	void privateXmlAndSunmsgrPropertiesKeptAcrossARestartAndThePolicyAnswered() throws Exception {
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/passwd"), "pia:pia:Pia:\n");
		// A property may hold several values; x.list has two, and they must come back in the same
		// order.
		String props = "<sunmsgr xmlns=\"sun:xmpp:properties\"><property name=\"forward.email\"><value>false</value></property>"
				+ "<property name=\"x.list\"><value>a</value><value>b</value></property></sunmsgr>";
		try (TestServer server = new TestServer(dir).start()) {
			try (TestServer.Client pia = server.client().login("pia", "pia")) {
				// The escaped ampersand must be stored and returned still escaped, not decoded.
				pia.send(iq("set", "s1", "<notes xmlns='my:notes'><note>a &amp; b</note></notes>")).expect("<iq id=\"s1\" type=\"result\"");
				pia.send(iq("set", "s2", props)).expect("<iq id=\"s2\" type=\"result\"");
			}
			server.stop();
			server.start();
			try (TestServer.Client pia = server.client().login("pia", "pia")) {
				pia.send(iq("get", "g1", "<notes xmlns='my:notes'/>"))
						.expect("<iq id=\"g1\" type=\"result\"><query xmlns=\"jabber:iq:private\"><notes xmlns=\"my:notes\"><note>a &amp; b</note></notes></query>");
				pia.send(iq("get", "g2", "<sunmsgr xmlns='sun:xmpp:properties'/>"))
						.expect("<iq id=\"g2\" type=\"result\"><query xmlns=\"jabber:iq:private\">" + props + "</query>");
				// Asking for a namespace that was never stored returns the empty element as it was
				// asked for, not an error.
				pia.send(iq("get", "g3", "<other xmlns='x:y'/>")).expect("<iq id=\"g3\" type=\"result\"><query xmlns=\"jabber:iq:private\"><other xmlns=\"x:y\"/></query>");
				pia.send(iq("get", "g4", "<sunmsgrpolicy xmlns='sun:xmpp:properties'/>"))
						.expect("<iq id=\"g4\" type=\"result\"><query xmlns=\"jabber:iq:private\"><sunmsgrpolicy xmlns=\"sun:xmpp:properties\">.*?"
								+ "<property name=\"sunIMAllowChat\"><value>allow</value></property>");
				// A query with no child element is rejected as not-acceptable with type modify.
				pia.send(iq("get", "g5", "")).expect("<iq id=\"g5\" type=\"error\"><error type=\"modify\"><not-acceptable");
			}
		}
	}
}
