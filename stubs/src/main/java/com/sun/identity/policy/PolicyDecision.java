/* Stand-in for the identity server policy SDK's PolicyDecision, written from this project's calls. */
package com.sun.identity.policy;

import java.util.Map;

public class PolicyDecision {
    private final Map decisions;

    PolicyDecision(Map decisions) { this.decisions = decisions; }

    public Map getActionDecisions() { return decisions; }
}
