/*
 * Shows Swing open and save dialogs that start in the folder of the last file approved in either
 * one; that folder is held in one static field shared by the whole JVM. Both public methods build
 * a chooser with makeChooser, show it, and on approval pass the picked file through remember,
 * which records its parent folder and returns the file. Cancelling returns null and leaves the
 * remembered folder as it was.
 */
package com.meltatra.im.client.util;

import java.awt.Component;
import java.io.File;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * File dialogs that open in the folder last used.
 */
public class StickyFileChooser {
    /**
     * Null until a file is first approved, so the first chooser opens in JFileChooser's default
     * directory.
     */
    private static File _lastDir = null;

    /**
     * exts is a ";"-separated list such as ".gif;.jpg"; null allows every file.
     */
    public static File chooseOpenFile(Component parent, String exts, String desc) {
        JFileChooser fc = makeChooser(exts, desc);
        if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return remember(fc.getSelectedFile());
    }

    public static File chooseSaveFile(Component parent, String defaultName, String ext, String desc) {
        JFileChooser fc = makeChooser(ext, desc);
        if (defaultName != null) {
            // Joins the name to the folder the chooser opened in, so the suggested file appears
            // there; for example, name chat.html with the last folder /tmp gives /tmp/chat.html.
            fc.setSelectedFile(new File(fc.getCurrentDirectory(), defaultName));
        }
        if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return remember(fc.getSelectedFile());
    }

    private static File remember(File f) {
        if (f != null) {
            _lastDir = f.getParentFile();
        }
        return f;
    }

    private static JFileChooser makeChooser(final String exts, final String desc) {
        JFileChooser fc = new JFileChooser(_lastDir);
        if (exts != null) {
            fc.setFileFilter(new FileFilter() {
                public boolean accept(File f) {
                    if (f.isDirectory()) {
                        return true;
                    }
                    StringTokenizer st = new StringTokenizer(exts, ";");
                    while (st.hasMoreTokens()) {
                        // Suffix match that ignores case: with exts ".gif;.jpg", Photo.JPG passes
                        // on the second token. Directories always pass so the user can still
                        // browse into them.
                        if (f.getName().toLowerCase().endsWith(st.nextToken().trim().toLowerCase())) {
                            return true;
                        }
                    }
                    return false;
                }

                public String getDescription() {
                    return desc != null ? desc : exts;
                }
            });
        }
        return fc;
    }
}
