/*
 * Tests how RuleId matches locations and criteria. compareStringToURL takes a location string, a
 * URL and two flags: true and true give the rule behaviour (a wildcard host, any port when none is
 * named, path as a prefix), and false and false give the exception-site behaviour (no wildcard,
 * the default port, an equal path). contains reports whether a rule's criteria admit a given
 * RuleId.
 */
package com.sun.deploy.security.ruleset;

import static org.junit.Assert.*;

import java.net.URL;

import org.junit.Test;

public class RuleIdTest {

    static boolean matches(String location, String url, boolean compareHost, boolean compareSubPath)
            throws Exception {
        // Parses the URL first, so a malformed url string fails before the comparison runs.
        return RuleId.compareStringToURL(location, new URL(url), compareHost, compareSubPath);
    }

    @Test
    public void hostWildcardMatchesDomainAndSubdomains() throws Exception {
        assertTrue(matches("https://*.example.com", "https://example.com/", true, true));
        // Host comparison ignores case and admits subdomains more than one level deep.
        assertTrue(matches("https://*.example.com", "https://A.B.Example.COM/", true, true));
        assertFalse(matches("https://*.example.com", "https://badexample.com/", true, true));
        // A lone * host matches nothing.
        assertFalse(matches("https://*", "https://example.com/", true, true));
        // exception sites take no wildcard
        assertFalse(matches("https://*.example.com", "https://www.example.com/", false, false));
    }

    @Test
    public void protocolAndPort() throws Exception {
        // a location without a protocol matches any
        assertTrue(matches("www.example.com", "http://www.example.com/", true, true));
        assertFalse(matches("https://www.example.com", "http://www.example.com/", true, true));
        // rules: no port matches any port
        assertTrue(matches("https://www.example.com", "https://www.example.com:8443/", true, true));
        // The URL has no port, so https's default 443 is compared with the 443 in the location.
        assertTrue(matches("https://www.example.com:443", "https://www.example.com/", true, true));
        // The location's 8443 differs from the implicit 443.
        assertFalse(matches("https://www.example.com:8443", "https://www.example.com/", true, true));
        // exception sites: no port means the default port
        assertFalse(matches("https://www.example.com", "https://www.example.com:8443/", false, false));
        assertTrue(matches("https://www.example.com", "https://www.example.com:443/", false, false));
    }

    @Test
    public void pathIsAPrefixAfterDecodingAndNormalizing() throws Exception {
        assertTrue(matches("https://h.example.com/apps/", "https://h.example.com/apps/a/b.jar", true, true));
        // %61 is decoded to a, so the path becomes /apps/a.jar before the prefix test.
        assertTrue(matches("https://h.example.com/apps/", "https://h.example.com/apps/%61.jar", true, true));
        // The path comparison keeps case, so /Apps is not under /apps/.
        assertFalse(matches("https://h.example.com/apps/", "https://h.example.com/Apps/a.jar", true, true));
        // After normalizing, the path is /admin/, which lies outside /apps/.
        assertFalse(matches("https://h.example.com/apps/", "https://h.example.com/apps/../admin/", true, true));
        // without sub-path comparison the path must be equal
        assertTrue(matches("https://h.example.com/a/b", "https://h.example.com/a/b", false, false));
        assertFalse(matches("https://h.example.com/a/b", "https://h.example.com/a/b/c", false, false));

        // An encoded dot-dot, an encoded slash, an encoded percent sign and an encoded backslash
        // each make the comparison throw SecurityException and not just return false.
        String[] unsupported = { "/apps/%2e%2e/admin", "/apps%2Fadmin", "/apps/%25", "/apps/%5cx" };
        for (int i = 0; i < unsupported.length; i++) {
            try {
                matches("https://h.example.com/apps/", "https://h.example.com" + unsupported[i], true, true);
                fail(unsupported[i]);
            } catch (SecurityException e) {
                // refused
            }
        }
    }

    // the criteria of a rule
    static RuleId rule(String title, String location, String certHash) {
        // The certificate hash takes the fourth argument, where other calls pass a URL.
        return new RuleId(title, location, null, certHash, null, null);
    }

    @Test
    public void docbaseIdMatchesOnlyPlainLocationRules() {
        // An id built from only a document base has no title and no certificate, so any rule that
        // names either cannot match it.
        RuleId docbase = new RuleId("https://www.example.com/apps/page.html");
        assertTrue(rule(null, "https://www.example.com/apps/", null).contains(docbase));
        // A rule with no criteria at all admits any id.
        assertTrue(rule(null, null, null).contains(docbase));
        assertFalse(rule("App", "https://www.example.com/", null).contains(docbase));
        assertFalse(rule(null, "https://www.example.com/", "AB").contains(docbase));
        // The location matches neither host nor wildcard.
        assertFalse(rule(null, "https://other.example.com/", null).contains(docbase));
        // a rule location never matches an artifact of unknown location
        RuleId unknown = new RuleId("App", null, null, (URL) null, null, null);
        assertFalse(rule("App", "https://www.example.com/", null).contains(unknown));
        assertTrue(rule("App", null, null).contains(unknown));
    }
}
