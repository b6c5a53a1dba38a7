/*
 * Receives the RoomViewUIEvents a RoomView fires.
 */
package com.meltatra.im.client.swing.chat.bean;

import java.util.EventListener;

public interface RoomViewUIListener extends EventListener {
	public void newRoomViewEvent(RoomViewUIEvent ev);
}
