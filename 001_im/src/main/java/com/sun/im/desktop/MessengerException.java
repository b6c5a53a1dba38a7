package com.sun.im.desktop;

/**
 * A failure of the messenger towards a bean.
 */
public class MessengerException extends Exception {
    public MessengerException(String msg) {
        super(msg);
    }
}
