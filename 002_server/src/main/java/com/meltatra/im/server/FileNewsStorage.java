/*
 * Stores news channel messages by reusing the group-chat file storage under the name "pubsub". The
 * id list is therefore pubsub.properties, channel directories sit under pubsub in the database
 * directory, and migration takes the pubsub path. Each message is a file named message id plus
 * ".msg" inside its channel's directory, written and read through the inherited save and load.
 * Listing filters the channel directory by that suffix, and stripping the suffix turns file names
 * back into message ids.
 */
package com.meltatra.im.server;

import com.sun.im.provider.NewsStorageProvider;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Implements interface for storing news channel persistent data.
 * This implementation is based on file system.
 */
public class FileNewsStorage extends FileGroupChatStorage implements
        NewsStorageProvider {

    public static final String MSG_SUFFIX   = ".msg";

    private Map                _newsChannels = new HashMap();

    public FileNewsStorage() {
        super("pubsub");
    }

    /**
     * Inherited save creates the channel directory if needed and writes through a temp file; a
     * message id containing path separators or ".." is rejected by resolveFile.
     */
    public void saveMessage (String id, String msgId, String xml) throws Exception {
        save(id, xml, msgId + MSG_SUFFIX);
    }
    
    /**
     * The directory is not created here; a missing message makes delete return false, which is
     * logged and raised as an exception.
     */
    public void deleteMessage (String id, String msgId) throws Exception {
            
        File f = getDirectory(id, false);
        
        f = resolveFile(f, msgId + MSG_SUFFIX);
        
        if (!f.delete()) {
            Log.error("[FileNewsStorage#deleteMessage:" + id + "] failed to delete message id="
                    + msgId);
            throw new Exception("[FileNewsStorage#deleteMessage:" + id
                    + "] failed to delete message id=" + msgId);
        }
    }

    /**
     * A separate copy because the parent's is private; same rule: the file must sit directly in
     * dir.
     */
    private static File resolveFile(File dir, String name) throws IOException {
        File base = (dir != null) ? dir : new File("");
        File f = new File(dir, name);
        if (!base.getCanonicalFile().equals(f.getCanonicalFile().getParentFile())) {
            throw new IOException("Invalid file name: " + name);
        }
        return f;
    }

    /**
     * Deletes every .msg file and keeps going after a failure, throwing once at the end if any
     * failed. The directory, other files and the id in the list stay; destroy removes those.
     */
    public void deleteMessages(String id) throws Exception {
        
        Log.debug("[FileNewsStorage#deleteMessages: " + id + "]");
        
        String fileNames[] = getMessageFileNames(id);
        boolean errorDelete = false;
        
        File f = getDirectory(id, false);
        File msgFile = null;
        for (int i = 0; i < fileNames.length; i++) {
            // These names come from listing this same directory, so they need no resolveFile
            // check.
            msgFile = new File(f, fileNames[i]);
            Log.debug("Deleting the message file : " + fileNames[i]);
            if (!msgFile.delete()) {
                Log.error("delete failed" + id + " " + fileNames[i]);
                errorDelete = true;
            }
        }

        if (errorDelete) {
            throw new Exception("[FileNewsStorage#deleteMessages:" + id
                    + "] failed to delete message(s)");
        }
    }

    public String getMessage(String id, String msgId) throws SAXException,
            Exception {
        // Returns null for a missing message; an unreadable one is deleted by the inherited load.
        return load(id, msgId + MSG_SUFFIX);
    }
    
    public String[] getMessageIds(String id) throws Exception {
        ArrayList al = new ArrayList();
        String item = null;

        // open the directory
        File f = getDirectory(id, false);
        String filenames[] = getMessageFileNames(id);
        String messageIds[] = new String[filenames.length];

        for (int i = 0; i < filenames.length; i++) {
            item = filenames[i];
            // Strips the suffix: "42.msg" becomes "42". The order is that of File.list, which is
            // unspecified.
            messageIds[i] = item.substring(0, item.length() - MSG_SUFFIX.length());
        }
        return messageIds;
    }

    private String[] getMessageFileNames(String id) throws Exception {

        // File.list returns bare names, in no fixed order, and null when the path is not a
        // readable directory.
        File f = getDirectory(id, false);
        String filenames[] = null;

        // get the list of messages in the directory.
        filenames = f.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(MSG_SUFFIX);
            }
        });
        return filenames;
    }


    /**
     * Channels in the server's own domain are stored by node name, others by UID.
     */
    protected String getStorageName(NewsChannel nc) {
        String name = null;

        // if nc in local domain then we use node name 
        // otherwise uid

        if (nc.getJID().getDomain().equalsIgnoreCase(NMS.getName())) {
            name = nc.getName();
        } else {
            name = nc.getUID();
        }
        return name;
    }

    }
