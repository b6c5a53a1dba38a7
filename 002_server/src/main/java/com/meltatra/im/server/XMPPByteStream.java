/*
 * Represents one in-band bytestream bound to a StreamEndPoint, registering itself with that
 * session under a stream id when constructed. The first constructor takes the id from the open
 * element's "sid" attribute, while the second uses a caller-supplied key and leaves the open
 * packet, element and sid to the setters. process() tells every content filter the stream opened,
 * processData() hands each data element to a new XMPPByteStreamBlock, and close() or abort() tell
 * the filters it ended.
 */
package com.meltatra.im.server;

import com.sun.im.provider.ByteStream;
import com.sun.im.provider.ByteStreamFilter;

import java.util.Iterator;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * In-band bytestream (IBB)
 */
public class XMPPByteStream implements ByteStream
{
	StreamElement	_data;
	Packet			_packet;
	StreamEndPoint	_session;
	Iterator		_filterItr;
	String 			_sid;
	Packet			_closePacket;
	String			_name;

	public XMPPByteStream(StreamEndPoint session,
			  			  Packet packet,
			  			  StreamElement openElement)
	{
		_packet = packet;
		_session = session;
		_data = openElement;
		// The sid is read first because it is the key the stream is registered under on the next
		// line.
		_sid = _data.getAttributeValue("sid");
		_session.addByteStream(_sid, this);
		Log.debug("[IBB] Adding XMPPByteStream: " + _sid);
	}

	public XMPPByteStream(StreamEndPoint session,
						  String id)
	{
		_session = session;
		// _sid stays null here until setSID is called, so getID returns null until then.
		_session.addByteStream(id, this);
	}

	/***************************************************************************
	 * Notifies all content filters that the stream has been opened.
	 */
	public void process()
	{
		for (Iterator i = ContentFilters.iterator(); i.hasNext();)
		{
			// Each filter call is caught on its own, so a failing filter is logged and the rest
			// are still notified.
			try
			{
				((ByteStreamFilter)i.next()).openStream(_packet.getFrom().toString(), _packet.getTo().toString(), this);
			} catch (Exception e)
			{
				Log.printStackTrace(e);
			}
		}
	}

	public void close(Packet packet)
	{
		// Stored before the filters run so closeStream can read it through getClosePacket.
		_closePacket = packet;

		for (Iterator i = ContentFilters.iterator(); i.hasNext();)
		{
			try
			{
				((ByteStreamFilter)i.next()).closeStream(this);
			} catch (Exception e)
			{
				Log.printStackTrace(e);
			}
		}
	}

	public void abort()
	{
		// Filters see a null close packet on abort, and the stream is then unregistered under
		// getID().
		close(null);
		_session.removeByteStream(getID());
	}

	public  String getID()
	{
		return(_sid);
	}

	public String getTo()
	{
		// Drops the resource and needs the open packet to be set.
		return( _packet.getTo().toBareJID().toString());
	}

	public String getFrom()
	{
		return( _packet.getFrom().toBareJID().toString());
	}

	public String getName()
	{
		return _name;
	}

	void processData(Packet packet,
					 StreamElement dataElement,
				 	 AbstractHandler handler)
	{
		// Every data element gets its own block, which is processed at once.
		XMPPByteStreamBlock block = new XMPPByteStreamBlock(
								_session,
								packet,
								dataElement,
								handler,
								this);
		block.process();
	}

	public StreamEndPoint getSession()
	{
		return _session;
	}

	public Packet getClosePacket()
	{
		return _closePacket;
	}

	public StreamElement getOpenElement()
	{
		return( _data);
	}
	
	public void setOpenPacket(Packet packet)
	{
		_packet = packet;
	}
	
	public void setOpenElement(StreamElement data)
	{
		_data = data;
	}
	
	public void setSID(String sid)
	{
		_sid = sid;
	}
	
	public String getSID()
	{
		return _sid;	
	}
	
	public void setName(String name)
	{
		_name = name;
	}
}
