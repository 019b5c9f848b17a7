/*
 * The verdict of a rule that forbids running. Every "never" query answers true, and every
 * multi-click and ask-grant query answers false. Expired certificates are blocked, a permissions
 * manifest is required, and revocation checking is not best effort. Unchecked LiveConnect is
 * refused, and isRuleBlock is true while isRuleRun is false. getBlockString and getException hand
 * back the message and cause given to the constructor.
 */
package com.sun.deploy.security.ruleset;

/**
 * A matched "block" rule, or a rule set that failed to verify or to parse:
 * nothing runs.
 */
public class BlockRule extends DeploymentRuleSet {

    private String message;
    private Exception cause;

    public BlockRule(String message, Exception cause) {
        this.message = message;
        this.cause = cause;
    }

    public boolean isCaSignedNever() {
        return true;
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
        return false;
    }

    public boolean isSSVModeMultiClick() {
        return false;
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
        return true;
    }

    public String getVersionString() {
        return null;
    }

    /**
     * Example's main prints this text after "block: ", so a null message prints as "null".
     */
    public String getBlockString() {
        return message;
    }

    public Exception getException() {
        return cause;
    }

    public boolean isLiveConnectAllowedUnchecked() {
        return false;
    }

    public String toString() {
        return "BlockRule: " + message;
    }
}
