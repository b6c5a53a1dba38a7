/*
 * Keeps a bounded, newest-first list of group chat messages and replays a limited slice of it to a
 * session. Each stored message gets a UTC-stamped delay element when it is recorded. deliver
 * counts how many of the newest records fit the stanza, character and age limits, then sends that
 * many, oldest first. Both methods lock the history, so adding and replaying never interleave.
 */
package com.meltatra.im.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TimeZone;

import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;

public class GroupChatHistory {
    class MessageRecord     {
        Message message;
        long    time;
    
        /**
         * Adds the delay element to the caller's message itself, so the stored object carries its
         * stamp and the session JID each time it is replayed.
         */
        MessageRecord(StreamEndPoint session, Message packet) {
            message = packet;
            Date date = new Date();
            time = date.getTime();
    
            StreamElement delay = session.getDataFactory().createElementNode(NSI_DELAY);
            delay.setAttributeValue("from", session.getJID().toString());
            SimpleDateFormat stampFormat = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
            stampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            delay.setAttributeValue("stamp", stampFormat.format(date));
            message.add(delay);
        }
    }
    
    private static final NSI NSI_DELAY = new NSI("x", "jabber:x:delay");    
    private LinkedList  _messages = new LinkedList();
    private int         _maxSize = 10;

    GroupChatHistory(int maxSize) {
        _maxSize = maxSize;
    }
    
    synchronized void add(StreamEndPoint session, Message packet) {
        // When the list is full, the oldest record at the tail is dropped before the new one goes
        // in front, so the size stays at maxSize.
        if ( _messages.size() >= _maxSize) {
            _messages.removeLast();
        }
        _messages.add(0, new MessageRecord(session, packet));
    }
    
    synchronized void deliver(StreamEndPoint session, int maxStanzas, int maxChars, long delay) 
            throws StreamException {
        long now = System.currentTimeMillis();        
        int n = _messages.size();
        int n2deliver = 0;
        boolean limitChars = maxChars > 0;
        Iterator iter = _messages.iterator();
        while(iter.hasNext()) {
            MessageRecord mrec = (MessageRecord)iter.next();
            boolean deliverIt = false;
            
            // A negative maxStanzas means no stanza limit. With maxStanzas 2, the first two
            // records take it down to 0 and the third breaks, so 2 records are counted.
            if (maxStanzas > 0) {
                maxStanzas--;
            } else if (maxStanzas == 0) {
                break;
            }
            
            // Body lengths add up against the budget. With maxChars 100 and bodies of 40, 50 and
            // 20, the remainder goes 60, 10, -10, so two records qualify.
            if (limitChars) {
                maxChars = maxChars - mrec.message.getBody().length();
                if ( maxChars < 0) {
                    break;
                }
            }

            // Records run from newest to oldest, so the first record older than delay milliseconds
            // ends the count.
            if ((delay  >  0 ) && ((now  - mrec.time) >  delay)) {
                break;
            }

            n2deliver ++;            
        }
        
        Log.debug("[GroupChatHistory] deliver stanzas=" + n2deliver);
        
        if (n2deliver > 0) {
            Packet packets[] = new Packet[n2deliver];
            // Fills the array from its end while walking newest-first, so the oldest chosen
            // message is sent first. Each stored message is readdressed to the requesting session.
            n = n2deliver - 1;
            Iterator deliverIter = _messages.iterator();
            while(deliverIter.hasNext() && (n >= 0)) {
                MessageRecord mrec = (MessageRecord)deliverIter.next();
                mrec.message.setTo(session.getJID());
                packets[n] = mrec.message;
                n--;
            }
            
            session.send(packets);
        }
        
    }    
}
