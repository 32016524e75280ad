package synetia.ui.editor;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * This class represents a scheduling rule for jobs which makes it possible to
 * run several jobs at a time as long as the name of the connection does not
 * match.
 */
public class ConnectionJobRule implements ISchedulingRule {

    private final String connectionName;

    public ConnectionJobRule(String connectionName) {
        this.connectionName = connectionName;
    }

    /**
     * If the name of the connection matches the connection name of the given
     * rule it is a conflicting rule. So that a scheduled job with this rule
     * cannot run until the previous running job had finished.
     *
     * @see org.eclipse.core.runtime.jobs.ISchedulingRule#isConflicting(org.eclipse.core.runtime.jobs.ISchedulingRule)
     */
    public boolean isConflicting(ISchedulingRule rule) {
        if(rule instanceof ConnectionJobRule) {
            // Throws on a null connection name. Rules with different names run concurrently, while
            // rules with the same name serialize jobs.
            if(this.getConnectionName().equals(((ConnectionJobRule) rule).getConnectionName())) {
                return true;
            }

            return false;
        }

        return false;
    }

    public boolean contains(ISchedulingRule rule) {
        // Any ConnectionJobRule is contained, whatever its connection name, so a job holding one
        // rule may begin a nested rule for another connection.
        return rule instanceof ConnectionJobRule;
    }

    public String getConnectionName() {
        return connectionName;
    }

}
