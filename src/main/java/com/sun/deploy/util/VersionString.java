package com.sun.deploy.util;

import java.util.StringTokenizer;

/**
 * A version string: ranges separated by spaces. A range is an id, an id
 * followed by '+' (that id or greater) or by '*' (ids that begin with that
 * id), or several of these joined by '&' (all must hold).
 */
public class VersionString {

    private String versions;

    public VersionString(String versions) {
        this.versions = versions;
    }

    // true when any range holds for id
    public boolean contains(VersionID id) {
        // An empty or all-space string holds for no id.
        StringTokenizer ranges = new StringTokenizer(versions, " ");
        while (ranges.hasMoreTokens()) {
            if (rangeContains(ranges.nextToken(), id)) {
                return true;
            }
        }
        return false;
    }

    private static boolean rangeContains(String range, VersionID id) {
        // A range made only of '&' has no terms and holds for every id.
        StringTokenizer terms = new StringTokenizer(range, "&");
        while (terms.hasMoreTokens()) {
            String term = terms.nextToken();
            boolean holds;
            if (term.endsWith("+")) {
                // Example: the range "1.6+&1.7*" holds for 1.7.0_45 but not for 1.8.
                holds = id.compareTo(new VersionID(term.substring(0, term.length() - 1))) >= 0;
            } else if (term.endsWith("*")) {
                holds = new VersionID(term.substring(0, term.length() - 1)).isPrefixOf(id);
            } else {
                // Padding applies, so "1.7" matches 1.7.0.
                holds = id.compareTo(new VersionID(term)) == 0;
            }
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    public String toString() {
        return versions;
    }
}
