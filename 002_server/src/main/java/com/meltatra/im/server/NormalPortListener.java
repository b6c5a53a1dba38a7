/*
 * Serves a listening port in one of two ways. Given an already-bound ServerSocket, it runs a
 * blocking accept thread that hands each socket to MultiplexSocketManager. Given a HostPort, it
 * builds a NioSelectAcceptor and forwards start, close and registration to it. close picks its
 * path by whether channelManager was set.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.HostPort;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

class NormalPortListener 
{
    NioSelectAcceptor channelManager;
    String logPrefix;
    ServerSocket serverSocket;

    static int maxthreads;

    static
    {
        ServerConfig sc = ServerConfig.getServerConfig();
        // A non-numeric setting makes parseInt throw here, which fails class initialisation.
        maxthreads = Integer.parseInt( sc.getSetting( "iim_server.maxthreads", "50" ) ); 
    }

    public NormalPortListener( ServerSocket ss, NMS nms ) throws IOException
    {
        serverSocket = ss;
        new Thread( "mux-acceptor" )
        {
            public void run()
            {
                // The loop ends once nms stops running or the socket is closed; close() closing
                // the socket makes accept throw, and the isClosed test keeps that expected
                // exception out of the log.
                while ( nms.isRunning() && !ss.isClosed() )
                {
                    try
                    {
                        new MultiplexSocketManager( ss.accept(), nms );
                    }
                    catch ( IOException e )
                    {
                        if ( !ss.isClosed() ) Log.info( "[MuxPort] " + e );
                    }
                }
            }
        }.start();
    }
    
    public NormalPortListener( HostPort hp, NMS nms ) throws Exception
    {
        channelManager = new NioSelectAcceptor( hp, 4, maxthreads );

	ServerSocketChannel ssChannel = channelManager.GetServerSocketChannel();
        logPrefix = "[NormalPort][" + ssChannel.socket().getInetAddress().getHostAddress() + ":" + ssChannel.socket().getLocalPort() + "] ";
    }

    public Object registerForRead( SocketChannel channel, Runnable r ) throws IOException
    {
	return channelManager.registerForRead( channel, r );
    }

    public void close()
    {
        if ( channelManager != null )
        {
            channelManager.close();
        }
        else
        {
            try
            {
                serverSocket.close();
            }
            catch ( IOException e )
            {
            }
        }
    }

    /**
     * Only valid for the HostPort form, where channelManager is set; starts the NIO threads before
     * S2SSession.init.
     */
    public void start()
    {
        channelManager.begin();
	S2SSession.init();
    }

    public NioSelectAcceptor getNIOSelector()
    {
	return channelManager;
    }
}
