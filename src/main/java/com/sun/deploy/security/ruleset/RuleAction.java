package com.sun.deploy.security.ruleset;

public class RuleAction {
    /**
     * RuleAction just holds the basic rule information from
     * the XML file.  It holds the permission, version, and
     * block strings without parsing the permission into
     * a boolean.
     * <p>
     * To get the actual run/block decision, see DeploymentRuleSet.
     *
     * @see DeploymentRuleSet
     */


    private String permission;
    /**
     * Passed to RunRule as its version string.
     */
    private String version;
    private String message;

    public RuleAction (String permission, String version, String message) {
        this.permission = permission;
        this.version = version;
        this.message = message;
    }

    /**
     * Matching ignores case, so "RUN" and "Run" both count; permission must not be null.
     */
    public boolean isRun() {
        return permission.equalsIgnoreCase("run");
    }

    public boolean isBlock() {
        return permission.equalsIgnoreCase("block");
    }

    /**
     * getDRS never calls this; it treats "default" the same as any unrecognized permission.
     */
    public boolean isDefault() {
        return permission.equalsIgnoreCase("default");
    }

    public String getVersionString() {
        return version;
    }

    public String getBlockedMessage() {
        return message;
    }

    public String toString() {
        String s =  "\n        permission: " + permission
                  + "\n        version: " + version
                  + "\n        message: " + message;

        return s;
    }

}
