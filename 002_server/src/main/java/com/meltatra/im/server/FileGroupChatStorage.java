/*
 * Keeps conference data on disk. Each conference id gets a directory under a root folder in the
 * server's database directory, holding its affiliations and configuration XML, and a properties
 * file next to that root records which ids exist. The constructor creates the root and loads that
 * id list, migrating it from storage.properties when the list file is missing. create and destroy
 * add or drop ids and rewrite the list at once, while per-id XML goes through save and load. Both
 * of those resolve paths with resolveFile, which rejects names that would leave their directory.
 * The two search methods match wildcard patterns against the local part of the listed ids.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.WildCardPattern;
import com.sun.im.provider.ConferenceStorageProvider;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

/**
 * This implementation of conference storage provider uses file system to store
 * persistent data
 */
public class FileGroupChatStorage implements ConferenceStorageProvider {

    final String         AFFILIATIONS_FILENAME    = "affiliations.xml";
    final String         CONFIGURATION_FILENAME   = "configuration.xml";

    /**
     * Keys are the known conference ids; values are only placeholders ("TBD" from create, or
     * whatever migration produced), and exists and search look at keys alone.
     */
    Properties           _props                   = new Properties();
    /**
     * The list file backing _props; set at the start of load(String), which the constructor runs
     * before any save() can use it.
     */
    File                 _f;
    File                 _rootDir;
    String               _domain;
    String               _subDomain;
    /**
     * Chooses the migration path in migrate(): "muc" and "pubsub" each have one, any other name
     * skips migration.
     */
    String               _migrateName;
  
    public FileGroupChatStorage() {
        this("muc");
    }

    public FileGroupChatStorage(String name) {
        _migrateName = name;
        // The root is <db dir>/<name>; failing to create it is only logged, so the error surfaces
        // later when getDirectory tries to make a conference directory.
        _rootDir = new File(NMS.getDBDir(), name);
        if (!_rootDir.isDirectory()) {
            if (!_rootDir.mkdirs()) {
                Log.error("Unable to create root dir:" + _rootDir.toString());
            }
        }
        Log.debug("[FileGroupChatStorage] root dir = "+_rootDir.toString());
        
        // The id list lives beside the root, not inside it: name "muc" reads muc.properties from
        // the database directory.
        load(name + ".properties");    

        
        // Used by the second search to test an id's domain: with name "muc" on a server named
        // host, _subDomain is "muc." and _domain is "muc.host".
        _subDomain = name + ".";
        _domain = name + "." + NMS.getName();

    }
    
    public String loadAffiliations(String id) throws Exception {
        return load(id, AFFILIATIONS_FILENAME);
    }

    public void saveAffiliations(String id, String xml) throws Exception {
        save(id, xml, AFFILIATIONS_FILENAME);
    }

    public String loadConfiguration(String id) throws Exception {
        return load(id, CONFIGURATION_FILENAME);
    }

    public void saveConfiguration(String id, String xml) throws Exception {
        save(id, xml, CONFIGURATION_FILENAME);
    }

    /**
     * Returns null when the conference directory or the file is absent. Otherwise it decodes the
     * whole file as UTF-8. A file that fails to read is logged and deleted, so the next call sees
     * it as absent and also returns null.
     */
    protected String load(String id, String filename) throws Exception {
        File dir = getDirectory(id, false);
        
        if (!dir.exists()) {
            return null;
        }
        
        File f = resolveFile(dir, filename);
        if (!f.exists()) {
            return null;
        }
        
        InputStreamReader in = null;
        try {
            in = new InputStreamReader(new FileInputStream(f), "UTF-8");
            // UTF-8 never decodes to more chars than it has bytes, so the byte length is a large
            // enough buffer.
            char[] c = new char[(int) f.length()];
            int len = in.read(c, 0, c.length);
            in.close();
            return new String(c, 0, len);
        } catch (Exception e) {
            if (in != null) {
                in.close();
            }
            Log.printStackTrace(e);
            Log.error("Removing corrupted file: " + f.getAbsolutePath());
            f.delete();
            return null;
        }
    }

