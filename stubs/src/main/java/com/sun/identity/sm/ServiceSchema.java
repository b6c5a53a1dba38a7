/* Stand-in for the identity server SDK's ServiceSchema, written from this project's calls. */
package com.sun.identity.sm;

import java.util.HashSet;
import java.util.Set;

public class ServiceSchema {
    private final Set<String> names;

    ServiceSchema(Set<String> names) { this.names = names; }

    public Set getAttributeSchemaNames() { return new HashSet<>(names); }
}
