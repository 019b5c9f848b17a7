/*
 * Tests RuleSetParser on XML held in memory. Small helpers assemble ruleset and rule elements as
 * strings, parse returns the Rule array, and refusal turns a BlockedException into its message, or
 * null when parsing succeeds. Tests then compare that message with the strings ResourceManager
 * gives, covering rule order, the ruleset version, malformed documents, invalid rule ids and the
 * action version.
 */
package com.sun.deploy.security.ruleset;

import static org.junit.Assert.*;

import com.sun.deploy.resources.ResourceManager;
import com.sun.deploy.security.BlockedException;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class RuleSetParserTest {

    static Rule[] parse(String xml) {
        byte[] bytes = xml.getBytes();
        // The byte count is passed along with the stream; getBytes uses the platform charset,
        // which is enough for the ASCII text used here.
        return new RuleSetParser().parse(new ByteArrayInputStream(bytes), bytes.length);
    }

    static String rules(String version, String body) {
        // A null version leaves out the attribute, as the last check of
        // rulesetVersionMustAdmitOnePointZero needs.
        return "<ruleset" + (version == null ? "" : " version=\"" + version + "\"") + ">"
                + body + "</ruleset>";
    }

    static String rule(String id, String action) {
        return "<rule>" + id + action + "</rule>";
    }

    static String refusal(String xml) {
        // Only BlockedException is caught, so any other failure still fails the test.
        try {
            parse(xml);
            return null;
        } catch (BlockedException e) {
            return e.getMessage();
        }
    }

    @Test
    public void parsesRulesInOrder() {
        // The upper-case permission RUN is still read as run.
        Rule[] rs = parse(rules("1.0",
                rule("<id location=\"https://a.example.com/\"/>",
                     "<action permission=\"RUN\" version=\"SECURE-1.7\"/>")
                + rule("<id title=\"App\"><certificate hash=\"" + hash("AB:") + "\"/></id>",
                       "<action permission=\"block\"><message>No &amp; never</message>"
                       + "<message locale=\"xx_YY\">Other</message></action>")));
        assertEquals(2, rs.length);
        assertTrue(rs[0].getAction().isRun());
        assertEquals("SECURE-1.7", rs[0].getAction().getVersionString());
        assertEquals("https://a.example.com/", rs[0].getId().location);
        assertTrue(rs[1].getAction().isBlock());
        // the whole text of the message, not only its last chunk
        assertEquals("No & never", rs[1].getAction().getBlockedMessage());
        // colons are stripped from the certificate hash
        assertEquals(hash("AB"), rs[1].getId().certHash);
    }

    // a SHA-256 hash of 32 bytes written as the given byte
    static String hash(String b) {
        // Repeats b 32 times; hash("AB:") gives 96 characters, which equal hash("AB"), 64
        // characters, once the colons are stripped.
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 32; i++) {
            s.append(b);
        }
        return s.toString();
    }

    @Test
    public void rulesetVersionMustAdmitOnePointZero() {
        String body = rule("<id location=\"https://a.example.com/\"/>", "<action permission=\"run\"/>");
        // Each spec admits 1.0: 1.0+ and 0.9+ as ranges upward, 1.0* as a prefix, a
        // space-separated list with one match, 1.0.0, and 0.5+&1* where both parts hold; &amp; is
        // the XML form of &.
        String[] accepted = { "1.0", "1.0+", "1.0*", "0.9+", "1.0 2.0", "1.0.0", "0.5+&amp;1*" };
        for (int i = 0; i < accepted.length; i++) {
            assertEquals(accepted[i], 1, parse(rules(accepted[i], body)).length);
        }
        // None admits 1.0: 2.0 and 1.1+ start above it, 1.1* has the wrong prefix, 1.0-beta is not
        // 1.0, and in 0.5+&2* the second part fails.
        String[] refused = { "2.0", "1.1+", "1.1*", "1.0-beta", "0.5+&amp;2*" };
        for (int i = 0; i < refused.length; i++) {
            // The expected message embeds the version as the parser sees it, with the entity
            // already decoded.
            assertEquals(ResourceManager.getString("deployment.blocked.ruleset.spec.version",
                    refused[i].replace("&amp;", "&")),
                    refusal(rules(refused[i], body)));
        }
        // A missing version attribute is refused too; only the presence of a message is checked.
        assertNotNull(refusal(rules(null, body)));
    }

    @Test
    public void malformedDocumentIsRefused() {
        String generic = ResourceManager.getString("deployment.blocked.ruleset.exception");
        String id = "<id location=\"https://a.example.com/\"/>";
        // The same generic message covers an unknown permission, a rule with no action, a missing
        // ruleset root, a certificate without a hash, and a document cut off mid-element.
        assertEquals(generic, refusal(rules("1.0", rule(id, "<action permission=\"allow\"/>"))));
        assertEquals(generic, refusal(rules("1.0", "<rule>" + id + "</rule>")));
        assertEquals(generic, refusal("<rule>" + id + "<action permission=\"run\"/></rule>"));
        assertEquals(generic, refusal(rules("1.0", rule("<id><certificate/></id>",
                "<action permission=\"block\"/>"))));
        assertEquals(generic, refusal("<ruleset version=\"1.0\"><rule>"));
    }

    @Test
    public void invalidRuleIsRefused() {
        String invalid = ResourceManager.getString("deployment.blocked.ruleset.invalid.rule");
        String run = "<action permission=\"run\"/>";
        // In order: an ftp location, a title alone, a hash in lower case, a short hash, an empty
        // SHA-1 hash, an empty checksum, an empty title, and a location with a 256-character path.
        String[] ids = {
            "<id location=\"ftp://a.example.com/\"/>",
            "<id title=\"Only a title\"/>",
            "<id><certificate hash=\"" + hash("ab") + "\"/></id>",
            "<id><certificate hash=\"ABCD\"/></id>",
            "<id><certificate hash=\"\" algorithm=\"SHA-1\"/></id>",
            "<id><checksum hash=\"\"/></id>",
            "<id title=\"\" location=\"https://a.example.com/\"/>",
            "<id location=\"https://a.example.com/" + hash("xxxxxxxx") + "\"/>",
        };
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], invalid, refusal(rules("1.0", rule(ids[i], run))));
        }
        // A default rule with only a title is refused just as a run rule with only a title is.
        assertEquals(invalid, refusal(rules("1.0",
                rule("<id title=\"App\"/>", "<action permission=\"default\"/>"))));
        // a bare default rule, and a run rule on a plain http location, are valid
        assertEquals(2, parse(rules("1.0", rule("<id/>", "<action permission=\"default\"/>")
                + rule("<id location=\"http://a.example.com\"/>", run))).length);
    }

    @Test
    public void actionVersionIsChecked() {
        // Action version errors give the generic message, not the invalid-rule one, while
        // SECURE-1.7 passes in parsesRulesInOrder.
        String generic = ResourceManager.getString("deployment.blocked.ruleset.exception");
        String id = "<id location=\"https://a.example.com/\"/>";
        // A SECURE- prefix with nothing after it, with 2.0 after it, or with 1.2 after it.
        String[] refused = { "SECURE-", "SECURE-2.0", "SECURE-1.2" };
        for (int i = 0; i < refused.length; i++) {
            assertEquals(refused[i], generic, refusal(rules("1.0",
                    rule(id, "<action permission=\"run\" version=\"" + refused[i] + "\"/>"))));
        }
    }
}
