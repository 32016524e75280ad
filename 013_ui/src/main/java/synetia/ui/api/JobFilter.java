package synetia.ui.api;

import java.util.Objects;

/**
 * Selection criteria for the job list of one connection. A field left null adds no criterion;
 * the job list retriever turns the others into JobList selection criteria. The name identifies the
 * filter per connection, so equals and hashCode use name and connection only.
 */
public class JobFilter {

	public enum JobType {
		Autostart, Batch, Interactive
	}

	public enum JobStatus {
		Active, JobQueue, OutQueue
	}

	public enum JobQueueStatus {
		Held, Ready
	}

	/**
	 * Identifies the filter within its connection; only this and connectionName take part in
	 * equals and hashCode.
	 */
	public String name;

	public String connectionName;

	public String selectionJobName;

	public String selectionUserName;

	public String selectionCurrentUserName;

	public String selectionJobQueue;

	/**
	 * Matched on the client as a case-insensitive part of the job's subsystem name.
	 */
	public String selectionSubsystem;

	public JobType selectionJobType;

	public JobStatus selectionStatus;

	public JobQueueStatus selectionJobQueueStatus;

	@Override
	public int hashCode() {
		return Objects.hash(name, connectionName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// getClass rather than instanceof, so a subclass instance never equals a JobFilter.
		if (obj == null || getClass() != obj.getClass())
			return false;
		JobFilter other = (JobFilter) obj;
		return Objects.equals(name, other.name) && Objects.equals(connectionName, other.connectionName);
	}

	@Override
	public String toString() {
		// null when no name is set.
		return name;
	}
}
