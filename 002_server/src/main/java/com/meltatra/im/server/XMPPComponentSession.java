/*
 * Stands in for an external component connection that outlives its underlying StreamEndPoint.
 * Packets from local endpoints go through send(), which can auto-subscribe, records which local
 * sessions announced presence to the component, and forwards a duplicate or answers with a
 * recipient-unavailable error while disconnected. On disconnect statusChanged closes the gatewayed
 * endpoints and clears the connection, and reset() attaches a new endpoint and replays the stored
 * presences. process() fills name, category, type and namespaces from disco#info or browse
 * results, and getEndPoint resolves JIDs to this session, a local user's session or a gatewayed
 * endpoint.
 */
package com.meltatra.im.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.x.disco.DiscoIdentity;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;

public class XMPPComponentSession extends StreamEndPoint
								  implements StreamStatusListener, Discoverable, RemoteSession
{
    /**
     * Current underlying connection, or null while disconnected; getStream and send check for
     * null.
     */
    StreamEndPoint                               _session;
    private String                               _name = "";
    private String                               _category = "";
    private String                               _type = "";
    /**
     * Empty until a disco#info or browse result is parsed.
     */
    private String[]                             _namespaces = new String[0];
    private String                               _password;
    private boolean                              _autoSubscribe = false;
    /**
     * Only set by reset; the auto-subscribe step in send reads it, and any exception there is
     * logged while forwarding continues.
     */
    private ComponentPacketDispatcher rq = null;
    /**
     * Keyed by the resource of each gatewayed endpoint's JID, so a second endpoint with the same
     * resource replaces the first.
     */
    private Map _gatewayedEndPoints = new HashMap();
    /**
     * Set by initialize; once true, process ignores browse results.
     */
    private boolean _initialized = false;
    DiscoHandler _discoHandler;
    
	/**
	 * Local endpoints, keyed by full JID, that sent available presence to the component and have
	 * not sent unavailable since; reset replays them.
	 */
	private Hashtable                            _clients = new Hashtable();

	/*****************************************************************************************
	* Constructor taking the component's JID and configuration.
	*/	

    public XMPPComponentSession( JID jid, String pwd, String name, String type, String category, boolean autoSub )
    {
		// _session is still null here, so only the base JID is set.
		setJID(jid);
		_name = name;
		_category = category;
		_type = type;
		_autoSubscribe = autoSub;
		this._password = pwd;
        
 		//Create a user object for this session
        setUser( new BaseUser( "", jid.getDomain() ) );
        getUser().addSession( this );
        // Registers the session under its JID so it can be found as a remote session.
        NMS.addRemoteSession(getJID(), this);

		Log.debug("XMPPComponentSession[" + getJID() + "] created");
    }

	/*****************************************************************************************
	* Constructor wrapping an existing stream endpoint.
	*/
	public XMPPComponentSession(StreamEndPoint session)
	{
		super(session.getJID());
		
		_session = session;
		// The listener is what lets statusChanged see this stream disconnect.
		_session.getStream().addStreamStatusListener(this);

 		//Create a user object for this session
        setUser( new BaseUser( "", this.getJID().getDomain() ) );
        getUser().addSession( this );
        NMS.addRemoteSession(getJID(), this);

		Log.debug("XMPPComponentSession[" + getJID() + "] created");
    }
    
    public Stream getStream()
    {
        return _session != null ? _session.getStream() : null;
    }

	/*****************************************************************************************
	* Reset session, attaching a new stream endpoint to this component session.
	*/
	public void reset(StreamEndPoint session, ComponentPacketDispatcher rq)
	{
		// With a null session, only the final assignment runs, which leaves the component
		// disconnected.
		if (session != null)
		{
			Log.debug("Session is not null");
			
			//Reset the jid and stream
			session.setJID(this.getJID());
			session.getStream().addStreamStatusListener(this);
			session.setUser(this.getUser());
			_session = session;
			// The session is added back only when the user reports none.
			if (this.getUser().getSession() == null)
				this.getUser().addSession( this );
	        this.rq = rq;
	        rq.discoHandler.addDiscoverable(getJID().toString(), this);

	        // reset existing clients
	        for (Iterator i = _clients.values().iterator(); i.hasNext(); )
	        {
	        	StreamEndPoint ep = (StreamEndPoint)i.next();
	        	Presence p = ep.getPresence();
	        	if (p != null)
	        	{
					// A copy is changed, so the presence the endpoint keeps is left untouched.
					p = (Presence)p.copy();
					p.setTo(this.getJID());
					session.send(p);
	        	}
	        }
		}

		_session = session;
		Log.debug("XMPPComponentSession[" + getJID() + "] reset");
	}

    public void statusChanged(StreamStatusEvent event)
    {
    	// clear existing connection, but save clients
        if (event.getNextStatus().equals(Stream.DISCONNECTED) && 
        	event.getStream() == getStream())
        {
            Log.debug("XMPPComponentSession[" + getJID() + "] disconnected");
            
            // close all gatewayed endpoints that use this as the session
            // (iterate over a copy, since entries are removed while looping)
            for (Iterator i = new ArrayList(_gatewayedEndPoints.values()).iterator(); i.hasNext(); )
            {
                GatewayedEndPoint gwe = (GatewayedEndPoint)i.next();
                Log.debug("XMPPComponentSession[" + getJID() + "] closing gatewayed endpoint: " + gwe.getJID());
                gwe.closedByStream();
                removeGatewayedEndPoint(gwe);
            }
        	_session = null;
        }
    }

	public void send(StreamEndPoint session, Packet p) throws StreamException
    {
		// if auto-subscribe, then send a presence packet to the component
		// on behalf of the user
		try
		{
			// Only subscribe presences trigger this, and only when auto-subscribe was configured.
			if (_autoSubscribe &&
				p instanceof Presence &&
				Presence.SUBSCRIBE.equals(p.getType()))
			{
				PresenceHandler ph = rq.presenceHandler;
				ph.autoSubscribed(session,
								  session.getJID(),
								  p.getTo(),
								  session.getUser(),
								  getEndPoint(p.getTo()).getUser());
			}
		}
		catch (Exception e)
		{
			Log.printStackTrace(e);
		}
		
		// track resources that are using this component
		if (p instanceof Presence && p.getTo().equals(getJID()))
		{
			if (p.getType() == null)
			{
				_clients.put(session.getJID(), session);
				session.getUser().addListener(this);
			}
			else if (Presence.UNAVAILABLE.equals(p.getType()))
			{
				_clients.remove(session.getJID());
				session.getUser().removeListener(this);
			}
		}
		
        // A duplicate is sent, not the caller's packet.
        if (_session != null)
            _session.send(_session.duplicate(p));
        else {
            Log.warning("XMPPComponentSession[" + getJID() + "] is disconnected");
            // The error goes back to the sender with type cancel.
            session.sendError(p,
            				  PacketError.CANCEL,
			                  "recipient-unavailable",
			                  "Component:accept is not connected");
        }
    }

	public String getPassword()
	{
		return( this._password );
	}
	
	public boolean autoSubscribe()
	{
		return( _autoSubscribe );
	}

	public void setJID(JID jid)
	{
		super.setJID(jid);
		// Keeps the underlying endpoint's JID the same as the component's.
		if (_session != null)
		{
			_session.setJID(jid);
		}
	}

	public void close()
	{
		_session = null;
	}

	boolean validate(Packet packet)
	{
		// Every packet is accepted.
		return(true);
	}
	
	/*****************************************************************************************
	* Abstract Implementations
	*/
	public PacketError.Type fillInfo(DiscoInfoQuery query, JID from, String lang, StreamEndPoint session)
	{
		return null;
	}
	
	public PacketError.Type fillItems(DiscoItemsQuery query, JID from, String lang, StreamEndPoint session)
	{
		return( null);
	}

	public PacketError.Type updateItems(DiscoItemsQuery query, JID from, StreamEndPoint session)
	{
		return( null);
	}

	public String getName()
	{ 
		return _name; 
	}

	public String getCategory()
	{ 
		return _category; 
	}
	
	public String getType()
	{ 
		return _type;  
	}

	public String[] getNamespaces() 
	{ 
		return _namespaces; 
	}

	public PacketError.Type fillAgentInfo(StreamElement query, StreamEndPoint session)
	{
		return null;
	}

	public PacketError.Type fillBrowseInfo(JID jid, StreamElement query, StreamEndPoint session)
	{
		return null;
	}
	
	private void initialize(DiscoInfoQuery query)
	{
		Log.debug("[XMPPComponent:" + getJID() + "] parsing disco#info response");

		// we're only interest in the first identity - name, category, type
		for (Iterator i = query.listIdentities().iterator(); i.hasNext();)
		{
			DiscoIdentity di = (DiscoIdentity)i.next();
			_name = di.getName();
			_category = di.getCategory();
			_type = di.getType();
			Log.debug("[XMPPComponent:" + getJID() + "] " + "identity name='" + _name +"' cat=" + _category + " type=" + _type);
			break;
		}

		// now namespaces
		Set features = query.getFeatures();
		// The array length matches the feature set, and its order follows the set's iteration
		// order.
		_namespaces = new String[features.size()];
		int n = 0;
		for (Iterator f = features.iterator(); f.hasNext(); n++)
		{
			_namespaces[n] = (String)f.next();
		}
		Log.debug("[XMPPComponent:" + getJID() + "] namespaces=" + _namespaces);
		_initialized = true;
    }

	/*****************************************************************************************
	* Handles responses to discovery requests
	*/
	public synchronized void process(StreamEndPoint session, Packet packet, DiscoHandler discoHandler)
	{
		// Non-IQ packets and IQ types other than result are ignored.
		if (!(packet instanceof InfoQuery))
			return;
			
		if (InfoQuery.RESULT.equals(packet.getType()))
		{
			Log.debug("[XMPPComponent:" + getJID() + "] processing info/query result");
			List l = null;

			// first look for disco#info
			l = packet.listElements(DiscoInfoQuery.NAME);
			if (l.size() > 0)
			{
				StreamElement query = (StreamElement)l.get(0);
				// An error child in either the query or the packet switches to a jabber:iq:agents
				// request sent over the session passed in.
				if (query.listElements("error").isEmpty() && packet.listElements("error").isEmpty())
				{
					initialize((DiscoInfoQuery)query);
				}
				else
				{
					// try jabber:iq:agents
					sendInfoRequest(session, discoHandler.NAME_AGENTS);
				}

				// Once a disco#info element is present, the browse branch is never tried for this
				// packet.
				return;
			}
			
			if (!_initialized)
			{
				// fall back to a browse result
				l = packet.listElements(discoHandler.NAME_BROWSE);
				if (l.size() > 0)
				{
					StreamElement query = (StreamElement)l.get(0);

					if (query.listElements("error").isEmpty() && packet.listElements("error").isEmpty())
					{
						// Browse results carry the name in the "jid" attribute.
						_name = query.getAttributeValue("jid");
						_category = query.getAttributeValue("category");
						_type = query.getAttributeValue("type");

						// now namespaces
						List features = query.listElements("ns");
						_namespaces = new String[features.size()];
						int n = 0;
						for (Iterator f = features.iterator(); f.hasNext(); n++)
						{
							// Each ns child contributes its normalized text as one namespace.
							_namespaces[n] = ((StreamElement)f.next()).normalizeText();
						}
					}
					
					return;
				}
			}
		}
	}

	/*****************************************************************************************
	* Empty implementations of the remaining callbacks
	*/
	public void processAuthentication(StreamEndPoint session, StreamElement query) {}
	public void processAgentInfo(StreamEndPoint session, StreamElement query) {}
	public void processBrowseResponse(StreamEndPoint session, StreamElement query) {}
	public void processInfoResponse(StreamEndPoint session, StreamElement query) {}
	public void processItemsResponse(StreamEndPoint session, StreamElement query) {}
	
	/*****************************************************************************************
	* send a disco request
	*/
	private void sendInfoRequest(RemoteSession s, NSI name)
	{
		StreamDataFactory sdf = s.getDataFactory();
		try
		{
			// Builds an IQ get from the server JID to this component, with one empty child element
			// of the given name.
			Packet p = sdf.createPacketNode( AbstractHandler.IQ_NAME, InfoQuery.class );
			p.setType(InfoQuery.GET);
			p.setFrom(NMS.getJID());
			p.setTo(this.getJID());
			StreamElement query = sdf.createElementNode(name, null);
			p.add(query);
			
			// This overload sends through the RemoteSession two-argument send with no originating
			// endpoint.
			s.send(null, p);
		}
		catch (Exception e)
		{
			Log.printStackTrace(e);
		}
    }

	/*****************************************************************************************
	* send a disco request
	*/
	private void sendInfoRequest(StreamEndPoint s, NSI name)
	{
		StreamDataFactory sdf = s.getDataFactory();
		try
		{
			Packet p = sdf.createPacketNode( AbstractHandler.IQ_NAME, InfoQuery.class );
			p.setType(InfoQuery.GET);
			p.setFrom(NMS.getJID());
			p.setTo(this.getJID());
			StreamElement query = sdf.createElementNode(name, null);
			p.add(query);
			
			// This overload sends straight on the given endpoint.
			s.send(p);
		}
		catch (Exception e)
		{
			Log.printStackTrace(e);
		}
    }

  	/*****************************************************************************************
	* Gatewayed Support
   	*/
	public StreamEndPoint getEndPoint(JID jid)
	{
		if (jid == null) return null;
		if (this.getJID().equals(jid))
		{
			// check for component being targeted itself
			return this;
		}

        LocalUser lu = null;
        try
        {
        	// A lookup failure is swallowed and treated as no local user.
        	lu = RealmManager.getUser(jid.toBareJID().toString());
        }
        catch (Exception e) {}
        if (lu != null)
        {
        	// Returns the session matching the JID's resource.
        	return lu.getSession(jid.getResource());
        }
        else if (getJID().getDomain().equalsIgnoreCase(jid.getDomain()) &&
        		 jid.hasNode())
        {
        	// must be a gatewayed user
        	return new GatewayedEndPoint(this, jid);
        }
        
        return null;
	}

	public synchronized void addGatewayedEndPoint(GatewayedEndPoint gwe)
	{
		// Synchronized with removal so the map is not changed by two threads at once.
		_gatewayedEndPoints.put(gwe.getJID().getResource(), gwe);
	}

	public synchronized void removeGatewayedEndPoint(GatewayedEndPoint gwe)
	{
		_gatewayedEndPoints.remove(gwe.getJID().getResource());
	}
   
	public Iterator gatewayedEndPointsIterator()
	{
		// Iterates the live map values, so changes to the map show up in it.
		return _gatewayedEndPoints.values().iterator();
	}

	public ClientPacketDispatcher getDispatcher()
	{
		// Null until reset has been called.
		return rq;
	}
		
}
