/*
 * Collects the blocks of each in-band byte stream into a temporary file, runs the whole payload
 * through the registered content converters when the stream closes, then sends the result again as
 * newly encoded data packets. openStream creates a Batch keyed by stream ID in _batches, and
 * processData appends each block and keeps the first block's packet as a template. closeStream
 * removes the batch, wraps it in a MessageImpl for the converters, and passes the converted stream
 * to processConvertedMessage. That method base64-encodes the bytes, cuts the text into block-size
 * chunks, sends each chunk in a copy of the template with a rising seq, and queues a close packet
 * last.
 */
package com.meltatra.im.server;

import com.sun.im.provider.ByteStream;
import com.sun.im.provider.ByteStreamBlock;
import com.sun.im.provider.ByteStreamFilter;
import com.sun.im.provider.MessageConverter;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.util.ByteCodec;

public class BatchByteStreamFilter extends ByteStreamFilter {
	
	/**
	 * Temporary files go in the tmp subfolder of the instance var directory, which is created when
	 * the class loads.
	 */
	static File _tmpDir;
	static ByteCodec.Base64Codec base64;
	
	static {
		String dirname = NMS.getInstanceVarDir() + File.separator + "tmp";
		_tmpDir = new File(dirname);
		_tmpDir.mkdirs();
		base64 = new ByteCodec.Base64Codec();
	}
		
	
	/**
	 * This is looked up once at class load, so NMS.get() and its dispatcher must already exist
	 * when this class is first used.
	 */
	private static IBBHandler ibbHandler;
	static {
		ibbHandler = NMS.get().getClientPacketDispatcher().getIBBHandler();
	}
	
