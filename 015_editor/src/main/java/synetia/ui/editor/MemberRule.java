/*
 * Job scheduling rule keyed by connection name and member path; both must be non-null because
 * isConflicting calls equals on them.
 */
package synetia.ui.editor;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Prevents to have more than one same resource accessed by more jobs at once. 
 */
public class MemberRule implements ISchedulingRule
{
	private final String connectionName;
	private final String memberPath;

	public MemberRule(String connectionName, String memberPath)
	{
		this.connectionName = connectionName;
		this.memberPath = memberPath;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule)
	{
		if (rule instanceof MemberRule)
		{
			// Conflicts only when both connection name and path match exactly, e.g. rules for
			// members A and B on the same connection can run together.
			if (getConnectionName().equals(((MemberRule) rule).getConnectionName()) && getMemberPath().equals(((MemberRule) rule).getMemberPath()))
				return true;
			else
                return false;				
		}
		else if (rule instanceof ConnectionJobRule)
			return ((ConnectionJobRule) rule).getConnectionName().equals(connectionName);

		return false;
	}

	/**
	 * Member rules and connection job rules are always contained.
	 */
	@Override
	public boolean contains(ISchedulingRule rule)
	{
		if (rule instanceof MemberRule)
			return true;
		else if (rule instanceof ConnectionJobRule)
			return true;
		return false;
	}
	
	public String getConnectionName()
	{
		return connectionName;
	}
	
	public String getMemberPath()
	{
		return memberPath;
	}
}
