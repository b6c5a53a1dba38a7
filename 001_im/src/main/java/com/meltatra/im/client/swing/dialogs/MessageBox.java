/*
 * Each created button reports its index to the listener. A null label leaves a null slot, so
 * indices stay tied to argument positions: with btn0 null, the second button still reports 1. The
 * box is sized by pack and placed at p when given, or else relative to the parent.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.util.AutoOrientationJDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A prompt with up to three buttons; a null label leaves that button out. The box shows itself
 * and closes once the listener accepts the choice.
 */
public class MessageBox extends AutoOrientationJDialog implements ActionListener {
    private JButton[] buttons = new JButton[3];
    private MessageBoxListener listener;

    public MessageBox(JFrame parent, Point p, String title, String msg, String btn0, String btn1,
            String btn2, boolean modal, MessageBoxListener l) {
        super(parent, modal);
        listener = l;
        setTitle(title);
        // Closing the window disposes the box without calling the listener.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // The html tags make the label render msg as HTML, so markup inside it is interpreted.
        JLabel lbl = new JLabel("<html>" + msg + "</html>");
        lbl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        getContentPane().add(lbl, BorderLayout.CENTER);
        JPanel pnl = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        String[] labels = { btn0, btn1, btn2 };
        for (int i = 0; i < 3; i++) {
            if (labels[i] == null)
                continue;
            buttons[i] = new JButton(labels[i]);
            buttons[i].addActionListener(this);
            pnl.add(buttons[i]);
        }
        getContentPane().add(pnl, BorderLayout.SOUTH);
        pack();
        if (p != null)
            setLocation(p);
        else
            setLocationRelativeTo(parent);
        setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        for (int i = 0; i < 3; i++) {
            if (e.getSource() == buttons[i]) {
                // With no listener any button closes the box; otherwise it closes only when
                // actionPerformed returns true, which lets the listener keep it open.
                if (listener == null || listener.actionPerformed(i)) {
                    setVisible(false);
                    dispose();
                }
                return;
            }
        }
    }
}
