/*
 * The verdict of a rule that lets an application run. Every "never" and multi-click query is
 * false, expired certificates are not blocked, and no permissions manifest is required. Revocation
 * checking is best effort and LiveConnect is allowed unchecked. isRuleRun is true and isRuleBlock
 * false, and getException is always null.
 */
package com.sun.deploy.security.ruleset;

/**
 * A matched "run" rule: the application runs without security prompts.
 */
public class RunRule extends DeploymentRuleSet {

    private String version;
    private String message;

    /**
     * Example's main prints version after "run, version ". message is returned by getBlockString
     * even though isRuleBlock is false.
     */
    public RunRule(String version, String message) {
        this.version = version;
        this.message = message;
    }

    public boolean isCaSignedNever() {
        return false;
    }

    public boolean isSelfSignedNever() {
        return false;
    }

    public boolean isSSVModeNever() {
        return false;
    }

    public boolean isRunLocalAppletsNever() {
        return false;
    }

    public boolean isRunUntrustedNever() {
        return false;
    }

    public boolean isRunUntrustedMultiClick() {
        return false;
    }

    public boolean isSSVModeMultiClick() {
        return false;
    }

    public boolean isRevocationCheckBestEffort() {
        return true;
    }

    public boolean isExpiredBlocked() {
        return false;
    }

    public boolean isPermissionsManifestRequired() {
        return false;
    }

    public boolean isAskGrantShowSet() {
        return false;
    }

    public boolean isAskGrantSelfSignedSet() {
        return false;
    }

    public boolean isRuleRun() {
        return true;
    }

    public boolean isRuleBlock() {
        return false;
    }

    public String getVersionString() {
        return version;
    }

    public String getBlockString() {
        return message;
    }

    public Exception getException() {
        return null;
    }

    public boolean isLiveConnectAllowedUnchecked() {
        return true;
    }

    public String toString() {
        return "RunRule: version " + version;
    }
}
