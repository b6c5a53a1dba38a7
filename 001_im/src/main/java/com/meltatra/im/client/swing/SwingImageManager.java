package com.meltatra.im.client.swing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.ImageIcon;

/**
 * Cache of icons loaded from the class path by absolute resource name. A missing image gives null.
 */
public class SwingImageManager {
	private static Hashtable icons = new Hashtable();
	private static final String APP_ICON = "/com/meltatra/im/client/images/appicon.png";
	private static final String TEXTURES = "/com/meltatra/im/client/images/";
	private static ImageIcon appIcon = null;

	public static ImageIcon getIcon(String path, Object ref) {
		if (path == null)
			return null;
		ImageIcon icon = (ImageIcon)icons.get(path);
		if (icon == null) {
			URL u = SwingImageManager.class.getResource(path);
			if (u == null)
				return null;
			icon = new ImageIcon(u);
			icons.put(path, icon);
		}
		return icon;
	}

	/**
	 * The first path is the branded image; the fallback is the default one.
	 */
	public static ImageIcon getIcon(String path, String fallbackPath, Object ref) {
		ImageIcon icon = getIcon(path, ref);
		return (icon != null) ? icon : getIcon(fallbackPath, ref);
	}

	/**
	 * Never null: without the image file a plain square is drawn.
	 */
	public static ImageIcon getAppIcon(Object ref) {
		ImageIcon icon = getIcon(APP_ICON, ref);
		if (icon != null)
			return icon;
		if (appIcon == null) {
			BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0, 90, 160));
			g.fillOval(1, 1, 14, 14);
			g.dispose();
			appIcon = new ImageIcon(img);
		}
		return appIcon;
	}

	public static void flushIcon(String path) {
		ImageIcon icon = (ImageIcon)icons.remove(path);
		if (icon != null && icon.getImage() != null)
			icon.getImage().flush();
	}

	/**
	 * Null or an empty name means no texture.
	 */
	public static ImageIcon getBgPatternIcon(String name) {
		if (name == null || name.trim().length() == 0)
			return null;
		return getIcon(TEXTURES + name.trim(), null);
	}
}
