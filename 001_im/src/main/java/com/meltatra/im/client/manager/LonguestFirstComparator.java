package com.meltatra.im.client.manager;

import java.util.Comparator;

/**
 * Orders strings longest first, so that a longer shortcut is matched before its prefix.
 */
class LonguestFirstComparator implements Comparator {
    public int compare(Object a, Object b) {
        int d = ((String) b).length() - ((String) a).length();
        return (d != 0) ? d : ((String) a).compareTo((String) b);
    }
}
