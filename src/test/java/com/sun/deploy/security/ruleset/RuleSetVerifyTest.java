/*
 * Tests the signature check on the rule-set jar. The class setup builds a trusted CA and a
 * CA-signed signer once. Each test makes a jar that breaks one condition and passes it to
 * verifyRuleSetFile, and verifyMessage turns the resulting BlockedException into its message, or
 * null when the check passes. One test installs an unsigned rule set and shows that findDRS then
 * answers with a block.
 */
package com.sun.deploy.security.ruleset;

import static org.junit.Assert.*;

import com.sun.deploy.resources.ResourceManager;
import com.sun.deploy.security.BlockedException;

import java.io.File;
import java.net.URL;
import java.security.cert.CertificateExpiredException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The signature check of the rule set jar: only a jar signed through a trusted CA,
 * in date and holding ruleset.xml is used.
 */
public class RuleSetVerifyTest {

    /**
     * A minimal rule set that parses: version 1.0 with one run rule.
     */
    static final String XML = "<ruleset version=\"1.0\">"
            + "<rule><id location=\"https://www.example.com/\"/><action permission=\"run\"/></rule>"
            + "</ruleset>";

    static TestKeys keys;

    @BeforeClass
    public static void makeKeys() throws Exception {
        keys = new TestKeys();
        keys.makeCA();
        keys.makeCASigned("signer", "-1d", 3650);
    }

    static String verifyMessage(File jar) {
        try {
            DeploymentRuleSet.verifyRuleSetFile(jar);
            return null;
        } catch (BlockedException e) {
            return e.getMessage();
        }
    }

    @Test
    public void unsignedRuleSetBlocksEveryLookup() throws Exception {
        File unsigned = keys.jar("unsigned.jar", "ruleset.xml", XML);
        // The result is not checked; the lookup below shows that the file that cannot be validated
        // turns into a block.
        DeploymentRuleSet.installRuleSetFile(unsigned);

        DeploymentRuleSet drs = DeploymentRuleSet.findDRS(
                new RuleId(null, "https://www.example.com/", null, (URL) null, null, null));
        assertTrue(drs instanceof BlockRule);
        assertEquals(ResourceManager.getMessage("deployment.cannot.validate"), drs.getBlockString());
        // The block keeps the BlockedException raised by the check, reachable through
        // getException.
        assertTrue(drs.getException() instanceof BlockedException);
    }

    @Test
    public void eachFailureHasItsOwnMessage() throws Exception {
        // Its certificate does not chain to the CA in trusted.cacerts.
        keys.makeSelfSigned("self");
        File selfSigned = keys.sign(keys.jar("self.jar", "ruleset.xml", XML), "self");
        assertEquals(ResourceManager.getMessage("deployment.cannot.validate.selfsigned"),
                verifyMessage(selfSigned));

        // Signed through the trusted CA but holding other.xml instead of ruleset.xml.
        File noRuleSet = keys.sign(keys.jar("empty.jar", "other.xml", XML), "signer");
        assertEquals(ResourceManager.getMessage("deployment.invalid.ruleset"),
                verifyMessage(noRuleSet));

        File notAJar = keys.jar("broken.jar", "ruleset.xml", XML);
        // Overwrites the jar with plain text, so it cannot be read as a jar at all.
        java.nio.file.Files.write(notAJar.toPath(), "not a jar".getBytes());
        assertEquals(ResourceManager.getMessage("deployment.cannot.validate.exception"),
                verifyMessage(notAJar));
    }

    @Test
    public void expiredSignerIsRefusedWithItsCause() throws Exception {
        // Started 400 days back and valid for 30, so it ended about 370 days ago.
        keys.makeCASigned("expired", "-400d", 30);
        File expired = keys.sign(keys.jar("expired.jar", "ruleset.xml", XML), "expired");
        try {
            DeploymentRuleSet.verifyRuleSetFile(expired);
            fail("an expired signer is refused");
        } catch (BlockedException e) {
            assertEquals(ResourceManager.getMessage("deployment.cannot.validate.expired"), e.getMessage());
            // The certificate error is kept as the cause.
            assertTrue(e.getCause() instanceof CertificateExpiredException);
        }
    }
}
