/* Stand-in for the identity server SDK's AMTemplate, written from this project's calls: a policy template lists the policies of an organization that have rules for the service. */
package com.meltatra.am.sdk;

import java.util.HashSet;
import java.util.Set;

public class AMTemplate {
    private final String orgDN, service, dn;

    AMTemplate(String orgDN, String service, String dn) {
        this.orgDN = orgDN;
        this.service = service;
        this.dn = dn;
    }

    public Set getPolicyNames() throws AMException {
        Set<String> policies = new HashSet<>();
        for (Directory.Entry rule : Directory.search(orgDN, "serviceName", service)) {
            Directory.Entry policy = Directory.get(Directory.parent(rule.dn));
            if (rule.has("objectclass", "policyRule") && policy != null) policies.add(policy.dn);
        }
        if (policies.isEmpty()) throw new AMException("No policies for " + service + " in " + orgDN);
        return policies;
    }

    public void delete() throws AMException {
        Directory.need(dn);
        Directory.remove(dn);
    }
}
