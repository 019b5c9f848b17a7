/*
 * Holds no state and answers every query with a fixed value. CA-signed code is not refused
 * outright, while self-signed, SSV-mode, local-applet and untrusted runs are all reported as
 * never. The untrusted and SSV-mode cases also report multi-click. Since isRuleRun and isRuleBlock
 * are both false, Example's main falls through to its "default rule" branch. The version, block
 * text and exception are all null.
 */
package com.sun.deploy.security.ruleset;

/**
 * The rule used when no rule of the rule set applies: the secure defaults,
 * decided without prompting the user.
 */
public class DefaultRule extends DeploymentRuleSet {

    /**
     * No fields to set, so every instance answers alike.
     */
    public DefaultRule() {
    }

    public boolean isCaSignedNever() {
        return false;
    }

    public boolean isSelfSignedNever() {
        return true;
    }

    public boolean isSSVModeNever() {
        return true;
    }

    public boolean isRunLocalAppletsNever() {
        return true;
    }

    public boolean isRunUntrustedNever() {
        return true;
    }

    public boolean isRunUntrustedMultiClick() {
        return true;
    }

    public boolean isSSVModeMultiClick() {
        return true;
    }

    public boolean isRevocationCheckBestEffort() {
        return false;
    }

    public boolean isExpiredBlocked() {
        return true;
    }

    public boolean isPermissionsManifestRequired() {
        return true;
    }

    public boolean isAskGrantShowSet() {
        return false;
    }

    public boolean isAskGrantSelfSignedSet() {
        return false;
    }

    public boolean isRuleRun() {
        return false;
    }

    public boolean isRuleBlock() {
        return false;
    }

    public String getVersionString() {
        return null;
    }

    public String getBlockString() {
        return null;
    }

    public Exception getException() {
        return null;
    }

    public boolean isLiveConnectAllowedUnchecked() {
        return false;
    }

    public String toString() {
        return "DefaultRule";
    }
}
