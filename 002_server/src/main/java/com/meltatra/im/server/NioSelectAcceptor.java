/*
 * Listens on one host and port, accepts socket connections on a dedicated thread, wraps each
 * accepted channel for SSL or buffered I/O, and registers it with a shared SelectWorker that
 * dispatches read events to a per-connection session. The constructor binds the server channel and
 * builds the acceptor thread but starts nothing; begin then starts the acceptor, the reader and a
 * once-a-minute activity check. The volatile stop flag, set by close, is read by both the accept
 * loop and the activity loop. close also wakes the accept selector so that a blocked select
 * returns and sees the flag. Sessions are found again later through the attachments of the
 * reader's keys.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.LazyDate;
import com.sun.im.service.util.BufferedByteChannel;
import com.sun.im.service.util.HostPort;
import com.sun.im.service.util.SelectWorker;
import com.sun.im.service.util.StringUtility;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.Iterator;

import javax.net.ssl.SSLContext;

import org.jabberstudio.jso.Stream;

/*
 * Build NIO selectors, a receiving selector (in the selectWorker), and an 
 * accept selector in its own thread.  Then handle asynchronous connection,
 * accept and read events.
 */
public class NioSelectAcceptor extends ServerSocketListener 
{

    /**
     * Read-event dispatcher shared by all accepted channels; the activity check also walks its
     * keys and attachments.
     */
    SelectWorker nioChannelReader;

    ServerSocketChannel ssChannel;

    /**
     * Assigned inside the AcceptorThread constructor, so it is non-null once this object's
     * constructor returns.
     */
    Selector acceptSelector;

    String logPrefix;

    volatile boolean stop = false;

    AcceptorThread acceptor;
    
    /**
     * Chooses ServerSession over ClientSession for every accepted connection; nothing shown here
     * changes it from true.
     */
    boolean _isS2SPort = true;
    /**
     * Starts from the config value and is cleared when the runtime is too old or no SSLContext is
     * available; the acceptor thread reads it to decide how to wrap each channel.
     */
    boolean usessl = true;
    SSLContext _sslContext = null;
    
    public NioSelectAcceptor( HostPort hp, int minThreads, int maxThreads) throws Exception
    {
	Log.debug( "Creating SelectWorker" );
        nioChannelReader = new SelectWorker( NMS.get().getWorker());
        
        ServerConfig sc = ServerConfig.getServerConfig();
        usessl = StringUtility.getBoolean(
                sc.getSetting("iim_server.usessl", "true"), true);
        
        // A java.version older than 1.5 turns SSL off, whatever the setting says.
        if (System.getProperty("java.version").matches("1\\.[0-4](\\D.*)?")) {
            // The pattern matches "1.4.2_05" (a 4, then ".2_05") but not "1.5.0", and not "1.10",
            // because the character after "1.1" is a digit.
            Log.warning("SSL is not supported in versions prior " +
                    "to 1.5.0");
            usessl = false;
        }
        
        if (usessl) {
            // A null context falls back to plain connections rather than failing construction.
            _sslContext = SSLContextManager.getInstance();
            if (_sslContext == null) {
                usessl = false;
            }
        }
        
	Log.debug( "ServerSocketChannel on: " + hp.getHost() + " Port: " + hp.getPort() );
	SocketAddress sa = new InetSocketAddress( hp.getHost(), hp.getPort() );
	ssChannel = ServerSocketChannel.open();
	// 20 is the backlog of pending connections requested from the OS.
	ssChannel.socket().bind(sa, 20);
        // Built from the socket's actual bound address and port, so an ephemeral port shows its
        // assigned number.
        logPrefix = "[NioSelectAcceptor][" + ssChannel.socket().getInetAddress().getHostAddress() + ":" + ssChannel.socket().getLocalPort() + "] ";
	acceptor = new AcceptorThread( ssChannel, this );
    }

    public void begin()
    {
	// Starts the accept loop and the read loop on separate threads, and hands the inactivity check
	// to startActivityMonitor.
	acceptor.start();
        new Thread( nioChannelReader ).start();
	startActivityMonitor( new ActivityRunnable() );
    }

