/* Stand-in for the identity server policy SDK's PolicyException, written from this project's calls. */
package com.sun.identity.policy;

public class PolicyException extends Exception {
    public PolicyException(String message) { super(message); }
}
