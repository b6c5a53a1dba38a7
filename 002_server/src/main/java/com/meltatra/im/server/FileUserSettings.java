package com.meltatra.im.server;

import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.StringUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Properties;

/**
 * File System based user settings storage 
 */

public class FileUserSettings implements UserSettingsStorageProvider {
    static final String  USERDIR             = "user";

    static final String  USERPROP_FILENAME   = "user.properties";

    static final String  USERACL_FILENAME    = "user.acl";

    static final String  ROSTER_FILENAME     = "roster";
    
    static final String  CONFERENCE_ROSTER_FILENAME     = "conf_roster";
    
    static final String  NEWS_ROSTER_FILENAME     = "news_roster";

    static final String  PRIVACY_FILENAME    = "privacy";

    /**
     * Configured bucket count. A missing or non-numeric value falls back to 251.
     */
    static final String  HASHSIZE            = "iim_server.userdir_hash";

    private static int        hashSize;

    static File rootUserDir = null;

    static DecimalFormat df = new DecimalFormat("0000");
    
    static {        
        ServerConfig sc = ServerConfig.getServerConfig();
        String hash = sc.getSetting(HASHSIZE, "251");
        try {
            hashSize = Integer.parseInt(hash);
        } catch (Exception e) {
            hashSize = 251;
        }

        // create root user directory if it does not exist
        rootUserDir = new File(NMS.getDBDir(), USERDIR);
        if (!rootUserDir.isDirectory()) {
            if (!rootUserDir.mkdirs()) {
                Log.error("Unable to create User Dir :"
                        + rootUserDir.toString());
            }
        }
    }

    /**
     * The bucket always comes from the lowercased local part, so differently cased forms of one
     * user share a bucket. Only foreign-domain users get the full UID as directory name.
     */
    public static File getUserRootDir(CollaborationPrincipal u, boolean create) {
        String local = StringUtility.getLocalPartFromAddress(u.getUID());
        if (u.getDomainName().equalsIgnoreCase(NMS.getName())) {
            return getUserRootDir(local.toLowerCase(), local, create);
        } else {
            return getUserRootDir(local.toLowerCase(), u.getUID(), create);
        }
    }

    public static  File getUserRootDir(String id, boolean create) {
        return getUserRootDir(id, id, create);
    }
    
    private static String encodePath (String s) {
        // directory names are kept in lower case
        return s.toLowerCase();
    }
    
    /**
     * The bucket is |hashin.hashCode()| % hashSize, formatted to four digits; for example, 17
     * gives "0017". The user directory inside it is the lowercased id. Returns null if the
     * directory is absent after the optional create, or if it is not a directory.
     */
    public static File getUserRootDir(String hashin, String id, boolean create) {
    
            
        int added = hashin.hashCode();
        
        added = Math.abs(added) % hashSize;
        String subdir = df.format(added);
        File ret = new File (rootUserDir, subdir);

        ret = new File (ret, encodePath (id));
        if (create && !ret.exists()) {
            ret.mkdirs();
        }
        if (!ret.exists()) {
            return null;
        }
        if (!ret.isDirectory()) {
            return null;
        }
        return ret;
    } 

