/*
 * Keeps frames and their menu items in a single two-way map, so getMenuItem either creates an item
 * or refreshes its text from the frame's current title.
 */
package com.meltatra.im.client.manager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JMenuItem;

/**
 * Keeps a menu item for each frame and brings the
 * frame to front when its menu item is chosen.
 **/
 class FrameListActionListener implements ActionListener {
    private HashMap map = new HashMap(11);
    
    public JMenuItem getMenuItem(Frame f) {
        JMenuItem m = (JMenuItem)map.get(f);
        if (m == null)
            m = add(f);
        else
            m.setText(f.getTitle());
        return m;
    }
    
    public JMenuItem add(Frame f) {
        JMenuItem m = new JMenuItem(f.getTitle());
        map.put(f,m);
        // The reverse entry lets actionPerformed find the frame from the clicked item; remove
        // drops both entries together.
        map.put(m,f);
        m.setEnabled(true);
        m.addActionListener(this);
        return m;
    }
    
    public void remove(Frame f) {
        JMenuItem m = (JMenuItem)map.remove(f);
        if (m != null)
            map.remove(m);
    }
    
    public void actionPerformed(ActionEvent e) {
        Object s = e.getSource();
        java.awt.Frame f = (java.awt.Frame)map.get(s);
        if ( f != null )
            f.toFront();
    }
}
