/* Stand-in for the identity server policy SDK's Rule, written from this project's calls: the action values are the rule entry's attributes other than objectclass, cn, serviceName and resourceName. */
package com.sun.identity.policy;

import com.meltatra.am.sdk.Directory;

import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

public class Rule {
    final Directory.Entry entry;

    Rule(Directory.Entry entry) { this.entry = entry; }

    public Map getActionValues() {
        Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        entry.attrs.forEach((k, v) -> values.put(k, new HashSet<>(v)));
        for (String k : new String[] { "objectclass", "cn", "serviceName", "resourceName" }) values.remove(k);
        return values;
    }
}
