/*
 * Callback for RoomEditorUIEvent notifications sent by a room editor bean.
 */
package com.meltatra.im.client.swing.chat.bean;

import java.util.EventListener;

public interface RoomEditorUIListener extends EventListener
{
    public void newRoomEditorEvent(RoomEditorUIEvent rsbe);

}
