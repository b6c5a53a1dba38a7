/*
 * Runs many logical client channels over one socket, using frames that start with a one-byte
 * command, usually followed by an int channel id. A reader thread started in the constructor
 * decodes incoming frames and creates, feeds or closes MultiplexChannel objects kept in the shared
 * channels table. The send, close, sendHello and sendBye methods write frames while holding this
 * object's monitor, so frames written from different threads do not interleave. A separate
 * activity monitor probes or closes idle and unauthenticated channels, and when the reader loop
 * ends it sends BYE, closes the socket and streams, and notifies every remaining channel.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.LazyDate;
import com.sun.im.service.util.Worker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

class MultiplexSocketManager extends ServerSocketListener implements Runnable {
    /**
     * Frame layouts as read and written below: NEW carries an id and four address bytes, CLOSE an
     * id, DATA an id, an int length and the payload, HELLO a major and a minor version byte, and
     * BYE nothing.
     */
    private static final byte CMD_NEW   = 1;
    private static final byte CMD_CLOSE = 2;
    private static final byte CMD_DATA  = 3;
    private static final byte CMD_HELLO = 4;
    private static final byte CMD_BYE   = 5;
 
    private NMS nms;
    private Socket      socket;

    private DataInputStream  is;
    private DataOutputStream os;

    /**
     * Maps Integer channel id to MultiplexChannel; the reader thread, the activity monitor and
     * outside callers all use it.
     */
    private Hashtable      channels = new Hashtable();

    /**
     * Taken from the NMS singleton when the field initializer runs, not from the nms constructor
     * argument.
     */
    Worker _worker = NMS.get().getWorker();

    /**
     * Hands the task to the shared worker and logs whatever count the worker returns.
     */
    protected void addRunnable(Runnable task) {
        int added = _worker.addRunnable(task);
        Log.debug("MultiplexManager#" + hashCode() + " addRunnable: " + added);
        
    }

    protected MultiplexSocketManager(Socket socket, NMS nms) {
        this.nms = nms;
        this.socket = socket;
        try {
            is = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            os = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            Thread thread = new Thread(this);
            thread.start();


            startActivityMonitor(new ActivityRunnable());

        } catch (Exception e) {
            // If a stream cannot be opened, neither the reader thread nor the activity monitor is
            // started.
            Log.error("Cannot open multiplex socket streams");
        }
    }

    /**
     * Returns 0 without writing once the socket has been cleared at shutdown, and throws for an
     * unknown id; sending 2 bytes on channel 7 writes 1+4+4+2 = 11 bytes.
     */
    public int send( Integer id, byte[] b, int offset, int len) throws IOException {
        if (socket == null) return 0;
        MultiplexChannel session = (MultiplexChannel) channels.get(id);
        if (session != null) {
            // The lock keeps the header and payload of one frame contiguous on the wire.
            synchronized(this) {
                os.writeByte(CMD_DATA);
                os.writeInt(id.intValue());
                os.writeInt(len);
                os.write(b, offset, len);
                os.flush();
            }
            return len;
        } else {
            Log.info("MultiplexManager#" + hashCode() + " Sending to a non existant multiplex channel "+ id);
            throw new IOException("No such channel: " + id);
        }
    }


    public void closeChannel(Object obj) {
        if (obj instanceof MultiplexChannel)
            close(((MultiplexChannel)obj).id);
    }


    public void close(Integer id) {
        // Removing first means a second close for the same id finds nothing and only logs; onClose
        // still runs if writing the CLOSE frame fails.
        MultiplexChannel channel = (MultiplexChannel)channels.remove(id);
        if (channel != null) {
            try {
                if (socket != null) {
                    synchronized(this) {
                        os.writeByte(CMD_CLOSE);
                        os.writeInt(id.intValue());
                        os.flush();
                    }
                }
            } catch (Exception e) {
                Log.error("MultiplexManager#" + hashCode() + " error closing channel " + id + " : " + e.toString());
            }
            channels.remove(id);
            Log.debug("MultiplexManager#" + hashCode() + " channel " + id + " terminated.");
            
            channel.onClose();
        } else {
            Log.debug("MultiplexManager#" + hashCode() + " Trying to close non existant channel " + id);
        }
    }


    public void sendHello() {
        try {
            if (socket != null) {
                synchronized(this) {
                    os.writeByte(CMD_HELLO);
                    // Advertises protocol version 3.0 as the two bytes the reader's HELLO case
                    // expects.
                    os.writeByte(3);
                    os.writeByte(0);

                    os.flush();
                }
            }
        } catch (Exception e) {
            Log.error("MultiplexManager#" + hashCode() + " error sending HELLO: " + e.toString());
        }

    }

    public void sendBye() {
        try {
            if (socket != null) {
                synchronized(this) {
                    os.writeByte(CMD_BYE);
                    os.flush();
                }
            }
        } catch (Exception e) {
            Log.error("MultiplexManager#" + hashCode() + " error sending BYE");
        }

    }


    /**
     * Loops until NMS stops or a frame cannot be decoded, since after a partial read the stream
     * position no longer matches a frame boundary.
     */
    public void run() {
        boolean error = false;
        // Reused for every NEW frame; only its formatted string is kept.
        byte []address = new byte [4];
        while(nms.isRunning() && ! error) {
            int ID, len;
            byte cmd;
            int skipped;
            int count, offset;
            int maj, min;

            try {
                // A failed or EOF read of the command byte leaves the loop, which still runs the
                // shutdown steps below.
                cmd = is.readByte();
            } catch (Exception e) {
                Log.error("MultiplexManager#" + hashCode() + " read error " + e);
                break;
            }

            switch(cmd) {
            case CMD_NEW: // new session is received and created
                try {
                    ID  = is.readInt();

                    address[0] = is.readByte();
                    address[1] = is.readByte();
                    address[2] = is.readByte();
                    address[3] = is.readByte();
                } catch (Exception e) {
                    error = true;
                    Log.error("MultiplexManager#" + hashCode() + " Error reading NEW: " + e);
                    continue;
                }

                Integer ID2 = new Integer(ID);

                // Check if session already exists
                MultiplexChannel existing = (MultiplexChannel) channels.get(ID2);

                if (existing == null) {
                    StringBuffer buff = new StringBuffer();
                    for (int i=0; i < address.length; i++) {
                        if (i > 0) buff.append(".");
                        // Masking turns the signed byte into 0..255, so byte -64 is shown as 192
                        // in the dotted address.
                        buff.append(address[i]&0xff);
                    }    
                    try {
                        MultiplexChannel ms = new MultiplexChannel(this, ID2, buff.toString());
                        channels.put(ID2,  ms);
                        Log.debug("MultiplexManager#" + hashCode() + " New channel " + ID);
                    } catch (Exception e) {
                        Log.printStackTrace(e);
                        // Drops any entry for this id if construction throws, so the table holds
                        // no half-built channel.
                        channels.remove(ID2); // remove (silently any MS left hanging)
                        Log.error("MultiplexManager#" + hashCode() + " Error creating new channel: " + e);
                        continue;
                    }
                } else {
                    Log.error("MultiplexManager#" + hashCode() + " duplicate channel id " + ID);
                    // A NEW for an id already in use closes the existing channel and sends CLOSE
                    // back; no new channel is created for that frame.
                    close(ID2);
                }
                continue;
            case CMD_CLOSE:
                try {
                    ID = is.readInt();
                } catch (Exception e) {
                    error = true;
                    Log.error("MultiplexManager#" + hashCode() + " Read error " + e);
                    continue;
                }
                Integer ID3 = new Integer(ID);
                // Peer-initiated close: the entry is removed and onClose called, but no CLOSE
                // frame is echoed back.
                MultiplexChannel connection = (MultiplexChannel)channels.get(ID3);
                if (connection != null) {
                    channels.remove(ID3);
                    Log.debug("MultiplexManager#" + hashCode() + " channel " + ID3.intValue() + " closed.");

                    connection.onClose();
                }
                continue;
                
            case CMD_DATA: {
                try {
                    ID = is.readInt();
                } catch (Exception e) {
                    error = true;
                    Log.error("MultiplexManager#" + hashCode() + " Read error " + e);
                    continue;
                }
                ID2 = new Integer(ID);
                MultiplexChannel channel = (MultiplexChannel)channels.get(ID2);
                Log.debug("MultiplexManager#" + hashCode() + " data received"
                       + " for channel " + ID + " "+channel);
                try {
                    len = is.readInt();
                    // A negative length ends the loop through the catch below.
                    if (len < 0) {
                        throw new IOException("Invalid data length " + len + " for channel " + ID);
                    }
                    if (channel != null) {
                        // grow the buffer as data arrives rather than trusting the announced length up front
                        byte []data = new byte[Math.min(len, 8192)];
                        for (offset = 0; offset < len; ) {
                            if (offset == data.length) {
                                // Doubling is done in long so a large buffer size cannot overflow
                                // int before being capped at len.
                                byte []grown = new byte[(int) Math.min((long) len, 2L * data.length)];
                                System.arraycopy(data, 0, grown, 0, offset);
                                data = grown;
                            }
                            // read may return fewer bytes than asked, so the loop repeats until
                            // offset reaches len.
                            count = is.read(data, offset, data.length - offset);
                            if (count == -1) {
                                Log.error("MultiplexManager#" + hashCode() + " EOF reached while reading command data");
                                // On EOF the partial payload is still delivered, and the next
                                // command read fails and ends the loop.
                                break;
                            }
                            offset += count;
                        }
                        // offset is the count of valid bytes and is below data.length only after
                        // an early EOF.
                        channel.addBuffer(data, offset);
                    } else {
                        // unknown channel: discard the payload
                        Log.info("MultiplexManager#" + hashCode() + " DATA received for non existant" +
                                " channel " + ID + " - skipping " + len + " bytes.");
                        // skipBytes can skip fewer than len bytes, for example at end of stream.
                        skipped = is.skipBytes(len);
                        Log.info("MultiplexManager#" + hashCode() + " " + 
                                skipped+"/" + len + " bytes skipped for non-existant channel " + ID);
                        if (len > skipped) {
                            Log.error("MultiplexManager#" + hashCode() + " skipped less than required: " + 
                                    skipped + "/");
                        }
                    }
                } catch (Exception e) {
                    Log.printStackTrace(e);
                    Log.error("MultiplexManager#" + hashCode() + " Read error " + e);
                    error = true;
                    continue;
                }
            }
            continue; // case CMD_DATA

            case CMD_HELLO:
                try {
                    maj = is.readByte();
                    min = is.readByte();
                    Log.info("MultiplexManager#" + hashCode() + " HELLO using " + maj + "." + min + " protocol");
                } catch (Exception e) {
                    error = true;
                    Log.error("MultiplexManager#" + hashCode() + " Read error " + e);
                    continue;
                }
                // Each HELLO from the peer is answered with this side's own HELLO.
                sendHello();
                continue;

            case CMD_BYE:
                Log.notice("MultiplexManager#" + hashCode() + " closing");
                // A BYE from the peer ends the loop like an error, which leads to this side's BYE
                // and shutdown.
                error = true;
                continue;
                
            default:
                Log.error("MultiplexManager#" + hashCode() + " Unknown Command " + cmd);
                error = true;
                continue;
            }

        }

        // Sent on every exit from the loop, including read errors, while socket is still set.
        sendBye();
        
        try {
            socket.close();
            // Clearing socket makes send return 0, stops close from writing CLOSE frames, and ends
            // the activity monitor loop.
            socket = null;
            os.close();
            is.close();
        } catch (Exception e) {
        }
        // Remaining channels are notified but stay in the table.
        Enumeration e = channels.elements();
        while(e.hasMoreElements()) {
            MultiplexChannel ms = (MultiplexChannel)e.nextElement();
            ms.onClose();
        }
    }

    /**
     * Only closes the socket; the reader thread's next read then fails and runs the shutdown steps
     * in run.
     */
    public void close() {
	try {
            socket.close();
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }


    /**
     * Runs on the activity monitor and checks every channel's session once per pass until NMS
     * stops or the socket is cleared.
     */
    class ActivityRunnable implements Runnable {
        public void run() {
            while( nms.isRunning() && socket != null ) { 
                long now;
                Date date;

                // An interrupt only shortens this sleep; the check then runs early.
                try { Thread.sleep( 60000 ); } catch (Exception e) {}
                date = LazyDate.getDate();
                now = date.getTime();
                
                try {

                    Log.debug("MultiplexManager#" + hashCode() + " Starting activity check at " + now);

                    // Iterates over a copy so that close calls made during the pass do not disturb
                    // the loop over the table's values.
                    for (Iterator iterator = new ArrayList(channels.values()).iterator(); iterator.hasNext(); ) {
                        MultiplexChannel ch = (MultiplexChannel)iterator.next();

                        long inactivity = now - ch.session.getLastActivity();

                        // Unauthenticated sessions are closed after _setupTimeout; authenticated
                        // ones are only probed after _inactivityTimeout.
                        if (inactivity > _setupTimeout && ! ch.session.authenticated()) {
                            close(ch.id);
                            continue;
                        }

                        if (inactivity > _inactivityTimeout) {
                            try {
                                Log.debug("MultiplexManager#" + hashCode() + " Testing inactive connection from " + ch.session.getJID());
                                // Writes the two-byte tic payload as a probe; an IOException,
                                // including the one send throws for an id already removed, closes
                                // the channel.
                                send(ch.id, tic, 0, 2);
                            } catch (java.io.IOException ioe) {
                                Log.info("MultiplexManager#" + hashCode() + "Closing inactive connection from " + ch.session.getJID());
                                close(ch.id);
                            }
                        }
                    }
                    Log.debug("MultiplexManager#" + hashCode() + " Completed activity check");

                } catch (Exception e) {
                    // Eat all exceptions
                    Log.debug("MultiplexManager#" + hashCode() + " Activity check was interrupted: " + e);
                    Log.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Payload of two space characters used by the activity monitor's probe.
     */
    private static byte[] tic = new byte[] {' ',' '};
}
