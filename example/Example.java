import com.sun.deploy.panel.ExceptionListDialog;
import com.sun.deploy.security.BlockedException;
import com.sun.deploy.security.ruleset.DeploymentRuleSet;
import com.sun.deploy.security.ruleset.ExceptionRule;
import com.sun.deploy.security.ruleset.RuleId;

import java.net.URL;

import javax.swing.JFrame;

/**
 * The caller's part. With no argument: opens the exception site list dialog.
 * With a document location (and optionally the application's jar location):
 * prints the rule that the deployment rule set gives that application.
 */
public class Example {

    /**
     * With no argument the dialog opens over a bare frame, and the frame is disposed once
     * setVisible returns; with arguments a rule is looked up.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            JFrame frame = new JFrame("Example");
            frame.setSize(200, 100);
            frame.setVisible(true);
            ExceptionListDialog dialog = new ExceptionListDialog(frame, true);
            dialog.setVisible(true);
            frame.dispose();
            return;
        }

        String jar = args.length > 1 ? args[1] : null;
        // Only the document location and, when given, the jar location are known; every other part
        // of the id stays null.
        RuleId id = new RuleId(null, args[0], null, (URL) null, jar, null);
        try {
            DeploymentRuleSet drs = DeploymentRuleSet.findDRS(id);
            // Run and block are tested before the ExceptionRule check, so a rule that answers
            // either prints that answer instead.
            if (drs.isRuleRun()) {
                System.out.println("run, version " + drs.getVersionString());
            } else if (drs.isRuleBlock()) {
                System.out.println("block: " + drs.getBlockString());
            } else if (drs instanceof ExceptionRule) {
                System.out.println("exception rule");
            } else {
                System.out.println("default rule");
            }
        } catch (BlockedException e) {
            System.out.println("blocked: " + e.getMessage());
        }
    }
}
