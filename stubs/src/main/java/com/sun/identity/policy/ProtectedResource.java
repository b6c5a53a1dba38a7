/* Stand-in for the identity server policy SDK's ProtectedResource, written from this project's calls. */
package com.sun.identity.policy;

public class ProtectedResource {
    private final String name;

    ProtectedResource(String name) { this.name = name; }

    public String getResourceName() { return name; }
}
