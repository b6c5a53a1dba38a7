/* Stand-in for the identity server policy SDK's Subject, written from this project's calls. */
package com.sun.identity.policy.interfaces;

import java.util.Set;

public interface Subject {
    Set getValues();
}