    /**
     * Creates the conference directory if needed, then writes the XML to a temp file from
     * PlatformUtil and only then renames it onto the target; a failed rename is raised as an
     * exception.
     */
    protected void save(String id, String xml, String filename)
            throws Exception {
        File dir = getDirectory(id, true);
        File f = resolveFile(dir, filename);
        File tmpfile = PlatformUtil.getTempFile(f);
        FileOutputStream os = new FileOutputStream(tmpfile);
        try {
            os.write(xml.getBytes("UTF-8"));
        } finally {
            os.close();
        }
        if (!PlatformUtil.renameTempFile(tmpfile, f)) {
            throw new Exception("Failed to rename " + tmpfile.getAbsolutePath()
                    + " to " + f.getAbsolutePath());
        }
        Log.debug(
                "FileGroupChatStorage: Saved " + f.getAbsolutePath());
    }

    /**
     * Synchronized with create so that changes to _props and rewrites of the list file do not
     * interleave; the directory goes first, then the id, then the list is saved.
     */
    public synchronized void destroy(String id) throws Exception {
        File dir = getDirectory(id, false);
        if (dir.exists()) {
            removeDirectory(dir);
        }
        _props.remove(id);
        save();
    }

    /**
     * Ids in the server's own domain map to their local part, others to the full id: on a server
     * named host, "room@host" uses directory "room" and "room@other" uses "room@other". With
     * create false a missing directory is still returned, so callers must check exists(); an
     * existing non-directory raises an exception.
     */
    File getDirectory(String id, boolean create) throws Exception {
        String name = id;
        if (StringUtility.getDomainFromAddress(id, NMS.getName())
                .equalsIgnoreCase(NMS.getName())) {
            name = StringUtility.getLocalPartFromAddress(id);
        }

        File dir = resolveFile(_rootDir, name);
        if (!dir.exists()) {
            if (create) {
                if (!dir.mkdirs()) {
                    throw new Exception("Failed to create directory: " + dir);
                }
            } 
        } else {
            if (!dir.isDirectory()) {
                throw new Exception("Not a directory: " + dir.toString());
            }
        }
        
        return dir;
    }

    /**
     * Compares canonical paths so the result must sit directly inside dir: with dir /db/muc,
     * "../x" resolves under /db and "a/b" under /db/muc/a, and both raise IOException. A null dir
     * is checked against the current directory.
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
     * Depth-first: contents are deleted before the directory itself because File.delete only
     * removes empty directories. Failed deletes are ignored.
     */
    void removeDirectory(File dir) {
        File[] file = dir.listFiles();
        for (int i = 0; i < file.length; i++) {
            if (file[i].isDirectory()) {
                removeDirectory(file[i]);
            } else {
                file[i].delete();
            }
        }
        dir.delete();
    } 
    

    /**
     * A missing list file triggers migration; any failure is logged as a warning and the storage
     * starts with whatever _props holds.
     */
    void load(String filename) {

        try {
            _f = new File(NMS.getDBDir(), filename);
            Log.debug("[FileGroupChatStorage] loaded "+_f.toString());
            if (!_f.exists()) {
                migrate();
            } else {
                FileInputStream is = new FileInputStream(_f);
                try {
                    _props.load(is);
                } finally {
                    is.close();
                }
                
                Log.debug("[FileGroupChatStorage] loaded "+_f.toString());

            }
                
            
        } catch (Exception e) {
            Log.warning("Could not load room list: " + e.toString());
        }
    }
    
    /**
     * Without storage.properties in the database directory nothing happens and the list stays
     * empty. Otherwise MigrateRoster converts it for "muc" or "pubsub", the result replaces _props
     * and is saved at once, so the next start reads the new file instead of migrating again.
     * Errors are logged, not thrown.
     */
    private void migrate() throws Exception {
        // try to open storage.properties
        File f = null; 
        try {
            f = new File (NMS.getDBDir (), "storage.properties");
            if (!f.exists ()) {
                return;
            }
            FileInputStream is = new FileInputStream(f);
            Properties p = new Properties ();
            try {
                p.load(is);
            } finally {
                is.close();
            }
        
            Log.debug("[FileGroupChatStorage] loaded "+f.toString());
            
            if ("muc".equals (_migrateName)) {
                _props = MigrateRoster.migrateMuc (this, p);
                save ();
            } else if ("pubsub".equals (_migrateName)) {
                _props = MigrateRoster.migratePubsub (this, p);
                save ();
            }
            
            } catch (Exception e) {
                Log.info("[FileGroupChatStorage] Failed to migrate: " + e.toString());
            }
    }

