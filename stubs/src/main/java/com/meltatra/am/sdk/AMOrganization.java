/* Stand-in for the identity server SDK's AMOrganization, written from this project's calls: an organization entry of the directory stand-in, with its roles, policies (entries of class policy below it) and registered services. */
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOException;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class AMOrganization {
    private final String dn;

    AMOrganization(String dn) { this.dn = dn; }

    /** Roles whose cn matches the pattern (* as wildcard); level 1 looks only right below the organization. */
    public Set searchRoles(String pattern, int level) throws AMException, SSOException {
        Directory.need(dn);
        Pattern p = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
        Set<String> roles = new HashSet<>();
        for (Directory.Entry e : Directory.search(dn, "objectclass", "nsRoleDefinition")) {
            if ((level != 1 || Directory.norm(dn).equals(Directory.parent(e.dn)))
                    && e.first("cn") != null && p.matcher(e.first("cn")).matches()) roles.add(e.dn);
        }
        return roles;
    }

    public String getStringAttribute(String name) throws AMException, SSOException {
        String v = Directory.need(dn).first(name);
        return v == null ? "" : v;
    }

    public AMTemplate getPolicyTemplate(String service) throws AMException, SSOException {
        Directory.need(dn);
        return new AMTemplate(dn, service, null);
    }

    /** The organization's template of the service, stored as cn=service below it; null if there is none. */
    public AMTemplate getTemplate(String service, int type) throws AMException, SSOException {
        Directory.Entry e = Directory.get("cn=" + service + "," + dn);
        return e == null ? null : new AMTemplate(dn, service, e.dn);
    }

    /** Policies stored below the organization are assigned to it, and go when they are deleted. */
    public void unassignAllPolicies(String service, Set policyDNs) throws AMException, SSOException {
        Directory.need(dn);
    }

    public void deleteAllNamedPolicyTemplates(String policyDN) throws AMException, SSOException {
        Directory.need(policyDN);
        Directory.remove(policyDN);
    }

    public Set getRegisteredServiceNames() throws AMException, SSOException {
        return new HashSet<>(Directory.need(dn).get("sunRegisteredServiceName"));
    }

    public void unregisterService(String service) throws AMException, SSOException {
        Directory.Entry e = Directory.need(dn);
        e.get("sunRegisteredServiceName").removeIf(s -> s.equalsIgnoreCase(service));
        Directory.put(e);
    }
}
