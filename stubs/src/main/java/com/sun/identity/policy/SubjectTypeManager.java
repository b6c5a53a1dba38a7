/* Stand-in for the identity server policy SDK's SubjectTypeManager, written from this project's calls. */
package com.sun.identity.policy;

import com.sun.identity.policy.interfaces.Subject;

public class SubjectTypeManager {
    SubjectTypeManager() {
    }

    public String getSubjectTypeName(Subject subject) {
        return subject instanceof Policy.EntrySubject ? ((Policy.EntrySubject) subject).type : null;
    }
}
