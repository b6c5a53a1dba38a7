/* Stand-in for the identity server SDK's SMSException, written from this project's calls. */
package com.sun.identity.sm;

public class SMSException extends Exception {
    public SMSException(String message) { super(message); }
}
