package com.sun.deploy.security.ruleset;

/**
 * One rule that exists within a RuleSet.
 * A rule contains an id and its matching action.
 *
 */
public class Rule {

    private RuleId id;
    private RuleAction action;

    public RuleId getId() {
        return id;
    }

    public RuleAction getAction(){
        return action;
    }


    /**
     * getDRS calls getId().contains(...), so id must not be null.
     */
    public Rule(RuleId id, RuleAction action) {
        this.id = id;
        this.action = action;
    }

    public String toString() {
        String s =
            "Rule:"
            + "\n    id:" + id
            + "\n    action:" + action;

        return s;
    }

}
