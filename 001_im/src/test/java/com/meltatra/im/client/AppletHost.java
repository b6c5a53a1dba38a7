/*
 * Runs iIMApplet inside a plain AWT Frame: command-line arguments become applet parameters, and
 * the stub gives the working directory as both document base and code base. It calls init and
 * start, then packs and shows the frame. Closing the window only calls stop; the frame is not
 * disposed.
 */
package com.meltatra.im.client;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Example: plays the applet host for iIMApplet with name=value parameters; closing its window stops the applet. */
public class AppletHost {
	public static void main(String[] args) throws Exception {
		Map<String, String> params = new HashMap<>();
		for (String a : args)
			params.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		iIMApplet applet = new iIMApplet();
		URL base = new File(".").toURI().toURL();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		Frame host = new Frame("iIMApplet");
		host.add(applet);
		host.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { applet.stop(); }
		});
		applet.init();
		applet.start();
		host.pack();
		host.setVisible(true);
	}
}
