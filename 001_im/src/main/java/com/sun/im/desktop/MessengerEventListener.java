package com.sun.im.desktop;

/**
 * What a bean hands to a messenger container to take part in it.
 */
public interface MessengerEventListener {
}
