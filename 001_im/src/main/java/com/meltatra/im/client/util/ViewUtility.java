package com.meltatra.im.client.util;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Miscellaneous visual utilities.
  */
public final class ViewUtility
{
    /** Update UI for component tree starting from this frame.
      */
    public static final void updateUI(JFrame f)
    {
        if (f == null)
            return;
        // Only the content pane's subtree is refreshed; the menu bar and anything added straight
        // to the layered pane keep their old UI.
        SwingUtilities.updateComponentTreeUI(f.getContentPane());
    }

    private static final void setLAF(LookAndFeel laf)
    {
        try
        {
            UIManager.setLookAndFeel(laf);
        }
        catch (Exception e)
        {
            System.out.println("setLAF:" + e);
        }
    }

    /** Set the look-and-feel implementation used for all views.
      */
    public static final void setLAF(String className) throws Exception
    {
        // Reflection failures and look-and-feel errors propagate to the caller, unlike the other
        // setters here.
        LookAndFeel laf =
                (LookAndFeel)Class.forName(className).newInstance();
        UIManager.setLookAndFeel(laf);
    }
    
    /** Set the look-and-feel implementation to the cross-platform one.
      */
    public static final void setJavaLAF()
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        }
        catch (Exception e)
        {
          System.out.println("setDefaultLAF:" + e);
        }
    }    
    
    /** Set the look-and-feel implementation to default one.
      */
    public static final void setDefaultLAF()
    {
        try
        {
            //  Reset the system defaults.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e)
        {
          System.out.println("setDefaultLAF:" + e);
        }
    }

    /** Sets a background image for frame.
     */
    public static final void setBackground(JFrame frame, ImageIcon img)
    {
        if (img == null)
            return;

    ((JPanel) frame.getContentPane()).setOpaque(false);
        ImageLabel backlabel = new ImageLabel(img);
        // The lowest possible layer puts the image below every other layer, and the non-opaque
        // content pane lets it show through.
        frame.getLayeredPane().add(backlabel, new Integer(Integer.MIN_VALUE));
        // The fixed 1500 by 1500 bounds do not follow frame resizing, so the image covers at most
        // that area.
        backlabel.setBounds(0, 0, 1500,
        	1500);
    }

    /** Returns a background image for the panel.
     */
    public static final ImageLabel getPanelBackground(JPanel panel, ImageIcon img)
    {
        if (img == null)
            return null;

        // The caller must add the returned label behind the panel's children; the panel is made
        // non-opaque so that label shows.
        panel.setOpaque(false);
        ImageLabel backlabel = new ImageLabel(img);
        backlabel.setBounds(0, 0, 1500,
        	1500);
        return backlabel;
    }

    /** Returns a starting point for a small rectangle to appear in the
      * center of a big rectangle.
      */
    public static final Point getRectangleCenter(Dimension dOut, Dimension dIn)
    {
        // For outer 800x600 and inner 200x100 this gives (300, 250); an inner size larger than the
        // outer gives negative coordinates.
        return new Point(
                (dOut.width - dIn.width) / 2,
                (dOut.height - dIn.height) / 2);
    }
}
