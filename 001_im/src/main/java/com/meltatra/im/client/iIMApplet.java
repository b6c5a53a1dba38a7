/*
 * Starts the messaging client once per loaded class and refreshes it on later inits. The first
 * init marks the shared Manager as running in an applet, stores this instance there and calls
 * iIM.init(false). stop calls iIM.exit(true), and destroy lowers the instance counter.
 */
package com.meltatra.im.client;

import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.Manager;

public class iIMApplet extends java.applet.Applet  {

	/**
	 * Shared by every instance of this class, so a second applet that reuses the class refreshes
	 * the client instead of starting it again.
	 */
	static private int refCount = 0;
	
	public void init() {
        
		super.init();
		if(refCount == 0) {
		    System.out.println("*** Applet.init(), first time.");
		    setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER,5,5));
		    setSize(410, 179);
		    Manager._is_applet = true;
		    Manager._applet = this;
		    iIM.init(false);
		} else {
			System.out.println("*** Applet.init(), not the first time.");
			ApplicationManager.refresh();
		}		
		refCount++;
	}
	
	public static void main(String[] argv) {
		
	}
	
	public void start() {
		System.out.println("****** STARTING APPLET NOW ******");
		
	}
	
	public void stop() {
		System.out.println("****** STOPPING APPLET NOW ******");
		iIM.exit(true);
		super.stop();
	}
	
	public void destroy() {
		System.out.println("****** DESTROYING APPLET NOW ******");
		super.destroy();
		if(refCount > 0) {
			refCount--;
		}
	}
		
	public void update() {
		System.out.println("*** APPLET UPDATE ***");
	}
	
	public String getParameter(String s) { 
		Manager.Out("GET PARAM " + s + " = " + super.getParameter(s));
		return super.getParameter(s);
	}
}
