/* Stand-in for the identity server policy SDK's PolicyEvaluator, written from this project's calls: it joins the action values of the service's rules for a resource, from the policies that apply to the token's user. */
package com.sun.identity.policy;

import com.meltatra.am.sdk.Directory;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PolicyEvaluator {
    private final String service;

    public PolicyEvaluator(String service) throws SSOException, PolicyException {
        this.service = service;
    }

    private Set<Rule> rules() {
        Set<Rule> rules = new HashSet<>();
        for (Directory.Entry e : Directory.search(null, "serviceName", service)) {
            if (e.has("objectclass", "policyRule")) rules.add(new Rule(e));
        }
        return rules;
    }

    /** The resources of the service's rules; "---ALL_RESOURCES---" stands for all of them. */
    public Set getProtectedResourcesIgnoreConditions(SSOToken token, String resourceName) throws SSOException, PolicyException {
        Set<String> names = new HashSet<>();
        for (Rule r : rules()) {
            for (String n : r.entry.get("resourceName")) {
                if (resourceName.equals("---ALL_RESOURCES---") || resourceName.equals(n)) names.add(n);
            }
        }
        Set<ProtectedResource> resources = new HashSet<>();
        for (String n : names) resources.add(new ProtectedResource(n));
        return resources;
    }

    public PolicyDecision getPolicyDecision(SSOToken token, String resourceName, Set actionNames, Map env) throws SSOException, PolicyException {
        String user = token.getPrincipal().getName();
        Map<String, ActionDecision> decisions = new HashMap<>();
        for (Rule r : rules()) {
            if (!r.entry.has("resourceName", resourceName) || !new Policy(Directory.parent(r.entry.dn)).appliesTo(user)) continue;
            Map values = r.getActionValues();
            for (Object a : actionNames) {
                if (values.containsKey(a)) decisions.computeIfAbsent((String) a, ActionDecision::new).values.addAll((Set) values.get(a));
            }
        }
        return new PolicyDecision(decisions);
    }
}
