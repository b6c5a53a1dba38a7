package com.meltatra.im.client;

import java.awt.Toolkit;

/**
 * The client's sounds (3: message sent). No sound files ship, so each is the system beep.
 */
public class Sound {
    public static void play(int id) {
        Toolkit.getDefaultToolkit().beep();
    }
}