	/**
	 * Spools one stream to disk: bytes are written while fos is open, and reading starts by
	 * closing fos, after which append drops any further blocks.
	 */
	class Batch {
		FileOutputStream fos;
		InputStream fis;
		File f;
		Packet packet;
		XMPPByteStream stream;
		Batch(ByteStream stream) throws IOException {
			// deleteOnExit is only a fallback; delete() removes the file as soon as the stream is
			// finished.
			f = File.createTempFile("bbsf", null, _tmpDir);
			f.deleteOnExit();
			fos = new FileOutputStream(f);
			this.stream = (XMPPByteStream)stream;
		}
		long size() {
			return f.length();
		}
		void append(ByteStreamBlock block) throws IOException {
			byte[] b = block.getBytes();
			if (fos != null) {
				fos.write(b,0,b.length);
			}
		}
		/**
		 * Closing the writer first flushes every appended byte, so the reader sees the complete
		 * payload.
		 */
		InputStream getInputStream() throws IOException {
			if (fos != null) {
				fos.close();
				fos = null;
			}
			fis = new FileInputStream(f);
			return fis;
		}
		/**
		 * Errors while closing or deleting are swallowed, so cleanup never throws to its caller.
		 */
		void delete() {
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
				f.delete();
			} catch (Exception e) {}
		}
		/**
		 * Only the first packet is kept, so addresses and the data element template come from the
		 * first block received.
		 */
		void setPacket(Packet p) {
			if (packet == null) {
				packet = p;
			}
		}
		Packet getPacket() {
			return packet;
		}
		XMPPByteStream getStream() {
			return stream;
		}
	}
	
	/**
	 * Message view of one batch that is handed to the converters; _modified starts as the spooled
	 * file, converters can swap it through setContent, and closeStream reads whatever it holds at
	 * the end.
	 */
	class MessageImpl implements Message {
		Batch _batch;
		InputStream _modified;

		MessageImpl(Batch batch) throws IOException {
			_batch = batch;
			_modified = _batch.getInputStream();
		}
		
		/**
		 * Reports the spooled file's length, not the size of any replacement content, and the cast
		 * truncates lengths beyond int range.
		 */
		public int getSize() {
			return (int)_batch.size();
		}
		
		public String getContentID() {
			return null;
		}
		
		public String getContentEncoding() {
			return null;
		}

		public String getContentName() {
			return _batch.getStream().getName();
		}
		
		public InputStream getInputStream() throws CollaborationException {
			return _modified;
		}
		
		public String getContent() throws CollaborationException {
			throw new CollaborationException("binary content - use getInputStream");
		}
		
		public String getContent(String contentType)
			throws CollaborationException {
			throw new CollaborationException("binary content - use getInputStream");
		}
		
		/**
		 * Drains _modified into a fresh temp file, then reads that file back into an array sized
		 * by its length. This consumes the stream, so getInputStream afterwards returns an
		 * exhausted stream unless setContent replaces it. An IOException yields null.
		 */
		public byte[] getBytes(String encoding) throws CollaborationException {
			File f = null;
			FileOutputStream fos = null;
			FileInputStream stream = null;
			try {
				f = File.createTempFile("bbsf", null, _tmpDir);
				f.deleteOnExit();
				fos = new FileOutputStream(f);
				byte[] b = new byte[1024];
				int len=0;
				while((len=_modified.read(b)) != -1) {
					if (fos != null) {
						fos.write(b,0,len);
					}
				}
				fos.close();
				byte ret[] = new byte[(int)f.length()];
				stream = new FileInputStream(f);
				stream.read(ret);
				stream.close();
				return ret;
			} catch (IOException e) {
				return null;
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {}
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (IOException e) {}
				if (f != null) {
					f.delete();
				}
			}
		}
		
		public String getContentType() {
			return "application/octet-stream";
		}
		
		public void setContent(byte[] content, String enc)
			throws CollaborationException {
			_modified = new ByteArrayInputStream(content);
		}
				
		public void setContent(InputStream is, String enc)
			throws CollaborationException {
			_modified = is;
		}
				
		public void setContent(String content)
			throws CollaborationException {
			throw new CollaborationException(
				"binary content - use setContent(byte[]) or "+
				" setContent(InputStream)");
		}
		
		public void setContent(String content, String contentType)
			throws CollaborationException {
			throw new CollaborationException(
				"binary content - use setContent(byte[]) or "+
				" setContent(InputStream)");
		}

		public void clearContent() throws CollaborationException {
			try {
				_modified.skip(_modified.available());
			} catch (IOException ioe) {
				throw new CollaborationException(ioe.toString());
			}
		}
				
		public void setContentType(String contentType)
			throws CollaborationException {
			throw new CollaborationException("Not Supported");
		}
		
		public void setContentName(String name)
			throws CollaborationException {
			throw new CollaborationException("Not Supported");
		}
		
		public void addPart(MessagePart part)
			throws CollaborationException {
			throw new CollaborationException("Not Supported");
		}
		
		public void addRecipient(String destination)
			throws CollaborationException {
			throw new CollaborationException("Not Supported");
		}
		
		public Date getExpirationDate() {
			return null;
		}
		
		public String getHeader(String header) {
			return null;
		}
		
		public String getMessageId() {
			return null;
		}
		
		/**
		 * Both addresses come from the batch's stored packet.
		 */
		public String getOriginator() {
			return _batch.getPacket().getFrom().toString();
		}
		
		/**
		 * The message acts as its own single part.
		 */
		public MessagePart[] getParts() {
			return new MessagePart[] { (MessagePart)this };
		}
		
		public String[] getRecipients() throws CollaborationException {
			return new String[] { _batch.getPacket().getTo().toString() };
		}
		
		public MessagePart newPart() throws CollaborationException {
			throw new CollaborationException("Not Supported");
		}
		
		public void removePart(MessagePart part)
			throws CollaborationException {
			throw new CollaborationException("Not Supported");
		}
		
		public void removeRecipient(String destination)
			throws CollaborationException {
			throw new CollaborationException("Not Supported");
		}
		
		public void sendReply(Message message)
			throws CollaborationException {
			throw new CollaborationException("Not Supported");
		}
		
		public void sendStatus(int status)
			throws CollaborationException {
			throw new CollaborationException("Not Supported");
		}
		
		public void setExpirationDate(Date expireAt)
			throws CollaborationException {
			throw new CollaborationException("Not Supported");
		}
		
		/**
		 * Headers are accepted and discarded rather than rejected.
		 */
		public void setHeader(String header, String value)
			throws CollaborationException {
			return;
		}
		
		public void setOriginator(String originator)
			throws CollaborationException {
			throw new CollaborationException("Not Supported");
		}
	}
	
	/**
	 * Maps a stream ID to its open Batch; Hashtable methods are synchronized.
	 */
	private Hashtable _batches = new Hashtable();
	public BatchByteStreamFilter() {}

	/**
	 * Blocks for unknown stream IDs are ignored. On any failure the batch is deleted and
	 * forgotten, so the stream's later blocks are ignored too and closeStream sends nothing.
	 */
	public void processData(ByteStream stream, ByteStreamBlock block) {
		Batch batch = (Batch) _batches.get(stream.getID());
		try {			
			if (batch != null) {
				batch.append(block);
				batch.setPacket(((XMPPByteStreamBlock)block).getPacket());
			}
		} catch (Exception e) {
			Log.printStackTrace(e);
			if (batch != null) {
				batch.delete();
				_batches.remove(stream.getID());
			}
		}
	}
	
	/**
	 * If the temp file cannot be created, no batch is stored and the whole stream's data is
	 * dropped.
	 */
	public void openStream(String from, String to, ByteStream stream) {
		try {
			Batch batch = new Batch(stream);
			_batches.put(stream.getID(), batch);
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}
	
	public void closeStream(ByteStream stream) {
		// The batch is removed before processing, so a second close for the same ID finds nothing
		// to do.
		Batch batch = (Batch) _batches.remove(stream.getID());
		try {
			if (batch != null) {
				MessageImpl mp = new MessageImpl(batch);
				// A failing converter is logged and skipped, and the remaining converters still
				// run on the same message.
				Iterator i = ContentFilters.conversionIterator();	
				while (i.hasNext()) {
					try {
						((MessageConverter)i.next()).convert(mp);
					} catch (Exception e) {
						Log.printStackTrace(e);
					}
				}
				
				// All data packets are sent from the temp file before the batch is deleted.
				processConvertedMessage(batch, mp.getInputStream());
				
				batch.delete();
			}
		} catch (Exception e) {
			Log.printStackTrace(e);
			if (batch != null) {
				batch.delete();
			}
		}
	}
	
	/**
	 * Example with block-size 4096: each full 1023-byte read adds 1364 characters, so three reads
	 * leave 4092 buffered and the loop continues. The fourth read makes 5456, sends the first 4096
	 * as seq 0 and keeps 1360.
	 */
	private void processConvertedMessage(Batch batch, InputStream is) {
		// 4096 is used when the open element has no block-size attribute or it is not a number.
		int IBB_MESSAGE_SIZE = 4096;
		final XMPPByteStream s = batch.getStream();
		try {
			IBB_MESSAGE_SIZE = Integer.parseInt(
				s.getOpenElement().getAttributeValue("block-size"));
		} catch (Exception e) {
			IBB_MESSAGE_SIZE = 4096;
		}
		StringBuffer buf = new StringBuffer();
		// 1023 is a multiple of 3, so a full read encodes to exactly 1364 base64 characters with
		// no padding.
		byte[] b = new byte[1023];
		int i = 0;
		for(int len=0; len!=-1;) {
			try {
				len = is.read(b);
			} catch (IOException e) {
				Log.printStackTrace(e);
				return;
			}
			int maxsize = IBB_MESSAGE_SIZE;
			// At end of input the remaining text, whatever its length, becomes the last chunk; an
			// empty remainder ends the loop without sending.
			if (len == -1) {
				maxsize = buf.length();
				if (maxsize == 0) {
					break;
				}	
			} else {
				buf.append(base64.encode(b,0,len));
			}
			if (buf.length() < maxsize) {
				continue;
			}
			// Each chunk goes out in a copy of the stored template packet. If that packet has no
			// data element, no more data is sent, but the close is still queued.
			Packet p = (Packet)batch.getPacket().copy();
			StreamElement data = p.getFirstElement(IBBHandler.DATA_NAME);
			if (data==null) {
				break;
			}
			// seq counts up from 0 in sending order.
			data.setAttributeValue("seq",Integer.toString(i++));
			data.clearText();
			data.addText(buf.substring(0, maxsize));
			buf.replace(0, maxsize,"");
			// Each copy gets its own packet ID.
			p.setID(NMS.getUniqueID());
			ibbHandler.sendMessage(s.getSession(),p);
		}
		// queued on the stream's worker, so the close follows the data sent there
		s.getSession().getWorker(s.getID()).addRunnable(new Runnable() {
			public void run() {
				ibbHandler.sendIQ(s.getSession(),s.getClosePacket());
			}
		});
	}
}
