package com.meltatra.im.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * System rights of local users when there is no identity server. Each right may have an allow
 * list in <db dir>/acls/<right>.acl, with lines "u:<uid>" (user), "g:<group id>" (group) and
 * "d:true|false" (whether everyone else has the right; false when the line is missing). Without
 * the file every user has the right, except admin, which nobody has.
 * A file is read again when it changes.
 */
public class BooleanAcl {
    private static HashMap _acls = new HashMap();

    public static boolean checkSendAlerts(LocalUser u) { return check("sendalerts", u, true); }

    public static boolean checkRoomsAddDel(LocalUser u) { return check("roomsadddel", u, true); }

    public static boolean checkTopicsAddDel(LocalUser u) { return check("topicsadddel", u, true); }

    public static boolean checkSaveUserSettings(LocalUser u) { return check("saveusersettings", u, true); }

    public static boolean checkAdmin(LocalUser u) { return check("admin", u, false); }

    public static boolean checkWatch(LocalUser u) { return check("watch", u, true); }

    private static boolean check(String right, LocalUser u, boolean def) {
        Acl acl = get(right);
        if (acl == null) return def;
        if (acl.users.contains(u.getName()) || acl.users.contains(u.getUID())) return true;
        for (Iterator i = acl.groups.iterator(); i.hasNext();) {
            try {
                NMSGroup g = RealmManager.getGroup(u, (String) i.next());
                if (g != null && (g.hasMember(u) || RealmManager.isMemberOfGroup(u, g))) return true;
            } catch (Exception e) {
                Log.warning("[BooleanAcl] " + right + ": " + e);
            }
        }
        return acl.def;
    }

    private static synchronized Acl get(String right) {
        File f = new File(new File(NMS.getDBDir(), "acls"), right + ".acl");
        Acl acl = (Acl) _acls.get(right);
        if (!f.exists()) {
            _acls.remove(right);
            return null;
        }
        if (acl != null && acl.modified == f.lastModified()) return acl;
        acl = new Acl();
        acl.modified = f.lastModified();
        try {
            BufferedReader r = new BufferedReader(new FileReader(f));
            for (String line; (line = r.readLine()) != null;) {
                line = line.trim();
                int n = line.indexOf(':');
                if (n < 0) continue;
                String type = line.substring(0, n).trim(), value = line.substring(n + 1).trim();
                if ("u".equals(type)) acl.users.add(value);
                else if ("g".equals(type)) acl.groups.add(value);
                else if ("d".equals(type)) acl.def = "true".equalsIgnoreCase(value);
            }
            r.close();
        } catch (Exception e) {
            Log.error("[BooleanAcl] cannot read " + f + ": " + e);
        }
        _acls.put(right, acl);
        return acl;
    }

    private static class Acl {
        long modified;
        boolean def = false;
        List users = new ArrayList();
        List groups = new ArrayList();
    }
}
