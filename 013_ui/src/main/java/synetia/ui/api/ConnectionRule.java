package synetia.ui.api;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * ConnectionRule prevents Jobs started with this rule from being executed on the same
 * connection at the same time.
 */
public class ConnectionRule implements ISchedulingRule {

  private final String connectionName;

  public ConnectionRule(String sConnectionName) {
    connectionName = sConnectionName;
  }

  public String getConnectionName() {
    return connectionName;
  }

  @Override
  public boolean isConflicting(ISchedulingRule rule) {
    if (rule instanceof ConnectionRule) {
      // Two rules conflict only when both are ConnectionRules with equal names, so jobs on
      // different connections still run in parallel. A null name throws here.
      if (getConnectionName().equals(((ConnectionRule)rule).getConnectionName())) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  @Override
  public boolean contains(ISchedulingRule rule) {
    // A rule contains only itself, so nesting a different ConnectionRule inside a running one is
    // rejected even for the same connection.
    if (rule == this) {
      return true;
    } else {
      return false;
    }
  }

}
