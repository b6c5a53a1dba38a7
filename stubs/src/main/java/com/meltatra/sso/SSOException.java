/* Stand-in for the single sign-on SDK's SSOException, written from this project's calls. */
package com.meltatra.sso;

public class SSOException extends Exception {
    public SSOException(String message) { super(message); }
}
