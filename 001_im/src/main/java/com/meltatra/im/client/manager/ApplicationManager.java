package com.meltatra.im.client.manager;

import com.meltatra.im.client.jni.JNILink;
import com.sun.im.service.util.StringUtility;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The windows the client has open, and application-wide settings.
 */
public class ApplicationManager extends Manager {
    public static boolean NETLERT_CAN_EXIT = true;
    /** Exit without asking. */
    public static boolean AUTO_CLOSE = false;

    private static Vector _active = new Vector();
    private static FrameListActionListener _frames = new FrameListActionListener();

    /**
     * Loads the native library unless -nojni is given; without it the native calls do nothing.
     */
    public static void initJNI() {
        if (!StringUtility.getBoolean(WebStartManager.getParameter("-nojni"), false)) {
            JNILink.loadJNILibraryNoPath();
        }
    }

    public static boolean hasOpenWindows() {
        return !_active.isEmpty();
    }

    /**
     * Redraws the open windows, e.g. after the look or the settings changed.
     */
    public static void refresh() {
        for (Iterator i = new Vector(_active).iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof Component) {
                SwingUtilities.updateComponentTreeUI((Component) o);
                ((Component) o).repaint();
            }
        }
    }

    public static void showMessageBox(String msg) {
        JOptionPane.showMessageDialog(null, msg);
    }

    /** Registers an open window. */
    public static void addActiveObject(Object o) {
        if (!_active.contains(o)) {
            _active.addElement(o);
        }
    }

    public static void removeActiveObject(Object o) {
        _active.removeElement(o);
        if (o instanceof Frame) {
            _frames.remove((Frame) o);
        }
    }

    /**
     * Fills a "Window" menu with an item for each open frame; choosing one brings it to front.
     */
    public static void fillWindowMenu(JMenu menu) {
        menu.removeAll();
        for (Iterator i = _active.iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof Frame) {
                menu.add(_frames.getMenuItem((Frame) o));
            }
        }
    }

    /**
     * true when the file is over the -maxfilesize limit (KB); no limit when it isn't given.
     */
    public static boolean isFileTooLarge(File f) {
        try {
            long max = Long.parseLong(WebStartManager.getParameter("-maxfilesize").trim());
            return f.length() > max * 1024;
        } catch (Exception e) {
            return false;
        }
    }
}
