package com.sun.deploy.security.ruleset;

/**
 * This class represents one default Deployment Rule Set for entries on
 * Exception List.
 * <p>
 * The difference between this class and DefaultRule is that security
 * related prompts are changed to prompt user for decision instead
 * of generating auto accept/deny.
 */
public class ExceptionRule extends DefaultRule {

    /**
     * Only the checks overridden below, LiveConnect aside, differ; isCaSignedNever,
     * isSSVModeMultiClick and the remaining ones keep DefaultRule's answers.
     */
    public ExceptionRule() {
        super();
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

    public boolean isRevocationCheckBestEffort() {
        return true;
    }

    /**
     * Expired signatures are left to the user to decide instead of being blocked.
     */
    public boolean isExpiredBlocked() {
        return false;
    }

    public boolean isPermissionsManifestRequired() {
        return false;
    }

    public boolean isAskGrantShowSet() {
        return true;
    }

    public boolean isAskGrantSelfSignedSet() {
        return true;
    }

    // as in DefaultRule, LiveConnect stays checked for entries on the exception list
    public boolean isLiveConnectAllowedUnchecked() {
        return false;
    }

    public String toString() {
        return "ExceptionRule";
    }

}
