/*
 * Turns a '*' wildcard string into two anchored regexes, one case-sensitive and one
 * case-insensitive, and reports whether any wildcard was used.
 */
package com.meltatra.im.server.util;

import java.util.regex.Pattern;

/**
 * A search pattern where '*' stands for any run of characters.
 */
public class WildCardPattern {

    /** filter types: any wildcard use, or an exact value */
    private static final int WILDCARD = 1;
    private static final int EXACT = 4;

    private String _pattern;
    private Pattern _regex, _regexIgnoreCase;

    public WildCardPattern(String pattern) {
        // A null pattern becomes "*", which matches every non-null string.
        _pattern = (pattern == null) ? "*" : pattern;
        StringBuffer sb = new StringBuffer();
        // The -1 limit keeps trailing empty parts, so "a*" gives ["a", ""] and the regex still
        // ends in ".*".
        String[] parts = _pattern.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) sb.append(".*");
            sb.append(Pattern.quote(parts[i]));
        }
        _regex = Pattern.compile(sb.toString(), Pattern.DOTALL);
        _regexIgnoreCase = Pattern.compile(sb.toString(), Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    public int getFilterType() {
        return (_pattern.indexOf('*') < 0) ? EXACT : WILDCARD;
    }

    public boolean match(String s) {
        // matches() needs the whole string to fit, so "ab" does not match pattern "a".
        return s != null && _regex.matcher(s).matches();
    }

    public boolean matchIgnoreCase(String s) {
        return s != null && _regexIgnoreCase.matcher(s).matches();
    }
}
