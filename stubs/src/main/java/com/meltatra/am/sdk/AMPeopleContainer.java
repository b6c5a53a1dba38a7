/* Stand-in for the identity server SDK's AMPeopleContainer, written from this project's calls: users are created as uid=... entries below it, with the object classes of the services they get. */
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOException;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AMPeopleContainer {
    private final String dn;

    AMPeopleContainer(String dn) { this.dn = dn; }

    /** users maps each uid to its attributes (name to Set of values). */
    public Set createUsers(Map users, Set serviceNames) throws AMException, SSOException {
        Directory.need(dn);
        Set<AMUser> created = new HashSet<>();
        for (Object uid : users.keySet()) {
            Directory.Entry e = new Directory.Entry("uid=" + uid + "," + dn);
            if (Directory.get(e.dn) != null) throw new AMException("User exists: " + e.dn);
            Map attrs = (Map) users.get(uid);
            for (Object k : attrs.keySet()) e.attrs.put((String) k, new LinkedHashSet<String>((Set) attrs.get(k)));
            Set<String> oc = e.attrs.computeIfAbsent("objectclass", k -> new LinkedHashSet<>());
            oc.add("top");
            oc.add("inetorgperson");
            for (Object s : serviceNames) oc.addAll(Directory.need("ou=" + s + ",ou=services").get("serviceObjectClass"));
            e.attrs.computeIfAbsent("uid", k -> new LinkedHashSet<>()).add((String) uid);
            Directory.put(e);
            created.add(new AMUser(e.dn));
        }
        return created;
    }
}
