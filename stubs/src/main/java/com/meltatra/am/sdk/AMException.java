/* Stand-in for the identity server SDK's AMException, written from this project's calls. */
package com.meltatra.am.sdk;

public class AMException extends Exception {
    public AMException(String message) { super(message); }
}