    public void close()
    {
	// Closes the reader before setting stop; the wakeup makes a blocked select in the acceptor
	// return so its loop can test stop and close the selector. The activity loop sees stop only
	// after its current 60-second sleep.
	nioChannelReader.close();
	stop = true;
	try
	{
	    acceptSelector.wakeup();
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    public void closeChannel( Object sc )
    {
	// Takes the object that register returned for the channel.
	nioChannelReader.cancel( sc );
    }
    
    ServerSocketChannel GetServerSocketChannel() { return ssChannel; }

    /**
     * Lets other code put its own channel on the shared reader, with a Runnable as the read
     * handler; the returned object is the handle to pass back to closeChannel.
     */
    public Object registerForRead( SocketChannel channel, Runnable r ) throws IOException
    {
        Object o = nioChannelReader.register( channel, r );
        return o;
    }

    class AcceptorThread extends Thread
    {
	ServerSocketChannel ssc;
	NioSelectAcceptor nioSel;
        /**
         * Set only when SSL is on: the reflected (ByteChannel, SSLContext, Worker) constructor of
         * the SSL wrapper, invoked once per accepted connection.
         */
        Constructor sbcConstructor;
        
	public AcceptorThread(ServerSocketChannel theSSC, NioSelectAcceptor nsw ) throws Exception
	{
	    nioSel = nsw;
	    acceptSelector = Selector.open();
	    ssc = theSSC;
	    // A channel must be non-blocking before it can be registered with a selector.
	    ssc.configureBlocking( false );
	    ssc.register( acceptSelector, SelectionKey.OP_ACCEPT );
            
            // JDK 1.5 specific init
            if (usessl) {
                // If the wrapper class or its three-argument constructor is not found, the
                // exception propagates out of this constructor and out of the NioSelectAcceptor
                // constructor.
                Class[] paramTypes = new Class[3];
                paramTypes[0] = ClassLoader.getSystemClassLoader()
                        .loadClass("java.nio.channels.ByteChannel");
                paramTypes[1] = ClassLoader.getSystemClassLoader()
                        .loadClass("javax.net.ssl.SSLContext");
                paramTypes[2] = ClassLoader.getSystemClassLoader()
                        .loadClass("com.sun.im.service.util.Worker");
                sbcConstructor = Class.forName(
                        "com.meltatra.im.server.tiger.SecureByteChannelImpl")
                        .getDeclaredConstructor(paramTypes );
            }
	}

	public void run()
	{
	    Log.info( logPrefix + "Acceptor starting" );
	    try
	    {
		// this loop handles accept events
		while ( !stop )
		{

		    Log.debug( "NIODEBUG: before acceptor select" );
		    // Blocks until a connection is pending or wakeup is called; after a wakeup with
		    // nothing to accept, n is 0 and the handling below finds an empty set.
		    int n = acceptSelector.select();
		    Log.debug( logPrefix + "accept selector returned: " + n );

		    acceptPendingConnections();

		} // while

		// Reached only when stop ends the loop; an exception from select jumps to the catch and
		// ends the thread.
		acceptSelector.close();

	    } 
	    catch ( Exception e )
	    {
		Log.printStackTrace(e);
		Log.error( logPrefix + "accept error : " + e.toString() );
	    }
	}

	/*
	 * This executes in a separate thread.
	 */
	void acceptPendingConnections() 
	{
	    synchronized( this ) 
	    {

		// iterate through the list of keys and create
		// sessions for accepted connections.
		Iterator iter = acceptSelector.selectedKeys().iterator();

		while ( iter.hasNext() )
		{
		    SelectionKey key = (SelectionKey)iter.next();
		    // The selector never removes keys from its selected set itself; without this removal
		    // the same key would be handled again after the next select.
		    iter.remove();

                    if ( !key.isValid() || !key.isAcceptable() )
                        continue;

		    ServerSocketChannel readyChannel = (ServerSocketChannel)key.channel();
		    SocketChannel incomingChannel = null;

		    /*
		     * connection accepted -> create session
		     */
		    ClientSession session = null;
		    
		    try
		    {
			// Per-connection failures are caught below, so one bad connection does not stop the
			// accept loop.
			incomingChannel = readyChannel.accept();
			InetAddress address = incomingChannel.socket().getInetAddress();
                        Log.info( logPrefix + "accepted " + address );
                        incomingChannel.configureBlocking( false );

                        ByteChannel chan = incomingChannel;
                        ByteChannel wrappedChannel;

                        // With SSL on, the raw channel goes to the reflected wrapper together with
                        // the shared context and worker. Without SSL, a BufferedByteChannel ties
                        // the channel to the reader.
                        if (usessl) {
                        	// JDK 1.5 specific: instantiate the 
                        	// SecureByteChannelImpl object
                        	Object[] params = new Object[3];
                        	params[0] = incomingChannel;
                        	params[1] = _sslContext;
                        	params[2] = NMS.get().getWorker();
                                wrappedChannel = (ByteChannel) sbcConstructor.
						newInstance(params);
                        }
                        else
                        	  wrappedChannel = new BufferedByteChannel(
                        			  incomingChannel, nioChannelReader);
                        	
			// Both session types fit a ClientSession variable, which the activity check relies on
			// when it casts attachments.
			if ( _isS2SPort ) {
				session = new ServerSession(nioSel, wrappedChannel);
			}
			else {
				session = new ClientSession(nioSel, wrappedChannel);
			}
	                
			Object sel=null;
                        // The raw SocketChannel is registered because only it can be selected; the
                        // BufferedByteChannel overload also hands the wrapper to the reader.
                        if ( wrappedChannel instanceof BufferedByteChannel )
				sel = nioChannelReader.register( incomingChannel, session, 
						(BufferedByteChannel)wrappedChannel );
                        else
				sel = nioChannelReader.register( incomingChannel, session );
			// The session keeps the registration handle so it can later be cancelled.
			session.setSelectionKey(sel);

			Log.debug( logPrefix + "STAT:numSessions = " + nioChannelReader.keys().size() );
		    }
		    catch ( Exception e )
		    {
                        Log.printStackTrace(e);
                        Log.error( logPrefix + "accept error: " + e.toString() );
			// A session that was already built tears down its own channel through disconnected;
			// otherwise only the channel's registration, if any, is cancelled.
			if ( session != null )
			{
			    session.disconnected();
			}
			else if ( incomingChannel != null )
			{
			    nioChannelReader.cancel( incomingChannel );
			}
		    }
		}
	    }
	}

    } // inner class AcceptorThread

    /**
     * Two spaces, written as a keepalive on idle connections; XMPP ignores whitespace between
     * stanzas, so the peer sees no new stanza.
     */
    private static byte[] tic = { (byte)' ', (byte)' ' };

    class ActivityRunnable implements java.lang.Runnable
    {
	/**
	 * One buffer over the shared static bytes per runnable; only the activity thread writes
	 * through it.
	 */
	ByteBuffer ticbb = ByteBuffer.wrap( tic );

	public ActivityRunnable()
	{
	}

	public void run()
	{
	    while ( !stop )
	    {
		try
		{
		    // An interrupted sleep is ignored; the loop still re-tests stop.
		    Thread.sleep( 60000 );
		}
		catch ( Exception e )
		{
		}

		Date d = LazyDate.getDate();
		long now = d.getTime();
		try 
		{
		    Log.debug( logPrefix + " Starting activity check; inactivity timeout=" + _inactivityTimeout 
			    	+ " now=" + now );
		    
		    int n = 0;
		    
		    Iterator iter = nioChannelReader.keys().iterator();
		    while ( iter.hasNext() )
		    {
		    	SelectionKey key = (SelectionKey)iter.next();
		    	Object attachment = nioChannelReader.attachment( key );
		    	// Attachments that are not sessions are logged and skipped.
		    	if ( !(attachment instanceof ClientSession) )
		    	{
		    		Log.error( logPrefix + "attachment not of type session; key =" + key );
		    	}
		    	else
		    	{
		    		n++;
		    		ClientSession s = (ClientSession)attachment;
		    		ByteChannel ch = s.getChannel();
		    		if ( !ch.isOpen() )
		    		{
		    			Log.debug( logPrefix + "found closed channel " + s.getJID() );
		    			s.disconnected();
		    		}
		    		else
		    		{
		    			// Example with _setupTimeout 30000 and _inactivityTimeout 120000, both
		    			// compared on the millisecond scale of now: 45000 ms of silence closes an
		    			// unauthenticated session but leaves an authenticated one alone. An
		    			// authenticated session silent for 130000 ms gets a keepalive.
		    			long inactivity = now - s.getLastActivity();
		    			if ( inactivity > _setupTimeout  && !s.authenticated() )
		    			{
					    	s.close();
		    			}
		    			else if (  inactivity > _inactivityTimeout )
		    			{
		    				try
		    				{
		    					Log.debug( logPrefix + "Testing inactive connection from " + s.getJID() );
		    					Stream stream = s.getStream();

		    					// write the keepalive directly to the channel,
		    					// serialized with other writers on the stream
		    					synchronized ( stream )
		    					{
		    						// Rewinding resets the position to 0 after the previous write
		    						// consumed both bytes; without it, the write would send
		    						// nothing.
		    						ticbb.rewind();
		    						ch.write( ticbb );
		    					}
		    					// A successful keepalive counts as activity, so the connection is
		    					// not probed again until another full timeout passes.
		    					s.setLastActivity(now);
		    				}
		    				catch ( IOException ioe )
		    				{
		    					// A failed keepalive write is treated as a lost connection.
		    					Log.info( logPrefix + "Closing inactive connection from " + s.getJID() );
	       						s.disconnected();
		    				}
		    			}
		    		}
		    	}
		    }
		    Log.debug( logPrefix + " Completed activity check for " + n + " channels" );
		}
		catch ( Exception e )
		{
		    // Any other exception ends only this pass; the next pass starts after the next sleep.
		    Log.debug( logPrefix + " Activity check was interrupted: " + e );
		} 
	    }
	}
    }

}
