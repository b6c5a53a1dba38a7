package com.meltatra.im.client.util;

import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A label that tiles its image over its whole area; used as a background.
 */
public class ImageLabel extends JLabel {
    private ImageIcon _icon;

    public ImageLabel(ImageIcon icon) {
        _icon = icon;
    }

    protected void paintComponent(Graphics g) {
        int w = _icon.getIconWidth();
        int h = _icon.getIconHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        for (int x = 0; x < getWidth(); x += w) {
            for (int y = 0; y < getHeight(); y += h) {
                _icon.paintIcon(this, g, x, y);
            }
        }
    }
}
