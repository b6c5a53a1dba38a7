/*
 * Paints a tiled image behind a scroll pane's view, and makes the view see-through while an image
 * is set.
 */
package com.meltatra.im.client.util;

import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JViewport;

/**
 * A viewport that tiles a background texture behind its view; a null icon paints none.
 */
public class ImagePaintingViewport extends JViewport {
    private ImageIcon _icon = null;

    public void setIcon(ImageIcon icon) {
        _icon = icon;
        // A transparent view lets the texture show through. Only the current view is changed, not
        // a view set later.
        if (getView() instanceof JComponent) {
            ((JComponent) getView()).setOpaque(icon == null);
        }
        repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // A zero-size icon would never advance the loops below, so it is skipped.
        if (_icon == null || _icon.getIconWidth() <= 0 || _icon.getIconHeight() <= 0) {
            return;
        }
        // Tiles start at the top-left corner and step by the icon size until the whole viewport is
        // covered.
        for (int x = 0; x < getWidth(); x += _icon.getIconWidth()) {
            for (int y = 0; y < getHeight(); y += _icon.getIconHeight()) {
                _icon.paintIcon(this, g, x, y);
            }
        }
    }
}
