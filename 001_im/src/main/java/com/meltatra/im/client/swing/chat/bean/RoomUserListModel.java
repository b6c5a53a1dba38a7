/*
 * Holds the participants of one chat room as a Swing list model. It keeps a vector of user ids and
 * a parallel vector of display strings at matching indexes, plus a status code per id. The JList
 * reads rows through getSize and getElementAt, while getName and getIcon answer per index. getName
 * takes the name from UserCache rather than from the stored display string. Status codes are the
 * EV_USER constants, and getIcon maps them to presence icons.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.SwingImageManager;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.Icon;
import javax.swing.JList;

/**
 * This object backs up the user list displayed in the chat panel.
 *
 */
public class RoomUserListModel
    extends AbstractListModel {
    /**
     * JList passed as the source of every list event this model fires.
     */
    private JList theList;
    /**
     * List of user ids.
     */
    private Vector idList = new Vector(5);
    /**
     * Display strings kept at the same index as the matching id in idList; getElementAt returns
     * these.
     */
    private Vector displayList = new Vector(5);
    /**
     * Maps a user id to an Integer status code; ids without an entry read back as -1.
     */
    private Hashtable userStatus = new Hashtable(4);

    /**
     * Status codes stored in userStatus and switched on by getIcon; values 5 to 9 have no case
     * there and fall to the default icon.
     */
    public static final int EV_USER_AWAY = 0;
    public static final int EV_USER_LEFT = 1;
    public static final int EV_USER_ENTERED = 2;
    public static final int EV_USER_OFFLINE = 3;
    public static final int EV_USER_CHATTING = 4;
    public static final int EV_USER_TYPING_ON = 10;
    public static final int EV_USER_TYPING_OFF = 11;
    public static final int EV_USER_SEND_FILE = 12;
    public static final int EV_USER_RECEIVE_FILE = 13;
        
    public RoomUserListModel(JList list) {
        theList=list;
    }

    public final String getUserDisplayAt(int n) {
        return UserCache.getDisplayName((String)idList.elementAt(n));
    }

    /**
     * A duplicate id is ignored, so a second add keeps the first display name and status. No list
     * event is fired here; changed() reports the whole range.
     */
    public final void addUser(String uid, String dispName, int stat) {
        if (!idList.contains(uid)) {
            idList.addElement(uid);
            displayList.addElement(dispName);
            userStatus.put(uid, new Integer(stat));
        }
    }

    public final boolean containsUser(String uid) {
        return idList.contains(uid);
    }

    /**
     * Stores the status even for an id not in idList, and fires no event; the list repaints the
     * new icon once changed() runs.
     */
    public void setUserStatus(String uid, int stat) {
        userStatus.put(uid, new Integer(stat));

    }

    /**
     * An unknown id returns without effect. Both vectors shrink at the same index before the
     * removal event, so listeners already see the new size.
     */
    public void removeUser(String uid, boolean sendOut) {
        int n = idList.indexOf(uid);
        if (n < 0)
            return;
        displayList.removeElementAt(n);
        idList.removeElementAt(n);
        userStatus.remove(uid);
        fireIntervalRemoved(theList, n, n);
    }

    public int getSize() { return idList.size(); }
    public Object getElementAt(int n) { return displayList.elementAt(n); }

    public String getUserIDAt(int n) {
        return (String)idList.elementAt(n);
    }

    public String[] getUserList() {
        String[] ret = new String[idList.size()];
        idList.copyInto(ret);
        return ret;
    }

    public int getUserStatusAt(int n) {
        return getUserStatus((String)idList.elementAt(n));
    }

    /**
     * Returns -1 for an id with no stored status, which getIcon maps to the default blank icon.
     */
    public int getUserStatus(String uid) {
        Integer i = (Integer)userStatus.get(uid);
        if (i == null) {
            return -1;
        }
        return i.intValue();
    }

    /**
     * Return display name
     */
    public String getName(int index) {
        return getUserDisplayAt(index);
    }

    /**
     * Return icon
     */
    public final Icon getIcon(int index) {
        // Example: a user stored with EV_USER_TYPING_ON (10) gets cp_typing.png, and so does
        // EV_USER_SEND_FILE, while ENTERED, CHATTING, TYPING_OFF and RECEIVE_FILE share
        // cp_active.png.
        switch(getUserStatusAt(index)) {
                case EV_USER_AWAY:
                    // Only the away icon is looked up with two resource paths.
                    return SwingImageManager.getIcon("/com/sun/im/desktop/presenceicons/cl_away.png", "/com/sun/im/desktop/default/presenceicons/cl_away.png", this);
                case EV_USER_LEFT:
                    return SwingImageManager.getIcon("/com/meltatra/im/client/images/blankicon.gif", this);
                case EV_USER_OFFLINE:
                    return SwingImageManager.getIcon("/com/meltatra/im/client/images/blankicon.gif", this);
                case EV_USER_ENTERED:
                    return SwingImageManager.getIcon("/com/meltatra/im/client/images/cp_active.png", this);
                case EV_USER_CHATTING:
                    return SwingImageManager.getIcon("/com/meltatra/im/client/images/cp_active.png", this);
                case EV_USER_TYPING_ON:
                    return SwingImageManager.getIcon("/com/meltatra/im/client/images/cp_typing.png", this);
                case EV_USER_TYPING_OFF:
                    return SwingImageManager.getIcon("/com/meltatra/im/client/images/cp_active.png", this);
                case EV_USER_SEND_FILE:
                    return SwingImageManager.getIcon("/com/meltatra/im/client/images/cp_typing.png", this);
                case EV_USER_RECEIVE_FILE:
                    return SwingImageManager.getIcon("/com/meltatra/im/client/images/cp_active.png", this);
                default:
                    return SwingImageManager.getIcon("/com/meltatra/im/client/images/blankicon.gif", this);

        }

    }

    /**
     *  Notify the list
     */
    public final void changed() {
        // Reports rows 0 to size-1 as changed, which covers adds and status changes that fired no
        // event of their own.
        fireContentsChanged(theList, 0, getSize() - 1);
    }
}
