/*
 * Print and view-source actions a room view offers to its container.
 */
package com.meltatra.im.client.swing.chat.bean;

public interface RoomViewBean {
	public void print();
	public void viewSource();

}
