/*
 * Wraps a native system tray icon: it holds an image handle and tooltip, pushes them to the native
 * layer through nativeEnable, and builds a popup menu from parallel label and type arrays. Most
 * public native wrappers return early when JNILink.JNI_LOADED is false, and they print any link
 * error or exception rather than throw it, so without the library the icon does nothing. Mouse and
 * menu events go through the fire methods, which pass them to each registered
 * DesktopIndicatorListener.
 */
package com.meltatra.im.client.jni;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

public class DesktopIndicator {

	/**
	 * -1 matches the value loadImage returns when no image could be loaded.
	 */
	private int image = -1;
	private String tooltip = "";
	private Vector listeners = new Vector();
	private int handler = 0;
	
	/**
	 * Values for the menuTypes array passed to setPopupMenu, one per entry.
	 */
	public static final int POPUP_MENUITEM = 1;
	public static final int POPUP_SEPARATOR = 2;
	
	
	
	// JNI METHODS
	private static synchronized native int  nativeLoadImage(byte[] filename) throws UnsatisfiedLinkError;
	private static synchronized native void nativeFreeImage(int image) throws UnsatisfiedLinkError;
	private synchronized native void nativeEnable(int image, String tooltip) throws UnsatisfiedLinkError;
	private synchronized native boolean nativeSetupPopup(String[] menuLabels, int[] menuTypes, int size) throws UnsatisfiedLinkError;
	private synchronized native void nativeDisable() throws UnsatisfiedLinkError;
	private static synchronized native int getMouseX() throws UnsatisfiedLinkError;
	private static synchronized native int getMouseY() throws UnsatisfiedLinkError;	
	

		
	/**
	 * Reads X and Y through two separate native calls. Unlike the other wrappers it neither checks
	 * JNI_LOADED nor catches UnsatisfiedLinkError, so that error reaches the caller.
	 */
	public static Point getMousePos() {
		return new Point(getMouseX(), getMouseY());
	}
	
	/**
	 * Constructor.  
	 * @param image Image handler.
	 * @param tooltip Text to display over the image.
	 */  
	public DesktopIndicator(int image, String tooltip) {
		this.image = image;
		this.tooltip = tooltip;
		// The image and tooltip are stored before this check, so they are kept even when the
		// native library is absent.
		if(!JNILink.JNI_LOADED) return;
		try {
			nativeEnable(image, tooltip);
		}  catch (UnsatisfiedLinkError x) {
			System.out.println(x);
		}catch (Exception e) {
			System.out.println(e);
		}
	}


	/**
	 * Loads given image.
	 * @param filename Filename.
	 * @return Image handler or -1 if cannot load image.
	 */            
	public static int loadImage(String filename) {
		if(!JNILink.JNI_LOADED) return -1;
		try {
			// The name is passed as bytes in the platform default charset.
			return nativeLoadImage(filename.getBytes());
		} catch (UnsatisfiedLinkError x) {
			System.out.println(x);
			return -1;
		}catch (Exception e) {
			System.out.println(e);
			return -1;
		}
	}
	
    
    /**
     * Free image.  
     * @param image Image handler.
     */              
	public static void freeImage(int image) {
		if(!JNILink.JNI_LOADED) return;
		try {
			nativeFreeImage(image);
		}catch (UnsatisfiedLinkError x) {
			System.out.println(x);
		}catch (Exception e) {
			System.out.println(e);
		}
	}
	
	/**
     * Shows system tray.    
     */              
	public void show() {
		if(!JNILink.JNI_LOADED) return;
		try {
			nativeEnable(image, tooltip);
		}catch (UnsatisfiedLinkError x) {
			System.out.println(x);
		}catch (Exception e) {
			System.out.println(e);
		}
	}
	
	/**
     * Update image and tooltip in system tray.
     * @param image Image handler.
	 * @param tooltip Text to display over the image.  
     */     	
	public void update(int image, String tooltip) {
		if(!JNILink.JNI_LOADED) return;
		// Unlike the constructor, this stores the new values only when the library is loaded.
		this.image = image;
		this.tooltip = tooltip;
		try {	
			nativeEnable(image, tooltip);
		}catch (UnsatisfiedLinkError x) {
			System.out.println(x);
		}catch (Exception e) {
			System.out.println(e);
		}
	}
	
	
	/**
     * Hide system tray.    
     */     	
	public void hide() {
		if(!JNILink.JNI_LOADED) return;
		try {
			nativeDisable();
		}catch (UnsatisfiedLinkError x) {
			System.out.println(x);
		}catch (Exception e) {
			System.out.println(e);
		}
	}
		
	/**
     * Set given popup menu.
     * @param menuLabels Labels of the menu entries.
     * @param menuTypes Entry types, POPUP_MENUITEM or POPUP_SEPARATOR.
     * @param size Number of entries.
     */      
	public void setPopupMenu(String[] menuLabels, int[] menuTypes, int size) {
		if(!JNILink.JNI_LOADED) return;
		try {
			// A false result from the native setup is only reported, not raised.
			if(!nativeSetupPopup(menuLabels,menuTypes,size)) {
				System.out.println("There was an error creating the system tray popup menu");
			}
		}catch (UnsatisfiedLinkError x) {
			System.out.println(x);
		}catch (Exception e) {
			System.out.println(e);
		}
	}
	
	public void fireMousePressed(int button) {
		
		// Button 0 becomes the command "Left"; any other value, such as 1, becomes "Right".
		ActionEvent evt = new ActionEvent(this,0,(button == 0 ? "Left" : "Right"));
		
		// Listeners are notified from a copy, so a listener that adds or removes listeners during
		// its callback does not change who receives this event.
		Vector listenersClone = (Vector)listeners.clone();		
		Enumeration e = listenersClone.elements();
		while(e.hasMoreElements()) {
			DesktopIndicatorListener listener = (DesktopIndicatorListener)e.nextElement();
			listener.onDesktopIndicatorMousePressed(evt);
		}
	}
	
	
	public void fireMouseDblClicked(int button) {
		
		ActionEvent evt = new ActionEvent(this,0,(button == 0 ? "Left" : "Right"));
		
		Vector listenersClone = (Vector)listeners.clone();		
		Enumeration e = listenersClone.elements();
		while(e.hasMoreElements()) {
			DesktopIndicatorListener listener = (DesktopIndicatorListener)e.nextElement();
			listener.onDesktopIndicatorMouseDblClicked(evt);
		}
	}
	
	public void firePopupClicked(int menuID) {
		Vector listenersClone = (Vector)listeners.clone();		
		Enumeration e = listenersClone.elements();
		while(e.hasMoreElements()) {
			DesktopIndicatorListener listener = (DesktopIndicatorListener)e.nextElement();
			listener.onDesktopIndicatorPopupClicked(menuID);
		}
	}
		
	/**
	 * Duplicates are allowed and each copy is notified; removeDesktopIndicatorListener drops only
	 * the first matching entry.
	 */
	public void addDesktopIndicatorListener(DesktopIndicatorListener listener) {
		listeners.addElement(listener);
	}
	
	public void removeDesktopIndicatorListener(DesktopIndicatorListener listener) {
		listeners.removeElement(listener);
	}
	
	
	protected void finalize() {
		
	}
}
