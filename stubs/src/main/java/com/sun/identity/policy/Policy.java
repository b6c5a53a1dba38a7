/* Stand-in for the identity server policy SDK's Policy, written from this project's calls: an entry of class policy in the directory stand-in, its rules (class policyRule) and subjects (class policySubject) being the cn=<name> entries right below it. */
package com.sun.identity.policy;

import com.meltatra.am.sdk.Directory;
import com.sun.identity.policy.interfaces.Subject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Policy {
    static class EntrySubject implements Subject {
        final String type;
        final Set<String> values;
        EntrySubject(Directory.Entry e) { type = e.first("subjectType"); values = new HashSet<>(e.get("subjectValue")); }
        public Set getValues() { return new HashSet<>(values); }
    }

    private final String dn;

    Policy(String dn) { this.dn = dn; }

    private Directory.Entry child(String name, String objectclass) throws PolicyException {
        Directory.Entry e = Directory.get("cn=" + name + "," + dn);
        if (e == null || !e.has("objectclass", objectclass)) throw new PolicyException("No " + objectclass + " " + name + " in " + dn);
        return e;
    }

    public Rule getRule(String name) throws PolicyException {
        return new Rule(child(name, "policyRule"));
    }

    public Set getSubjectNames() {
        Set<String> names = new HashSet<>();
        for (Directory.Entry e : Directory.search(dn, "objectclass", "policySubject")) names.add(e.first("cn"));
        return names;
    }

    public Subject getSubject(String name) throws PolicyException {
        return new EntrySubject(child(name, "policySubject"));
    }

    /** True when the policy has no subjects, or a subject without values, or one naming the user or one of its roles. */
    boolean appliesTo(String userDN) {
        Directory.Entry user = Directory.get(userDN);
        List<Directory.Entry> subjects = Directory.search(dn, "objectclass", "policySubject");
        for (Directory.Entry s : subjects) {
            if (s.get("subjectValue").isEmpty()) return true;
            for (String v : s.get("subjectValue")) {
                if (v.equalsIgnoreCase(userDN) || (user != null && user.has("nsRoleDN", v))) return true;
            }
        }
        return subjects.isEmpty();
    }
}
