/*
 * Checks the popup against the bounds of the invoker's screen and moves it before showing it.
 */
package com.meltatra.im.client.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A popup menu that moves itself so that it stays on the screen.
 */
public class SmartJPopupMenu extends JPopupMenu {
    public void show(Component invoker, Point p) {
        Dimension size = getPreferredSize();
        // p is in invoker coordinates; s is its screen position, used only for the bounds checks.
        Point s = new Point(p);
        SwingUtilities.convertPointToScreen(s, invoker);
        Rectangle screen = invoker.getGraphicsConfiguration().getBounds();
        int x = p.x;
        int y = p.y;
        if (s.x + size.width > screen.x + screen.width) {
            // Shifts the menu left by the overflow. Example: on a screen 1280 wide starting at x
            // 0, with s.x at 1200 and a menu 150 wide, x is reduced by 70.
            x -= s.x + size.width - (screen.x + screen.width);
        }
        if (s.y + size.height > screen.y + screen.height) {
            // When the menu would go past the bottom of the screen, it opens above the point
            // instead.
            y -= size.height;
        }
        show(invoker, x, y);
    }
}
