/*
 * Implements the server's Realm on two text files in the config directory. The group file holds
 * one "id:display name" line per group. The user file holds "uid:password:display name:group list"
 * lines, and passwords are compared exactly as stored. resync loads both files into three
 * hashtables and rereads them only when a file's timestamp advances and no in-memory change is
 * pending. Lookups, search and authenticate read those tables, while the add, delete and
 * setPassword methods change them and set the flag that suspends reloading. saveOut writes the
 * tables back to the files. Group membership is held only inside the group objects. Several Realm
 * methods return fixed values.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.WildCardPattern;
import com.sun.im.provider.ConferenceStorageProvider;
import com.sun.im.provider.NewsStorageProvider;
import com.sun.im.provider.PolicyProvider;
import com.sun.im.provider.Realm;
import com.sun.im.provider.RealmException;
import com.sun.im.provider.RealmSearchResults;
import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class PasswordFileRealm implements Realm {

	/**
	 * Does nothing; the loaded tables are left as they are.
	 */
	public void stop() {
	}
	/**
	 * Property key under which authenticate copies the matched password onto the user object it
	 * returns.
	 */
	static final String PASSWORD_PROP = "userPassword";

	private static final String userFileName = "passwd";  //file storing user list
    private static final String groupFileName = "group";  //file storing group list

    /**
     * Maps a group id to its NMSGroup; it is also the only record of which users belong to which
     * group.
     */
    private Hashtable groupHT = null;                       //Store group
    /**
     * Maps a user name to its LocalUser; it stays null until the first resync, and the lazy-load
     * checks test it.
     */
    private Hashtable userHT = null;                        //Store user
    /**
     * Maps a user name to its password, either as read from the file or as set later.
     */
    private Hashtable passwordHT = null;                    //Store user/password

    /**
     * Compared with File.lastModified in readIn; it starts at 0, so the first load parses the
     * files.
     */
    long 	um;      //User file last modified time
    long 	gm;      //Group file last modified time

    //set when the in-memory data has been changed; reloading from the files
    //is skipped while it is set.
    private boolean mod = false;

    /**
     * Creates the tables only on the first call and then reloads. Errors such as a bad line, an
     * '@' in a uid or an I/O failure are logged and swallowed, so after a failure the tables may
     * be partly filled.
     */
    public synchronized void resync() {
        try {
            if (userHT == null) {
                passwordHT = new Hashtable();
                userHT = new Hashtable();
                groupHT = new Hashtable();
            }
            readIn();
        } catch (Exception e) {
            Log.error("[PasswordFile] Reload password files failed " +e);
        }
    }

    /**
     *  Expand the Group given.
     *
     * @param nlg The group to be expanded.
     * @return The members of the group.
     * @throws RealmException if the group is not found.
     */
    public CollaborationPrincipal[] expandGroup(CollaborationPrincipal principal, CollaborationGroup nlg) throws RealmException {
        // The group is looked up by its name, but the error message reports its UID.
        NMSGroup g = getGroup(nlg.getName());
        if (g != null) {
            return (CollaborationPrincipal[])g.getMembers();
        } else {
            throw new RealmException("[PasswordFile] " + nlg.getUID() + " not found.");
        }
    }

    public CollaborationGroup getGroup(String dn, String domainName) {
        return null;
    }

    /**
     * The principal is ignored; the group comes from the loaded table, which is loaded first if
     * needed.
     */
    public CollaborationGroup getGroup(CollaborationPrincipal principal, String uid) throws RealmException {
        return getGroup(uid);
    }


    /**
     * Only the principal's domain name is passed on, and the String overload does not use it.
     */
    public CollaborationPrincipal getPrincipal(CollaborationPrincipal principal, String uid) throws RealmException {
    	return getPrincipal(principal.getDomainName(), uid);
    }

    /**
     * Gets a user from the password file by the local part of the uid.
     */
    public CollaborationPrincipal getPrincipal(String searchBase, String uid) throws RealmException {
        // searchBase is unused; the table is keyed by names without '@', which readIn enforces.
        return getUser(StringUtility.getLocalPartFromAddress(uid));
    }

    /**
     * Authenticate a user using his password.
     * Returns the user if the password matches, otherwise null
     * (also when the user is not found).
     */
    public CollaborationPrincipal authenticate(String name, String possiblePass) throws RealmException {
    	// The name is looked up exactly as given. Every failure ends in null. An unknown name
    	// throws a RealmException, which the catch below logs before falling through to return
    	// null. A user with no stored password ends the same way, because realPass.equals then
    	// throws.
    	try {
            LocalUser u = getUser(name);
            if (u != null) {
            	String realPass = getPassword(name);
            	if (realPass.equals(possiblePass)) {
            		Log.debug("[PasswordFile] authenticated " + name + " using password file");
            		// The returned object is the shared LocalUser from userHT, so the password
            		// stays on it for later lookups as well.
            		u.setProperty(PASSWORD_PROP,realPass);
                    return u;
            	} else {
            		Log.info("[PasswordFile] authentication failed for " + name);
            	}
            } else {
                throw new RealmException("[PasswordFile] "+name+" not found.");
            }
        } catch (Exception e) {
        	Log.printStackTrace(e);
        	Log.error("[PasswordFile] error while authenticating "+name+" : " + e.toString());
        }
        return null;
    }

    /**
     * Matches the case-insensitive wildcard pattern against each principal's display name, or
     * against its name when byid is true. A LinkedList is returned so the caller can append to it.
     */
    private List _searchPrincipals(String pattern,Map principals, boolean byid) {
        LinkedList found = new LinkedList();

        WildCardPattern wcp = new WildCardPattern(pattern);
        java.util.Iterator i = principals.values().iterator();
        while (i.hasNext()) {
            IMPrincipal p = (IMPrincipal) i.next();
            if (!byid) {
                if (wcp.matchIgnoreCase(p.getDisplayName()))
                    found.add(p);
            } else {
                if (wcp.matchIgnoreCase(p.getName()))
                    found.add(p);
            }
        }
        return found;
    }


    public RealmSearchResults search(CollaborationPrincipal principal, String pattern, int attributeType, String filter) {
        // Attribute type 2 switches matching from display names to ids; any other value matches
        // display names.
        boolean byid = attributeType == 2;
        //Ignore principal. in password file realm, all groups and users are related.
        return search(pattern,byid);
    }

    public RealmSearchResults search(String base, String pattern, int attributeType, String filter) {
        boolean byid = attributeType == 2;
        return search(pattern,byid);
    }

    /**
     * Always matches display names; base is unused.
     */
    public RealmSearchResults search(String filter, String base) {
        return search(filter,false);
    }

    /**
     * Users come first in the result, then groups, each in hashtable enumeration order, so the
     * order of results is not fixed.
     */
    private RealmSearchResults search(String pattern, boolean byid) {
        if (userHT == null) {
            resync();
        }
        List v = _searchPrincipals(pattern,userHT,byid);
        v.addAll(_searchPrincipals(pattern,groupHT,byid));
        IMPrincipal p[] = new IMPrincipal[v.size()];
        int i = 0;
        for (Iterator iter = v.iterator();iter.hasNext();) {
            p[i++] = (IMPrincipal)iter.next();
        }
        return new com.meltatra.im.server.SearchReply(2, p);
    }

    /**
     * Loads groups and users from the files; skipped while 'mod' is set.
     */
    private void readIn() throws RealmException, FileNotFoundException, IOException {
        // While in-memory edits are pending the files are not read, so those edits are not
        // replaced by file contents.
        if (mod)
            return;

        // A missing file is created empty, so a first start gives empty tables instead of a
        // FileNotFoundException.
        File uf = new File(NMS.getConfigDir(), userFileName);
        if (!uf.exists())
            uf.createNewFile();
        File gf = new File(NMS.getConfigDir(), groupFileName);
        if (!gf.exists())
            gf.createNewFile();

        //check modification time.  If not changed, simply return.
        long newUserModified = uf.lastModified();
        long newGroupModified = gf.lastModified();
        // The files are reloaded only if either timestamp is newer than the last one seen. The
        // timestamps are recorded before parsing, so a file that fails to parse is not read again
        // until it changes.
        if (newUserModified <= um && newGroupModified <= gm) {
            return;
        } else {
            //update modification time
            um = newUserModified;
            gm = newGroupModified;
        }

        // The tables are cleared in place, so the same Hashtable objects stay in use.
        passwordHT.clear();
        userHT.clear();
        groupHT.clear();

        BufferedReader reader;
        String line;

        //Read group first
        reader = new BufferedReader( new FileReader (gf) );
        try {
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (! line.equals("")) {
                //parse line.
                StringTokenizer st = new StringTokenizer(line, ":");
                String uid, displayname;
                if (st.hasMoreTokens()) {
                    uid = st.nextToken();
                    uid = uid.trim();

                    int n = uid.indexOf('@');
                    if (n != -1)
                    {
                        //It has '@', we assume it is wrong.
                        throw new RealmException("@ is not allowed in group uid "+uid);
                    }

                } else {
                    throw new RealmException("[PasswordFile] Bad format: " + line);
                }

                if (st.hasMoreTokens()) {
                    displayname = st.nextToken();
                    displayname = displayname.trim();
                } else {
                    throw new RealmException("[PasswordFile] Bad format: " + line);
                }

                NMSGroup g = new NMSGroup(uid, NMS.getName(), displayname);
                // A repeated group id replaces the earlier group.
                groupHT.put(uid, g);
            }
        }
        } finally {
            reader.close();
        }

        //Read user next
        reader = new BufferedReader( new FileReader (uf) );
        try {
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (! line.equals("")) {
                //parse line.
                String uid, password, displayname;
                String g;

                //Parse uid
                int lineIndex = 0;
                int findIndex = line.indexOf(":",lineIndex);
                if (findIndex == -1) {
                    throw new RealmException("[PasswordFile] Bad format: " + line);
                }

                uid = line.substring(lineIndex,findIndex);
                lineIndex = findIndex+1;
                uid = uid.trim();
                int n = uid.indexOf('@');
                if (n != -1)
                {
                    //It has '@', we assume it is wrong.
                    throw new RealmException("@ is not allowed in user uid "+uid);
                }

                //Parse Password
                findIndex = line.indexOf(":",lineIndex);
                if (findIndex == -1) {
                    throw new RealmException("[PasswordFile] Bad format: " + line);
                }
                password = line.substring(lineIndex,findIndex);
                lineIndex = findIndex+1;
                password = password.trim();

                //Parse displayname
                findIndex = line.indexOf(":",lineIndex);
                if (findIndex == -1) {
                    throw new RealmException("[PasswordFile] Bad format: " + line);
                }
                displayname = line.substring(lineIndex,findIndex);
                lineIndex = findIndex+1;
                displayname = displayname.trim();

                //Parse groups
                g = line.substring(lineIndex,line.length());
                g = g.trim();

                LocalUser nlu = new LocalUser(uid, NMS.getName(), displayname);

                StringTokenizer gst = new StringTokenizer(g, ",");
                while (gst.hasMoreElements()) {
                    String groupid = gst.nextToken();
                    groupid = groupid.trim();
                    // Group ids that are not in the group file are skipped without error; groupHT
                    // already exists, so this lookup does not trigger a reload.
                    NMSGroup ng = getGroup(groupid);
                    if (ng != null) {
                        ng.addMember(nlu);
                    }
                }
                // If a uid appears twice, the later line replaces the user and password, but the
                // earlier LocalUser stays in any group it joined.
                passwordHT.put(uid,password);
                userHT.put(uid, nlu);
                Log.debug("Loaded user from password files: "+nlu.getUID());
            }
        }
        } finally {
            reader.close();
        }
    }

    /**
     * Writes groups and users back to the files.
     */
    public boolean saveOut() {
        // Each file is truncated and rewritten from the tables. If writing the user file fails,
        // the group file has already been replaced, and false is returned.
        try {
            File f = new File(NMS.getConfigDir(), groupFileName);
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(f)));
            try {
            Enumeration e = groupHT.elements();
            while (e.hasMoreElements()) {
                NMSGroup g = (NMSGroup)(e.nextElement());
                out.println(g.getName() + ":" + g.getDisplayName());
            }
            } finally {
                out.close();
            }


            f = new File(NMS.getConfigDir(), userFileName);
            out = new PrintWriter(new BufferedWriter(new FileWriter(f)));
            try {
            Enumeration e1 = userHT.elements();
            while (e1.hasMoreElements()) {
                LocalUser u = (LocalUser)(e1.nextElement());
                String pass = getPassword(u.getName());
                // A user without a stored password, for example one added by addUser, gets an
                // empty password field.
                if (pass == null) pass = "";

                //Find the groups that u is in, and write them.
                String groupsString = "";
                // Membership is recovered by asking every group about this user, so saving costs
                // one check per user and group pair.
                NMSGroup g[] = getGroups();
                for (int i=0;i<g.length;i++) {
                    if (g[i].hasMember(u)) {
                        if (!groupsString.equals(""))
                            groupsString = groupsString+",";
                        groupsString = groupsString+g[i].getName();
                    }
                }

                // Uses the layout readIn parses; a user in no group ends with a trailing colon, as
                // in "bob:pw:Bob:".
                out.println(u.getName() + ":" + pass + ":"+u.getDisplayName()+":"+groupsString);
            }

            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            Log.error("[PasswordFile] Save failed: "+e.toString());
            return false;
        }
    }

    public boolean isMemberOfGroup(CollaborationPrincipal p, CollaborationGroup g) throws RealmException  {
        	// Always false, whatever the principal and group.
        	return false;
    }

    //return the new group.
    public NMSGroup addGroup(String uid, String displayname) throws RealmException {
        // Setting mod keeps readIn from replacing this change until saveOut writes it. An existing
        // group with the same uid is replaced, together with its members.
        mod = true;
        NMSGroup g = new NMSGroup(uid,NMS.getName(),displayname);
        groupHT.put(uid, g);
        return g;
    }

    //return the new user.
    public LocalUser addUser(String uid, String displayname) throws RealmException {
        if (userHT == null) {
            resync();
        }
        // The tables are loaded first; the new user has no password until setPassword is called.
        mod = true;
        LocalUser u = new LocalUser(uid,NMS.getName(),displayname);
        userHT.put(uid, u);
        return u;
    }

    public void deleteGroup(String uid) throws RealmException {
        mod = true;
        // Membership lives in the group object, so users lose this group in the next saveOut.
        groupHT.remove(uid);
    }

    public void deleteUser(String uid) throws RealmException {
        mod = true;
        userHT.remove(uid);
        passwordHT.remove(uid);

        //remove it from all groups
        NMSGroup ga[] = getGroups();
        for (int i=0;i<ga.length;i++) {
            // Removal is by uid string and applies to every group.
            ga[i].removeMember(uid);
        }
    }

    private NMSGroup[] getGroups() throws RealmException {

        return _getNMSGroups();
    }

    private NMSGroup[] _getNMSGroups() {
        // The array is a snapshot sized from the table, filled in enumeration order.
        NMSGroup ret[] = new NMSGroup[groupHT.size()];

        Enumeration e = groupHT.elements();
        int i = 0;
        while (e.hasMoreElements()) {
            NMSGroup g = (NMSGroup)(e.nextElement());
            ret[i++] = g;
        }
        return ret;
    }

    /**
     * These getters share the instance lock with resync, so a lazy first load runs once even when
     * several threads arrive together.
     */
    private synchronized LocalUser getUser(String id) {
        if (userHT == null) {
            resync();
        }

        return (LocalUser)userHT.get(id);
    }
    private synchronized String getPassword(String id) {
        // resync creates passwordHT and userHT together, so testing either one detects the first
        // load.
        if (passwordHT == null) {
            resync();
        }

        return (String)passwordHT.get(id);
    }

    private synchronized NMSGroup getGroup(String id) {
        if (groupHT == null) {
            resync();
        }

        return (NMSGroup)groupHT.get(id);
    }

    private LocalUser[] getUsers() {
        LocalUser ua[] = new LocalUser[userHT.size()];

        Enumeration e = userHT.elements();
        int i = 0;
        while (e.hasMoreElements()) {
            LocalUser u = (LocalUser)(e.nextElement());
            ua[i] = u;
            i++;
        }
        return ua;
    }

    public void setPassword(LocalUser u, String password) {
        // The password is kept in memory only, keyed by the user's name, until saveOut.
        mod = true;
        passwordHT.put(u.getName(), password);
    }

    public String getPassword(LocalUser u) {
        // Unlike the String overload, this reads the table directly and does not trigger a load.
        return (String)passwordHT.get(u.getName());
    }

    public String getSearchBase(IMPrincipal u) throws RealmException {
        return "";
    }

    public String getSearchBase(String domain) throws RealmException {
        return "";
    }

    public CollaborationPrincipal createUser(String uid, String password, Map attributes) throws RealmException {
        // Without "cn", the attributes {"givenname":"Ann","sn":"Lee"} give "Ann Lee"; if either
        // attribute is absent, the word "null" takes its place.
        String displayName = (String) attributes.get("cn");
        if (displayName == null) {
            displayName = (String) attributes.get("givenname") + " " + (String) attributes.get("sn");
        }
        LocalUser nlu = new LocalUser(uid, NMS.getName(), displayName);
        if (userHT == null) {
            resync();
        }
        // The entries are written into the tables without setting mod and then saved at once. An
        // existing user with the same uid is replaced, and if saving fails both entries are
        // removed and a RealmException is thrown.
        passwordHT.put(nlu.getName(), password);
        userHT.put(nlu.getName(), nlu);
        if (!saveOut()) {
            userHT.remove(nlu.getName());
            passwordHT.remove(nlu.getName());
            throw new RealmException("[PasswordFile] Save failed for " + uid);
        }
        return nlu;
    }

    public void removeUser(String uid) throws RealmException {
    }

    public boolean changeUserPassword(String uid, String password) throws RealmException {
        return false;
    }

    public String getUserPassword(CollaborationPrincipal p) {
        // Goes through the private String overload, so the files are loaded first if needed.
        return getPassword(p.getName());
    }

    public UserSettingsStorageProvider getUserSettingsStorageProvider() {
        return UserSettings.get();
    }

    public ConferenceStorageProvider getConferenceStorageProvider() {
        // A new storage object is created on each call.
        return new FileGroupChatStorage();
    }

    public NewsStorageProvider getNewsStorageProvider() {
        // A new storage object is created on each call.
        return new FileNewsStorage();
    }

    /**
     * Created on the first request and then shared by every instance of this realm, since the
     * field is static.
     */
    private static PolicyProvider _policyProvider = null;
    public PolicyProvider getPolicyProvider() {
        if (_policyProvider == null)
            _policyProvider = new IMPolicy(false);
        return _policyProvider;
    }

	public String getDomainName(String searchBase) throws RealmException {
		return "";
	}

	public boolean ignoreDomains() {
		return false;
	}

	protected boolean regisBaseValid() {
		return true;
	}

}
