package com.sun.deploy.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A version id such as 1.7.0_45: parts split at '.', '-' or '_'. Two ids are
 * compared part by part, numerically where both parts are numbers and as text
 * otherwise, the shorter padded with "0" parts.
 */
public class VersionID {

    private String id;
    private String[] parts;

    public VersionID(String id) {
        this.id = id;
        ArrayList list = new ArrayList();
        // Delimiters are dropped and runs of them give no empty part: "1.7.0_45" gives 1, 7, 0,
        // 45.
        StringTokenizer st = new StringTokenizer(id, ".-_");
        while (st.hasMoreTokens()) {
            list.add(st.nextToken());
        }
        parts = (String[]) list.toArray(new String[0]);
    }

    private String part(int i) {
        // The padding makes "1.7" equal to "1.7.0".
        return i < parts.length ? parts[i] : "0";
    }

    private static int compareParts(String a, String b) {
        if (isNumber(a) && isNumber(b)) {
            // BigInteger keeps long parts from overflowing; "010" equals "10".
            return new BigInteger(a).compareTo(new BigInteger(b));
        }
        // Text order is by character code, so digits sort before letters: "1.7.0" is less than
        // "1.7.b".
        return a.compareTo(b);
    }

    private static boolean isNumber(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        // An empty part is never a number.
        return s.length() > 0;
    }

    public int compareTo(VersionID other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int c = compareParts(part(i), other.part(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    // true when the first parts of other are those of this id
    public boolean isPrefixOf(VersionID other) {
        // Example: "1.7" is a prefix of "1.7.0_45"; through padding "1.7.0" is also a prefix of
        // "1.7", and an id with no parts is a prefix of every id.
        for (int i = 0; i < parts.length; i++) {
            if (compareParts(parts[i], other.part(i)) != 0) {
                return false;
            }
        }
        return true;
    }

    public String toString() {
        return id;
    }
}