    /**
     * Accepts only a name that resolves to a direct child of dir, so a namespace containing a
     * separator or ".." raises IOException.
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
     * Values from mod overwrite those in orig. orig is changed in place and returned.
     */
    Properties mergeProperties(Properties orig, Properties mod) {
        Enumeration e = mod.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = mod.get(key);
            orig.put(key, value);
        }
        return orig;
    }

    /**
     * Get a properties object representing the configuration parameters
     * for a user. This data will be used in any SM.
     * @param u user whose properties to get
     */
    public Properties getUserProperties(CollaborationPrincipal u)
            throws IOException {
        Properties p = new Properties();
        File dir = getUserRootDir(u, true);
        if (dir != null) {
            File f = new File(dir, USERPROP_FILENAME);
            if (!f.exists()) {
                return null;
            }
            FileInputStream is = new FileInputStream(f);
            try {
                p.load(is);
            } finally {
                is.close();
            }
        } else {
            Log.debug("Failed to open user directory ");
        }
        return p;
    }

    /**
     * Save given properties as in file system
     * @param newProps
     *            properties to save
     * @param u
     *            user
     * @param merge -
     *            if set persisted properties are updated with ones
     *            passed-in
     * @throws Exception
     */
    public void saveUserProperties(Properties newProps, CollaborationPrincipal u, boolean merge)
            throws IOException, Exception {

        Properties p = newProps;
        // Merge only applies when a file already exists; otherwise newProps is written as given.
        if (merge) {
            Properties old = getUserProperties(u);
            if (old != null) {
                p = mergeProperties(old, newProps);
            }
        }

        // save merged properties
        File f = new File(getUserRootDir(u, true), USERPROP_FILENAME);
        // Temporary file plus rename keeps the old file intact until the new one is complete.
        File tmpfile = PlatformUtil.getTempFile(f);
        FileOutputStream os = new FileOutputStream(tmpfile);
        try {
            p.store(os, u.getDisplayName());
        } finally {
            os.close();
        }
        if (!PlatformUtil.renameTempFile(tmpfile, f)) {
            throw new Exception("Failed to rename " + tmpfile.getAbsolutePath() + " to " + f.getAbsolutePath());
        }
    }

    /**
     * returns user's privacy settings as XML fragment
     * @param user whose privacy settings are to be returned
     */
    public String getPrivacy(CollaborationPrincipal user) throws Exception {
        return getPrivateSettings(user, PRIVACY_FILENAME);
    }

    public String getDynamicPrivacy(CollaborationPrincipal user) throws Exception {
        return null;
    }
                       
    /**
     * saves user's privacy settings as XML fragment
     * @param user whose privacy settings are to be saved
     */
    public void savePrivacy(CollaborationPrincipal user, String xml) throws Exception {
        savePrivateSettings(user, PRIVACY_FILENAME, xml);
    }

    /**
     * returns user's roster settings as XML fragment
     * @param user whose roster is to be returned.
     */
    public String getRoster(CollaborationPrincipal user) throws Exception {
        return getPrivateSettings(user, ROSTER_FILENAME);
    }

    public String getDynamicRoster (CollaborationPrincipal u) throws Exception {
        return null;
    }
    
    /**
     * saves user's roster settings as XML fragment
     */
    public void saveRoster(CollaborationPrincipal user, String roster) throws Exception {
        savePrivateSettings (user, ROSTER_FILENAME, roster);
    }

    /**
     * returns user's news roster settings as XML fragment
     * @param user whose roster is to be returned.
     */
    public String getNewsRoster(CollaborationPrincipal user) throws Exception {
        return getPrivateSettings(user, NEWS_ROSTER_FILENAME);
    }

    public String getDynamicNewsRoster (CollaborationPrincipal u) throws Exception {
        return null;
    }
    
    /**
     * saves user's news roster settings as XML fragment
     */
    public void saveNewsRoster(CollaborationPrincipal user, String roster) throws Exception {
        savePrivateSettings (user, NEWS_ROSTER_FILENAME, roster);
    }

    public boolean hasRoster (CollaborationPrincipal u) throws Exception {
        return hasPrivateSettings (u, ROSTER_FILENAME);
    }
    
    /**
     * Tells whether private settings are stored for the given namespace.
     * @param user whose private settings are checked
     * @param namespace unique name that identifies type of private settings
     */
    public boolean hasPrivateSettings(CollaborationPrincipal user, String namespace) 
        throws Exception {
        // Creates the user directory as a side effect, even though this only checks for a file.
        File dir = getUserRootDir(user, true);
        if (dir == null || !dir.exists ()) {
            return false;
        }
        File f = resolveFile(dir, namespace + ".xml");
        return f.exists();
    }

    /**
     * Depending on implementation, settings are specific to given
     * namespace. Client may want his private data to be stored by server.
     * A good example of such data is user's roster. Each piece of private
     * data is identified by namespace specified by the client.
     * @param user whose private settings are to be returned
     * @param namespace unique name that identifies type of private settings
     */
    public String getPrivateSettings(CollaborationPrincipal user, String namespace) throws Exception {

        // This pseudo-namespace returns the user properties in properties-file text, not XML.
        if ("private_old_user_props".equalsIgnoreCase (namespace)) {
            Properties p = getUserProperties (user);
            if (p == null) {
                return null;
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream ();
            p.store (os, null);
            return os.toString ();
        }
            
        File dir = getUserRootDir(user, true);
        if (dir == null) {
            Log.debug("Failed to open user directory ");
            return null;
        }

        File f = null;
        // This pseudo-namespace reads the ACL file directly, bypassing the ".xml" naming.
        if ("private_old_user_acls".equalsIgnoreCase(namespace)) {
            f = new File(dir, USERACL_FILENAME);
        } else {        
            f = resolveFile(dir, namespace + ".xml");
        }

        if (!f.exists()) {
            
            // for backwards compatibility
            if ("private_storage".equalsIgnoreCase (namespace)) {
                
                f = new File(dir, CONFERENCE_ROSTER_FILENAME + ".xml");
                if (!f.exists()) {
                    return null;
                }
            } else if ("private_sunmsgr".equalsIgnoreCase (namespace)) {
                
                // this is equivalent with getProperties
                f = new File(dir, USERPROP_FILENAME);
                
                if (!f.exists()) {
                    return null;
                }
            
            } else {
                return null;
            }
        }
        InputStreamReader in = null;
        try {
            in = new InputStreamReader(new FileInputStream(f), "UTF-8");
            char[] c = new char[(int) f.length()];
            int len = in.read(c, 0, c.length);
            in.close();
            return new String(c, 0, len);
        } catch (Exception e) {
            if (in != null) {
                in.close();
            }
            Log.printStackTrace(e);
            Log.error("Removing corrupted settings file: " + f.getAbsolutePath());
            f.delete();
            return null;
        }
    }

    public String getDynamicPrivateSettings(CollaborationPrincipal user, String namespace) throws Exception {
        return null;
    }
 
    /**
     * saves user's private settings of the given namespace as XML fragment
     */
    public void savePrivateSettings(CollaborationPrincipal user, String namespace, String xml) 
        throws Exception {
        // Same temporary file plus rename sequence as saveUserProperties.
        File f = resolveFile(getUserRootDir(user, true), namespace + ".xml");
        File tmpfile = PlatformUtil.getTempFile(f);
        FileOutputStream os = new FileOutputStream(tmpfile);
        try {
            os.write(xml.getBytes("UTF-8"));
        } finally {
            os.close();
        }
        if (!PlatformUtil.renameTempFile(tmpfile, f)) {
            throw new Exception("Failed to rename " + tmpfile.getAbsolutePath() + " to " + f.getAbsolutePath());
        }
    }

}