    /**
     * Rewrites the whole list file directly (no temp file); called after every change to _props.
     */
    void save() throws IOException {

        FileOutputStream os = new FileOutputStream(_f);
        try {
            _props.store(os, "persistent rooms");
        } finally {
            os.close();
        }
        Log.debug("[FileGroupChatStorage] saved "+_f.toString());
    }

    public boolean exists(String id) {
        return (_props.get(id) != null); 
    }
    
    /**
     * A duplicate id is only logged: the list is not rewritten and the existing value is kept.
     */
    public synchronized void create (String id) throws Exception {
        
        if (_props.get(id) == null) {
            _props.put (id, "TBD");
            save();
        } else {
        
            Log.debug("[FileGroupChatStorage] adding "+id+" twice");
        }
    }
    
    /**
     * Return all conferences/topics whose local part matches the criteria.
     * A pattern without wildcards is returned as is.
     *
     * @param pattern search criteria
     * @return search matches
     */
    public String[] search(String pattern) {
        
        WildCardPattern wcp = new WildCardPattern(pattern);
        
        // Filter type 4 skips the scan and returns the pattern itself, whether or not it is in
        // _props.
        if (wcp.getFilterType() == 4) {
            String[] a = { pattern };
            
            return a;
        }
        
        LinkedList v = new LinkedList();
        Iterator iter = _props.keySet().iterator();
        
        while (iter.hasNext()) {
            // Only the local part is matched, so ids from different domains with the same local
            // part all match.
            String s = (String) iter.next();
            // check for domain in xep-0045?
            
            if (wcp.match(StringUtility.getLocalPartFromAddress(s))) {
                v.add(s);
            }
        }
        
        if (v.size() > 0) {
            String[] ra  = new String[v.size()];
            int i = 0;
            Iterator iter1 = v.iterator();

            while (iter1.hasNext()) {
                ra[i++] = (String) iter1.next();
            }
            return ra;
        } else {
            // No match yields null rather than an empty array.
            return null;
        }        
    }
    
    /**
     * Return all conferences/topics that match the criteria.
     * User is used to infer the domain name, if useDefaultDomain
     * is set then default domain is used.
     *
     * @param pattern search criteria
     * @param u user requesting the search
     * @param useDefaultDomain search using the default user domain
     *
     * @return search matches
     */
    public String[] search(CollaborationPrincipal u, String pattern, boolean useDefaultDomain) {
        
        Log.debug("[FileGroupChatStorage] searching items matching "+pattern);
        
        String userDomain = null;
        // The domain comes from the server name when useDefaultDomain is set, otherwise from the
        // requesting user.
        if (useDefaultDomain) {
            userDomain = NMS.getName();
        } else {
            userDomain = u.getDomainName();
        }
        
        WildCardPattern wcp = new WildCardPattern(pattern);
        
        if (wcp.getFilterType() == 4) {
            Log.debug("[FileGroupChatStorage] looking for exact match: "+pattern);
            
            if (_props.get(pattern) != null) {
                String[] a = { pattern };
                if (StringUtility.getDomainFromAddress(pattern, _domain).equalsIgnoreCase
                        (_subDomain + userDomain)) {
                    return a;
                }
            }
            return null;
        } 
        
        LinkedList v = new LinkedList();
        Iterator iter = _props.keySet().iterator();
        while (iter.hasNext()) {
            String id = (String) iter.next();
            
            // Ids outside the user's conference domain are dropped before the wildcard is tried on
            // the local part.
            if (StringUtility.getDomainFromAddress(id, _domain).equalsIgnoreCase
                    (_subDomain + userDomain)) {
                
                Log.debug("[FileGroupChatStorage] match "+pattern+" vs "+id);
                
                if (wcp.match(StringUtility.getLocalPartFromAddress(id))) {
                    v.add(id);
                }
            }
        }
        
        if (v.size() > 0) {
            String[] ra = new String[v.size()];
            int i = 0;
            Iterator iter1 = v.iterator();

            while (iter1.hasNext()) {
                ra[i++] = (String) iter1.next();
            }
            return ra;
        } else {
            // As in the other search, no match yields null.
            return null;
        }
        
        
    }

}
