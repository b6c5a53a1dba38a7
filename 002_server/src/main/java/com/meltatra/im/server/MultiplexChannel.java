/*
 * Presents one logical client connection, carried by a MultiplexSocketManager under an id, as both
 * a blocking InputStream and a ByteChannel. Incoming bytes are queued as Buffer chunks, either as
 * raw data or framed by stripHeader with a 4-byte big-endian length prefix. Each queued chunk
 * wakes one waiting reader and schedules the ClientSession on the manager. Reads walk the queue
 * through current and advance(), and one mark can hold consumed chunks so reset() can replay them.
 * Writes from the ByteChannel and from the OutputStream adapter all go through send() to the
 * manager, and close() or onClose() clear _alive, which ends reads.
 */
package com.meltatra.im.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class acts as an interface to the <code>MultiplexSocketManager</code>
 * Instances of this class are used to communicate the data to the 
 * client using the MultiplexSocketManager.
 * 
 */
public class MultiplexChannel extends InputStream 
                              implements ByteChannel
{
  /**
   * Carries all I/O for this channel, addressed by id.
   */
  MultiplexSocketManager msMgr;
  Integer id;
  String ip;
  NMSSocketCallback callback;

  /**
   * Bytes of the length prefix gathered so far, each stored unsigned (0..255).
   */
  private int[] header=new int[4];
  /**
   * Frame length decoded from header.
   */
  int cmdlen;
  /**
   * Count of header or body bytes gathered for the frame in progress.
   */
  int readin;				
  /**
   * 0 while gathering the prefix and 1 while copying the body; the public addBuffer forces 1.
   */
  int state;
  /**
   * Cleared by close() or onClose(); after that, reads return -1 or throw.
   */
  boolean _alive;

	/**
	 * Chunks in arrival order; without a mark the head is the chunk being read, while a mark keeps
	 * consumed chunks from the marked one onwards for reset().
	 */
	private LinkedList buffers = new LinkedList();
  
  private MultiplexChannelOutputStream os;
  ClientSession session;

  /**
   * Holds a reference to the caller's array, with no copy; reads treat offset as position and len
   * as end index, so len - offset bytes remain.
   */
  class Buffer {
    byte b[];
    int len;
    int offset=0;
    /**
     * Offset saved by mark(); -1 when unmarked.
     */
    int mark=-1;
    
    Buffer(byte _b[], int _o, int _l) {
      b = _b;
      len = _l;
      offset = _o;
    }
  }
  
	/**
	 * Chunk holding the mark; while non-null, advance() keeps consumed chunks.
	 */
	private Buffer marked;
	/**
	 * Chunk reads take bytes from; null means nothing is queued to read.
	 */
	private Buffer current;

	// various ByteChannel interface methods

	/**
	 * Reads the currently buffered data into a <code>ByteBuffer</code>
	 * without waiting for more.
	 *
	 * @param  dst  the byte buffer
	 *
	 * @return     the number of bytes read
	 *
	 * @throws IOException if an I/O error occurs.
	 * @see ByteChannel#read(ByteBuffer)
	 */

	public synchronized int read(ByteBuffer dst) throws IOException {
		// Never waits: copies up to dst.remaining() bytes and returns 0 when nothing is queued.
		// Example: 10 wanted, current holds 4 and the next 20, so it copies 4, advances, copies 6
		// and leaves that chunk at offset 6.
		int len = dst.remaining();
		int l = 0;
		while(_alive && l<len && current!=null) {
			Buffer buffer = current;
			// Strictly fewer bytes left than needed means the chunk drains fully and reading moves
			// on; otherwise dst fills from this chunk.
			if (buffer.len-buffer.offset < len-l) {
				dst.put(buffer.b, buffer.offset, buffer.len-buffer.offset);
				l += (buffer.len - buffer.offset);
				buffer.offset = buffer.len;
				advance();
			}
			else {
				dst.put(buffer.b, buffer.offset, len-l);
				buffer.offset += (len-l);
				if (buffer.offset >= buffer.len)
					advance();
				l=len;
				break;
			}
		}
		// A closed channel returns -1 even if bytes were already copied into dst.
		if (_alive) {
		if (Log.snoop())
			Log.debug("mxchnl["+id+"] read "+l + " bytes: " + dst.toString());
		}
		else
			return -1;
		return l;
	}

	/**
	 * Writes a sequence of bytes to this channel from the given buffer.
	 *
	 * @param  dst <code>ByteBuffer</code> from which the data is taken to write to the channel.
	 * @return the number of bytes written to the channel.
	 * 
	 * @throws IOException if an I/O error occurs while writing to the channel.
	 * @see ByteChannel#write(ByteBuffer)
	 */
  public synchronized int write(ByteBuffer dst) throws IOException {
		// Reads the buffer's backing array directly, so dst must be array-backed; the position
		// moves by the count the manager accepted.
		int len = send(dst.array(), dst.arrayOffset() + dst.position(), dst.remaining());
		try 
		{
			dst.position(dst.position() + len);
		}
		catch (IllegalArgumentException iae) 
    {
      Log.printStackTrace(iae);
		}
		return len;
	}

	/**
	 * Checks whether the channel is open.
	 */
	public boolean isOpen()
	{
		return _alive;
	}

  /**
   * Lets stream writers use the channel; close() does nothing, so the channel stays open.
   */
  class MultiplexChannelOutputStream extends OutputStream {
    MultiplexChannel channel;
    
    MultiplexChannelOutputStream (MultiplexChannel _channel) {
      channel = _channel;
    }
    
    public void write(int c) throws IOException {
      byte b[] = new byte[1];
      b[0] = (byte) c;
      this.write(b,0,1);
    }
    
    public void write(byte[] b) throws IOException {
      this.write(b,0,b.length);
    }
    
    public void write(byte[] b, int off, int len) throws IOException {
      channel.send(b,off,len);
    }
    
    public void close() {
    }
    
  }
  /**
   * The session is built last, after the channel is marked alive.
   */
  public MultiplexChannel(MultiplexSocketManager _msMgr, Integer _id, String _ip) throws Exception {
    id = _id;
    msMgr = _msMgr;
    ip = _ip;
    
    os = new MultiplexChannelOutputStream(this);
 
	  Log.debug("mxchnl["+id+"] created");

		_alive = true;

		session = new ClientSession(this);

		Log.debug("mxchnl["+id+"] started");
	}
	
  /**
   * Refuses to send once closed; an IOException from the manager closes this channel before it is
   * rethrown, and the return value is the manager's byte count.
   */
  public int send(byte b[], int off, int len) throws IOException {
	  if (!_alive) {
			Log.debug("mxchnl["+id+"] not sending - already closed ");
  			throw new IOException("mxchnl["+id+"] already closed.");
  		}
	  if (Log.snoop())
			Log.debug("mxchnl["+id+"] sending: "+new String(b,off,len));
		try
		{
			int wl =msMgr.send(id, b, off, len);
			return wl;
		}
		catch(IOException ioe)
		{
			System.out.println("Closed while sending the packet");
			this.close();
			throw ioe;
		}		
  }
  
  public InputStream getInputStream() {
    return this;
    
  }
  
  public OutputStream getOutputStream() {
    return os;
  }
  
  /**
   * Queues raw data with no framing, taking the array from index 0.
   */
  public void addBuffer(byte b[], int len) {
    if (Log.snoop())
      Log.debug("mxchnl["+id+"] received "+len+" bytes: <"+new String(b)+">");    
    state=1;
    addBuffer(b,0,len);
  }

	/**
	 * The caller must not reuse b after this, since it is queued without a copy; notify wakes one
	 * blocked reader, and the session is then scheduled to consume the data.
	 */
	private synchronized void addBuffer(byte b[], int offset, int len){ 
		if (Log.snoop())
	  		Log.debug("mxchnl["+id+"] new buffer: "+new String(b,offset,len));    
  Buffer buffer = new Buffer(b,offset,len);
		if (buffers.size()==0 || current==null)
			current = buffer;
		buffers.add(buffer);
		notify();
		msMgr.addRunnable(session); // schedule the session to process the new data
  }
  
  /**
   * The manager is told first; clearing _alive and notifying then lets a blocked reader see the
   * closed state.
   */
  public synchronized void close() throws IOException {
		Log.debug("mxchnl["+id+"] closing");
    msMgr.close(id);
    _alive = false;
		notify();
  }
  
  /**called when the client closes the mxchannel */ 
	public void onClose()
	{
		// Only the first call acts, because session is set to null afterwards.
		Log.debug("mxchnl["+id+"] closed by client.");
		if (session != null)
		{
			_alive = false;
			session.disconnected();
			session = null;
		}
	}
  
  /**
   * Chunks kept for a mark are fully read, so they add 0 to the sum.
   */
  public synchronized int	available() {
  	if (buffers.size()>0) {
			int len = 0;
			for(Iterator i=buffers.iterator(); i.hasNext() ;) {
				Buffer b = (Buffer) 	i.next();
	    	len += (b.len - b.offset);
  		}
			return len;
  	}
  	return 0;
  }

	/**
	 * Blocks until a byte arrives or the channel closes; the byte is masked to 0..255 so -1 can
	 * only mean closed.
	 */
	public synchronized int read() throws IOException {
		while(true)
		{
			if (!_alive)
				break;
			if (current != null) {
				int c = current.b[current.offset] & 0xff;
				current.offset++;
				if (current.offset>=current.len)
	    		advance();
	  		return c;
			}
			else try {
				// wait() releases the monitor so addBuffer() can queue data; an interrupt restores
				// the flag and surfaces as InterruptedIOException.
				wait();
			}
			catch(InterruptedException e){
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}
		}
		return -1;
	}

	public int read(byte b[]) throws IOException {
		return this.read(b,0,b.length);
	}

	/**
	 * With a mark it steps forward by index and keeps read chunks for reset(); without one it
	 * drops the head, which must be current.
	 */
	private void advance() {
		if (marked!=null) {
			int newIndex = buffers.indexOf(current)+1;
			if (newIndex<buffers.size()) {
				current = (Buffer) buffers.get(newIndex);
			}
			else
		    current = null;
		}
		else {
			buffers.remove(0); //remove the first element
			if ( buffers.size() > 0) //if anything left get the first element
				current = (Buffer) buffers.get(0);
			else 
				current = null;
		}
	}

	/**
	 * Waits only until at least one byte has been copied, then returns what is queued. Example: 10
	 * wanted, only 3 queued, so it copies 3, finds current null and returns 3. A closed channel
	 * throws instead of returning a count.
	 */
	public synchronized int read(byte b[], int off, int len) throws IOException {
		int l = 0;
		int offset = off;
		while((_alive) && l<len ) {
		if (current == null) {
				if (l>0){
					break;
				}
				try {
					wait();
				}
				catch(InterruptedException e){
					Thread.currentThread().interrupt();
					throw new InterruptedIOException();
				}
				continue;
			}
			// read upto the end of the buffer
			Buffer buffer = current;
			if (buffer.len-buffer.offset < len-l) {
				System.arraycopy(buffer.b, buffer.offset, b, offset,
					 buffer.len-buffer.offset);
				l += (buffer.len - buffer.offset);
				offset = off + l;
				buffer.offset = buffer.len;
				advance();
			}
			else {
				System.arraycopy(buffer.b, buffer.offset, b, offset, len-l);
				buffer.offset += (len-l);
				if (buffer.offset >= buffer.len)
					advance();
				l = len;
				break;
			}
		}
		if (_alive)
		{
	  	return l;
	  }else {
		throw new IOException("Out of stream");
	}
	}
  
	/**
	 * Works once per mark: it rewinds to the marked chunk and offset, then clears the mark, and
	 * without a mark it throws.
	 */
	public synchronized void reset() throws IOException {
		if (marked != null) {
			current = marked;
			current.offset = current.mark;
			marked = null;
  		return;
		}
		throw new IOException("reset to what?");
	}

	/**
	 * Skips only queued bytes, without waiting. Example: n=5 with 3 left in current: it drops
	 * those 3, advances, then moves 2 into the next chunk.
	 */
	public synchronized long skip(long n) throws IOException {
		long skipped=0;
		while(_alive && skipped < n && buffers.size()>0 && current != null) {
			Buffer buffer = current;
			if (n-skipped >= buffer.len-buffer.offset) {
				skipped += (buffer.len - buffer.offset);			
				buffer.offset = buffer.len;
				advance();
			}
			else {
				buffer.offset += (n-skipped);
				skipped = n;
			}
		}
		if (_alive)
      return skipped;
    else
			throw new IOException("Out of stream");
	}
	
  /**
   * readlimit is ignored; a previous mark is dropped by discarding chunks before current, and on
   * an empty queue no mark is set.
   */
  public synchronized void mark(int readlimit) {
    Log.debug("mxchnl["+id+"] mark called");
    // we can safely only keep one mark of the buffers list
    if (marked != null) {
      Buffer b;
			while(buffers.size()>0 && (b = (Buffer) buffers.get(0)) != current) {
				buffers.remove(0);
			}
			marked = null;
    }
    
    if (buffers.size()>0) {
      // current is non-null here, because a non-empty queue always has current set.
      current.mark = current.offset;
      marked = current;
    }
  }
    
	public boolean markSupported() {
		return true;
	}

  /**
   * State persists across calls, so a prefix or body may span several incoming chunks. Example:
   * prefix bytes 00 00 01 02 give cmdlen 258.
   */
  public void stripHeader(byte[] b,int len)
  {
		int offset=0;
   	while(offset<len)
      
      switch(state) {
      case 0: // accumulating header
				header[readin] = ((int) b[offset])&0xff; // unsigned byte
				readin++;
				offset++;
				if (readin==4) {
	  			// got it
    			cmdlen = (header[0]<<24) + (header[1]<<16) + (header[2]<<8) + header[3];
	  			state=1;
	  			readin=0;
				}
				break;
			case 1:
				// Takes whichever is smaller, the chunk's remainder or the frame's. Example:
				// cmdlen 258 with 100 already read and 200 bytes left in the chunk gives 158; the
				// frame completes and the last 42 bytes are parsed as the next prefix.
				int buflen = Math.min(len-offset, cmdlen-readin);
				addBuffer(b,offset,buflen);
				readin += buflen;
				offset += buflen;
				if (readin==cmdlen) {
					// got the whole command
					state=0;
					readin=0;
				}
  		break;
      }
    }
}
