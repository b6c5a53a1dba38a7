/* Stand-in for the identity server policy SDK's ActionDecision, written from this project's calls. */
package com.sun.identity.policy;

import java.util.HashSet;
import java.util.Set;

public class ActionDecision {
    private final String name;
    final Set<String> values = new HashSet<>();

    ActionDecision(String name) { this.name = name; }

    public String getActionName() { return name; }

    public Set getValues() { return values; }
}
