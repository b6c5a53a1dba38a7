package com.meltatra.im.client.swing.chat.bean;

import java.util.EventObject;

/**
 * This class is used to create Event for a RoomEditor Bean
 */
public class RoomEditorUIEvent extends EventObject { 

    /**
     * Type codes passed to the constructor. They are not validated, so any int is stored.
     */
    public static final int EV_SEND_MSG = 0;
    public static final int EV_TYPING_OFF = 1; 
    public static final int EV_TYPING_ON = 2; 
    public static final int EV_FORMAT_CHANGE = 3;
    public static final int EV_FOCUS_GAINED = 4; 
    public static final int EV_FOCUS_LOST = 5; 
    public static final int EV_CARET_CHANGED = 6; 
    public static final int EV_CARET_UPDATE = 7;

    private String message_text;
    /**
     * The -1 default is always replaced by the constructor.
     */
    private int _type = -1;
    /**
     * 
     * @param 	source	The bean source of the event
     * @param 	type	The type of event being generated
     * @param 	text		if Type EV_SEND_MSG, then contains the message text
     * 						if Type EV_FORMAT_CHANGE, then contains the format value
     */
    public RoomEditorUIEvent(Object source, int type, String text){
        super(source);
        // Stored as given. Its meaning depends on the event type.
        message_text=text;
        _type = type;
    }
  
    /**
     * Retrieves the message text
     */
    public String getMessageText() {
        return message_text;
    }
   /**
    * gets the event type being generated
    */
    public int getType(){
        return _type;
    }

}
