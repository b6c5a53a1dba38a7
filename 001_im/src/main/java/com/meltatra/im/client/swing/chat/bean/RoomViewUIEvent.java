package com.meltatra.im.client.swing.chat.bean;

import java.util.EventObject;

/**
 * Event of a RoomView for its container. Types: 0 clear alert, 1 set alert and flash, 2 close the
 * tab, 3 retitle the room, 5 side chat with the users, 6 alert the users, 7 attachment received.
 */
public class RoomViewUIEvent extends EventObject {
	private int _type;
	private String _roomId;
	private String[] _userList;
	private Object _msgObject;

	public RoomViewUIEvent(Object source, int type, String roomId, String[] userList, Object msgObject) {
		super(source);
		_type = type;
		_roomId = roomId;
		_userList = userList;
		_msgObject = msgObject;
	}

	public int getType() {
		return _type;
	}

	public String getRoomId() {
		return _roomId;
	}

	public String[] getUserList() {
		return _userList;
	}

	public Object getMsgObject() {
		return _msgObject;
	}
}
