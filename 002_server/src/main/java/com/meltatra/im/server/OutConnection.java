/*
 * Makes outgoing server-to-server connections. connect opens a plain or JSS SSL socket channel,
 * ties a new jabber:server stream to it and registers this object as read handler with a static
 * NioSelectWorker; open sends the stream header and checks the reply for the dialback namespace.
 * When the socket is readable, the worker runs run, which calls process to parse input and cancels
 * the registration once the stream is gone or disconnected. The configured credentials, JSS
 * initialisation, selector worker and two tables are static, built once per class load and shared
 * by all connections. process and close are synchronized so that a teardown does not overlap input
 * parsing.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.HostPort;
import com.sun.im.service.util.NioSelectWorker;
import com.sun.im.service.util.Worker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamError;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.io.src.ChannelStreamSource;
import org.mozilla.jss.CryptoManager;
import org.mozilla.jss.crypto.AlreadyInitializedException;
import org.mozilla.jss.ssl.SSLSocket;

class OutConnection extends StreamEndPoint implements Runnable, StreamStatusListener, PacketListener
{
    private static final String SERVERID = "iim_server.serverid";
    private static final String PASSWORD = "iim_server.password";
    private static JSOImplementation jso = JSOImplementation.getInstance();
    private static NioSelectWorker channelManager;

    boolean _doNotRetry = false;
    
    private static String _serverid;
    private static String _password;
    private static ServerConfig sc = ServerConfig.getServerConfig();
    
    String domain;
    boolean usessl;
    HostPort hp;
    XMPPDialback dialback = new XMPPDialback();
    String _streamID = null;
    Worker worker = NMS.get().getWorker();
    Object _selectionKey = null;

    private static Hashtable connsByDialbackKey;
    private static Hashtable dialbackStreamTable;

    boolean dialbackComplete = false;
    boolean running = true;
		
    Stream _stream;

	
    static {

	// Both become empty strings when the settings are absent.
	_serverid = sc.getSetting( SERVERID, "" );
	_password = sc.getSetting( PASSWORD, "" );

	/*
	 *  JSS InitializationValues
	 */
	try 
	{
	    // "." is the JSS configuration directory; an earlier initialisation in the same process is
	    // accepted silently.
	    CryptoManager.InitializationValues vals = new CryptoManager.InitializationValues( "." ); 
	    CryptoManager.initialize( vals );
	}
	catch ( AlreadyInitializedException aie)
	{
	}
	catch ( Exception ex )
	{
	    Log.printStackTrace(ex);
	}

	
	
	try
	{
	    // use at least 1 thread and up to 10 for outgoing /server connections
	    channelManager = new NioSelectWorker( 1, 10 );
	    // The worker runs on its own thread, and every OutConnection registers with this one
	    // instance.
	    new Thread( channelManager ).start();
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}

	connsByDialbackKey = new Hashtable();
	dialbackStreamTable = new Hashtable();
    }
	

    protected OutConnection( String host, String domain, boolean usessl )
    {
	// 5269 is the standard XMPP server-to-server port; the JID falls back to the host name when
	// domain is null.
	hp = new HostPort( host, 5269 );
	setJID( new JID( ( domain != null ) ? domain : hp.getHostName() ) );
	this.usessl = usessl;
	this.domain = domain;
    }
	
    public void run()
    {
	Log.debug( "OutConnection[" + getJID() + "] processing." );
	process();
	Log.debug( "OutConnection[" + getJID() + "] processed." );
    }

    public synchronized void process()
    {
	// With no stream, or a stream that is not connected, the registration is cancelled so the
	// worker stops calling back. A connected stream that is not yet opened returns without
	// cancelling, so a later readiness event retries. A StreamException from parsing closes the
	// connection.
	Stream stream = getStream();
	if ( stream == null )
	{
	    Log.debug( "OutConnection[" + getJID() + "] no stream" );
	    if (_selectionKey != null)
		channelManager.cancel( _selectionKey );
	    return;
	}
	if ( !stream.getInboundStatus().isConnected() )
	{
	    Log.debug( "OutConnection[" + getJID() + "] not connected" );
	    if (_selectionKey != null)
		channelManager.cancel( _selectionKey );
	    return;
	}
	if ( !stream.getInboundStatus().isOpened() )
	{
	    Log.debug( "OutConnection[" + getJID() + "] not opened" );
	    return;
	}
	
	try 
	{
	    Log.debug( "OutConnection[" + getJID() + "] processing input" );
	    stream.process();
	    Log.debug( "OutConnection[" + getJID() + "] processed input" );
	    
	}
	catch ( StreamException e ) { 
	    Log.debug( "OutConn: stream.process() failed" );
	    Log.printStackTrace( e );
	    close();
	}
    }
	
    public static OutConnection getConnectionForDialbackKey( String key )
    {
	// Hashtable.get returns null for an unknown key and throws on a null key.
	return (OutConnection)connsByDialbackKey.get( key );
    }

    public String getName()
    {
	return domain;
    }
	
    public XMPPDialback getDialback()
    {
	return dialback;
    }

    public boolean isConnected()
    {
	Stream stream = getStream();
	if ( stream != null )
	{
	    Stream.Status instat = stream.getInboundStatus();
	    Stream.Status outstat = stream.getOutboundStatus();
	    // Both directions must be opened; either one alone counts as not connected.
	    return ( instat.isOpened() && outstat.isOpened() );
	}
	return false;
    }

    public String getStreamID()
    {
	return	_streamID;
    }
    
    SocketChannel connect()	throws UnknownHostException, IOException, StreamException
    {
	// The stream is stored before the socket exists, so getStream already returns it while the
	// connection is being made.
	Stream stream = jso.createStream( "jabber:server" );
	setStream( stream );
	SocketChannel sockCh;
	if ( !usessl )
	{
	    InetSocketAddress isa = new InetSocketAddress( hp.getHost(), hp.getPort() );
	    // This open blocks until the TCP connection is made; the channel becomes non-blocking only
	    // afterwards.
	    sockCh = SocketChannel.open( isa );
	}
	else
	{
	    // JSS SSLSocket, using the shared ApprovalCallback to approve the server certificate.
	    Socket s = new SSLSocket( hp.getHostName(), hp.getPort(), 
				      null, 0, ApprovalCallback.getInstance(), null);

	    sockCh = s.getChannel();
        }
	boolean connected = false;
	try
	{
	    sockCh.configureBlocking( false );

	    // Registers this object as the Runnable the worker runs on read readiness, which leads to
	    // process.
	    _selectionKey = channelManager.register( sockCh, this );
	    Log.debug( "Registered with selector." );

	    stream.addStreamStatusListener( this );
	    stream.addPacketListener( this );

	    ChannelStreamSource strmSource = new ChannelStreamSource( sockCh );
	    stream.connect( strmSource );
	    connected = true;
	}
	finally
	{
	    // On any failure before stream.connect returns, the registration is cancelled and the
	    // socket closed, while the exception still propagates to the caller.
	    if ( !connected )
	    {
		if ( _selectionKey != null )
		    channelManager.cancel( _selectionKey );
		if ( sockCh != null )
		{
		    try
		    {
			sockCh.close();
		    }
		    catch ( IOException ioe )
		    {
		    }
		}
	    }
	}

	return sockCh;
    }

    void open() throws StreamException
    {
	Stream stream = getStream();
	StreamContext outCtx = stream.getOutboundContext();
	
	/* If we have packets that explicitly need a certain namespace, We
	 * need to instruct the stream how to use it when bound to a prefix.
	 * Note that this doesn't hurt even if the NS isn't used.
	 * Add in the namespace spec which can be used by any packet.
	 */
	outCtx.addNamespace( "db", "jabber:server:dialback" );
	
	/* Address the stream to the remote domain */
	outCtx.setTo( _jid );
	
	/* Open the stream */
	stream.open();

	StreamContext inCtx = stream.getInboundContext();
	// The inbound ID is known only after open has received the peer's stream header; it is kept as
	// this connection's stream ID.
	_streamID = stream.getInboundContext().getID();

	// A peer that does not declare the dialback namespace gets an invalid-namespace stream error,
	// the connection is closed, and _doNotRetry marks it as not to be reconnected.
	if ( !XMPPDialback.dialbackNamespacePresent( inCtx ) )
	{
	    Log.debug( "Dialback namespace not present: stopping the connection - won't even retry" );
	    
	    try
	    {
    	        StreamError err = 
			getDataFactory().createStreamError( "invalid-namespace" );
    	        stream.send( err );
    	    }
    	    catch ( Exception e )
    	    {
    	        e.printStackTrace();
    	    }
	    close();
	    _doNotRetry = true;
	    return;
	}
    }
    
    /*** implements org.jabberstudio.jso.event.StreamStatusListener */
    public void statusChanged( StreamStatusEvent event )
    {
    }
    
    /*** implements org.jabberstudio.jso.event.PacketListener */
    public void packetTransferred( PacketEvent event ) 
    {
    }

    /**
     * Failures of close and disconnect are each ignored, so a half-broken stream is still
     * disconnected and its selector registration cancelled.
     */
    public synchronized void close() 
    {
	Log.debug( "Calling close in outConnection" );
	Stream stream = getStream();
	if ( stream != null )
	{
	    try
	    {
		stream.close();
	    } catch (Exception se)
	    {
	    }
	    try
	    {
		stream.disconnect();
	    } catch (Exception se)
	    {
	    }
	}

	if (_selectionKey != null)
	    channelManager.cancel( _selectionKey );
    }
}
