/*
 * Keeps a static cache of the user's subscribed chat rooms, keyed by each conference's
 * destination, plus a table of participant counts per room. refreshRooms rebuilds the cache from
 * the personal store's conference entries by resolving each one through the conference session,
 * then recounts participants. subscribe and unsubscribe change both the store and the cache, and
 * room creation goes through subscribe. Lookups, searches and deletions read or trim the same
 * table; only refreshRooms locks it.
 */
package com.meltatra.im.client.manager;

import com.meltatra.im.client.swing.communicator.RoomListPanel;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.PersonalConference;
import com.sun.im.service.PersonalStoreEntry;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class RoomManager extends Manager
{
	/** Table with all favorites rooms (private and public) */
	private static Hashtable htRooms = new Hashtable(5);
    /**
     * Addresses of stored room entries whose public conference could not be found during
     * refreshRooms; each address is added once, and nothing in this class removes them.
     */
    private static LinkedList _deleted = new LinkedList();
    /**
     * Each element is a whole list added by addAutoInvite, not a single invitee.
     */
    private static LinkedList _autoInvite = new LinkedList();
    private static Hashtable htParticipants = new Hashtable();
    /**
     * Time in milliseconds of the last participant recount; starting at 0 means the first unforced
     * refresh always runs.
     */
    private static long lastParticipantUpdationTime = 0;
    
     /**
      * Static initializers run in textual order, so htRooms already exists when this clears it.
      */
     static
     {
		clearCache();
     }

    public static void addAutoInvite( List l )
    {
        _autoInvite.add(l);
    }

    public static List getAutoInvite()
    {
        // Returns the shared list itself, so changes made by a caller are seen by every later
        // reader.
        return _autoInvite;
    }

    /**
	 * Auto Join rooms list
	 */
	private static LinkedList _autoJoin = new LinkedList();

	public static void addAutoJoin( String uid )
    {
        _autoJoin.add(uid);
    }

	public static List getAutoJoin()
    {
        return _autoJoin;
    }

    public static void refreshRooms()
	{
		synchronized (htRooms)
		{
			try
			{
				Collection c =	_personalStoreSession.getEntries("conference");
				// One slot per stored entry; a slot stays null when the server knows no such
				// public room, and addRooms skips those.
				Conference[] rooms = new Conference[c.size()];
				int j=0;
				for(Iterator i=c.iterator(); i.hasNext() ;)
				{
					PersonalConference pc = (PersonalConference)i.next();
					rooms[j] = _conferenceSession.getPublicConference(pc.getAddress());
					// The contains check keeps each missing address in _deleted only once.
					if( rooms[j] == null && !_deleted.contains(pc.getAddress()) )
                    {
                    	_deleted.add(pc.getAddress());
                    }
					j++;
				}
				// The table is cleared only after every lookup succeeded, so a
				// CollaborationException above leaves the previous cache in place.
				htRooms.clear();
				addRooms(rooms);
                // Forced, so the two-minute throttle in refreshRoomParticipants does not apply
                // here.
                refreshRoomParticipants(true);
			}
			catch (CollaborationException ne)
			{
				ne.printStackTrace();
				debug("refreshRooms:"+ne.getMessage());
			}
		}
	}

	/**
	 * Returns a conference
	 * @param id - conference id
	 */
	public static Conference getRoom(String id)
	{
	    return (Conference)htRooms.get(id);
	}
    /**
     * Creates a conference given the name and a ConferenceListener.
     * */
    public static Conference createConferenceRoom(String name, int access, ConferenceListener listener) throws Exception
	{
		return createConferenceRoomAndUpdate(name,access,listener,null);
	}

	public static Conference createConferenceRoomAndUpdate(String name, int access, ConferenceListener listener, RoomListPanel panel) throws Exception
	{
		// roomExists also returns false when the lookup itself fails, so creation then goes ahead.
		if (roomExists(name)) throw new Exception("Room name already in use");
        Conference c = _conferenceSession.setupPublicConference(name, listener, access);
        // Saves a personal-store entry for the room and caches it, which makes it a favorite.
        subscribe(c);
        // With a panel, the whole cache is rebuilt from the store and the panel redrawn; without
        // one, only the new room was added to the cache.
        if(panel!=null)
        {
        	refreshRooms();
        	panel.refresh();
        }
        return c;
    }

	public static Conference createPrivateRoom(ConferenceListener l)
	{
		try
		{
			// On failure the exception is logged and null is returned, so callers must check the
			// result.
			Conference c = _conferenceSession.setupConference(l, 30);
			Out("[RoomManager] Added Room: "+c.getDestination());
			return c;
		}
		catch (CollaborationException e)
		{
			Out("Exception: "+e);
		}
        return null;
    }


    private static void addRooms( Conference[] r )
    {
    	if(r == null)
    	{
    		return;
    	}
        for(int i=0; i<r.length; i++)
        {
        	if(r[i] == null)
			{
				continue;
			}
        	addRoom(r[i]);
        }
    }
    private static void addRoom( Conference r )
    {
        // A later room with the same destination replaces the earlier entry.
        htRooms.put(r.getDestination(), r);
    }

    public static void clearCache()
    {
		htRooms.clear();
    }


	public static Conference[] getRoomsFromServer(String server)
	{
		// Wildcard search over all stored conferences; non-null results are cached, but the
		// returned array can still hold null slots.
		Conference[] conf = searchRooms("*", 0);
		addRooms(conf);
		return conf;
	}

	public static boolean roomExists( String str )
	{
		try
		{
			// True only when the session resolves the name to a public conference.
			return _conferenceSession.getPublicConference(str) != null;
		}
		catch (CollaborationException ce)
		{
			ce.printStackTrace();
			return false;
		}
	}

	/**
	 * Searches in the service stored for rooms with filter
	 * @param filter - filter used for searching
	 */
	public static Conference[] searchRooms(String filter , int search_type)
	{
		Out("[RoomManager] searchRooms, filter: "+filter);
		try
		{
			PersonalStoreEntry[] pse = _personalStoreSession.search(search_type,filter,"conference");
			if (pse == null) return null;
			Conference[] c = new Conference[pse.length];
			for (int i=0;i<pse.length;i++)
			{
				// Results keep the search order; an entry that resolves to no public conference
				// leaves a null slot.
				c[i] = _conferenceSession.getPublicConference(pse[i].getEntryId());
			}
            return c;
        }
		catch (CollaborationException ne)
        {
			System.out.println("[RoomManager] searchRooms:"+ne.getMessage());
		}
		// Any failure gives null rather than an empty array.
		return null;
	 }
	/**
	 * Searches in the service stored for rooms with filter in which the owner has managed privilege
	 * @param filter - filter used for searching
	 */

	//TODO server search
	//TODO filtered search
	public static Conference[] getManagedRooms(String filter)
	{
		Out("[RoomManager] getManagedRooms, filter: "+filter);
		Conference[] all = searchRooms("*", 0);

		// A null search result is passed on; otherwise the result is a possibly empty array of
		// rooms that passed UserAccessControl.hasPrivilege.
		if (all == null) return null;
		Vector managedRooms = new Vector();
		for (int i=0;i<all.length;i++)
		{
			if (UserAccessControl.hasPrivilege(all[i], 30))
			{
				managedRooms.add(all[i]);
			}
		}
		//convert vector to regular array
		Conference[] ret = new Conference[managedRooms.size()];
		for (int i=0;i<managedRooms.size();i++)
		{
			ret[i] = (Conference)managedRooms.get(i);
		}
		return ret;
	}


    public static Vector getFavorites()
    {
        return getVectorFromEnumeration(htRooms.elements());
    }


    public static boolean isLikelyPrivate( Conference r )
    {
    	return !r.isPublic();
    }

    public static void deleteRoomNow(Conference c)
    {
    	// The cache entry is dropped before closing, so it is gone even when close throws.
    	htRooms.remove(c.getDestination());
		try
		{
			c.close();
		}
		catch (CollaborationException e)
		{
			System.out.println("deleteRoomNow:"+e);
		}
    }

    /**
	 * Deletes the room on the worker thread when one is available,
	 * otherwise right away.
	 */
	public static void deleteManagedRoom(Conference r)
	{
		// With a worker, the deletion is queued and this returns before the room is closed.
		if (worker != null )
		{
			worker.addRunnable(new DeleteRoomThread(r));
		}
		else
		{
			deleteRoomNow(r);
		}
	 }
	 static class DeleteRoomThread implements Runnable
	 {
		private Conference r = null;
		public DeleteRoomThread(Conference r)
		{
			this.r=r;
		}

		public void run()
		{
			deleteRoomNow(r);
		}
	 }

    public static void refreshRoomParticipants( boolean ignoreTime )
    {
        // Unless forced, recounts at most once every 2*60*1000 = 120000 ms; for example, a call
        // made 90000 ms after the last recount returns at once.
        if( !ignoreTime && (System.currentTimeMillis()-lastParticipantUpdationTime) < 2*60*1000)
            return;
        // Counts are rebuilt from scratch, so a room whose participant query fails ends up with no
        // entry.
        htParticipants.clear();
        for( Iterator itr = htRooms.values().iterator(); itr.hasNext(); )
        {
            Conference c = (Conference)itr.next();
            int size=0;
            try
            {
                size = c.getParticipants().size();
            }
            catch(CollaborationException e)
            {
                continue;
            }
            htParticipants.put( c.getDestination(), new Integer(size) );
        }
        lastParticipantUpdationTime = System.currentTimeMillis();
    }
    public static int getParticipants( String conf )
    {
        try
        {
            // A room with no entry yields null, and unboxing it throws; the catch turns that, or a
            // non-Integer value, into 0.
            Integer i = (Integer)htParticipants.get(conf);
            return i;
        }
        catch(Exception e)
        {
            return 0;
        }
    }

	public static void subscribe(Conference conf) throws CollaborationException
	{
		// The store entry is keyed by the destination, the same key as the cache, so unsubscribe
		// can find both.
		PersonalConference pc = (PersonalConference)_personalStoreSession.createEntry("conference", conf.getDestination());
		pc.setAddress(conf.getDestination());
		pc.save();
		addRoom(conf);
	}

	public static void unsubscribe(Conference conf) throws CollaborationException
	{
		// The cache entry goes first, so the room disappears locally even if the store lookup or
		// removal throws.
		htRooms.remove(conf.getDestination());
		PersonalStoreEntry pc = _personalStoreSession.getEntry("conference",conf.getDestination());
		if (pc != null )
		{
			pc.remove();
		}
	}

}
