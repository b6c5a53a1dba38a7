/*
 * Opens a short-lived outgoing connection used only to verify a dialback key for an incoming
 * ServerSession. The constructor connects, opens the stream and sends a DialbackVerify carrying
 * the key and the initiating stream ID. The peer's typed verify reply goes to
 * session.finishDialback and the connection is then closed on the worker. If both stream
 * directions disconnect before that reply, the session gets INVALID instead. Until
 * dialbackComplete is set, send lets through only dialback packets.
 */
package com.meltatra.im.server;

import java.io.IOException;
import java.net.UnknownHostException;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.dialback.DialbackResult;
import org.jabberstudio.jso.dialback.DialbackVerify;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;

class OutDialbackConnection extends OutConnection implements Runnable, StreamStatusListener, PacketListener, EndPointListener
{
    private String dialbackVerifyKey, _initiatingStreamID;
    boolean dialbackComplete = false;
    DialbackResult.Type dialbackResult = DialbackResult.INVALID;
    ServerSession session;

    protected OutDialbackConnection( ServerSession session, String host, String domain, boolean usessl, String verifyKey, String id ) 
	throws UnknownHostException, IOException, StreamException
    {
	super(host, domain, usessl);
	dialbackVerifyKey = verifyKey;
	_initiatingStreamID = id;
	this.session = session;
    
	Log.debug( "OutDialbackConnection[" + getJID() + "] Creating, host=" + host + " domain=" + domain );
	// Connecting happens inside the constructor, so any connect, open or send failure is thrown to
	// whoever builds the object.
	start();
    }
    
    public void packetTransferred( PacketEvent p ) 
    {
	Packet packet = p.getData();
	if ( p.getType().equals( PacketEvent.RECEIVED ) ) 
	{
	    Log.xfer( "[" + getJID() + "] Received: " + packet );
	    Packet.Type type = packet.getType();

	    /* 
	     * Error packets are only logged.
	     */
	    if ( type == Packet.ERROR )
	    {
		Log.debug( "OutDialbackConnection[" + getJID() + "] This is an error packet" );
	    }
	    /*
	     * A verify reply carries the remote server's result for the
	     * dialback key; hand it to the session.
	     */
	    else if ( packet instanceof DialbackVerify )
	    {
		Log.debug( "OutDialbackConnection[" + getJID() + "] Received verify to=" + packet.getTo() + " from=" + packet.getFrom() + " id=" + packet.getID() + " type=" + type);
		// A verify with a type is the peer's answer; one without a type is a verification request,
		// which this connection does not serve.
		if ( type != null ) // dialback verified
		{
		    dialbackComplete  = true;
		    session.finishDialback( (DialbackVerify)packet );
		    // The close is queued on the worker rather than run inside this packet callback.
		    worker.addRunnable( 
			new Runnable() 
			{
			    public void run() { close(); } // close the channels
			});
		}
		else
		{
		    Log.warning( "OutDialbackConnection[" + getJID() + "] Received a dialback-verification request - dropping" );
		}
		// Returning here skips the detach below for verify packets.
		return;
	    }
	    else
	    {
		Log.warning( "OutDialbackConnection[" + getJID() + "] received an unexpected packet: " + packet );
	    }
	} else {
	    Log.xfer( "[" + getJID() + "] Sent: " + packet );}
	// All other received packets, and all sent ones, are detached once logged.
	packet.detach();
    }

    public void run()
    {
	process();
    }

    public void send( Packet packet )
    {
	// Before completion, a DialbackVerify or DialbackResult is still sent while any other packet
	// is logged and dropped; send errors are logged, not thrown.
	if ( dialbackComplete || ( packet instanceof DialbackResult ) ||
	     ( packet instanceof DialbackVerify ) )
	{
	    try
	    {
		getStream().send( packet );
	    }
	    catch ( Exception e )
	    {
		Log.printStackTrace(e);
	    }
	}
	else
	{
	    Log.info( "OutDialbackConnection[" + getJID() + "] dialback not complete - cannot send" );
	}
    }

    private void start() throws UnknownHostException, IOException, StreamException
    {
	Log.debug( "OutDialbackConnection[" + getJID() + "] Creating stream to " + hp );
	// establish connection to the host & port specified
	connect();

	// this opens the stream to the server and does the jabberstudio
	// toplevel stream inbound namespace resolution.
	open();

	// now send the dialback verification key
	DialbackVerify p = (DialbackVerify)getDataFactory().createPacketNode( DialbackVerify.NAME );
	p.setTo( getJID() );
	p.setKey( dialbackVerifyKey );
	// The ID is the stream ID of the incoming connection being verified, so the peer can match the
	// key to it.
	p.setID( _initiatingStreamID );
	p.setFrom( NMS.getJID() );
	getStream().send( p );
    }
		
    /*** implements org.jabberstudio.jso.event.StreamStatusListener */
    public void statusChanged( StreamStatusEvent event )
    {
	StreamContext sc = event.getContext();
	if ( sc.isInbound() )
	{
	    Log.debug( "OutDialbackConnection[" + getJID() + "] inbound status changed from " + event.getPreviousStatus() + " to " + event.getNextStatus());
	}
	else
	{
	    Log.debug( "OutDialbackConnection[" + getJID() + "] outbound status changed from " + event.getPreviousStatus() + " to " + event.getNextStatus());
	}

	if ( event.getPreviousStatus().equals( Stream.OPENED ) && !event.getNextStatus().equals( Stream.CLOSED ) && 
	   event.getNextStatus().equals( Stream.DISCONNECTED ) )
	{
	}
	
	Stream stream = getStream();
	// The stream is dropped only when both directions are DISCONNECTED; if no verify reply has
	// arrived, the session is told INVALID and the close is queued on the worker.
	if  ( stream.getInboundStatus().equals( Stream.DISCONNECTED ) && stream.getOutboundStatus().equals( Stream.DISCONNECTED ) )
	{
	    setStream( null );
	    if ( !dialbackComplete )
	    {
		session.finishDialback( DialbackResult.INVALID);
		worker.addRunnable(
		    new Runnable() { public void run() { close(); } });
	    }
	}
    }
}
