/*
 * Composes the tooltip shown for one job: a header of the connection name, a colon and the job's
 * own text, then localized lines chosen by the job status. Active jobs report where they run and
 * when they started, jobs with status *OUTQ report where they ran and their entered and ended
 * times, jobs with status *JOBQ report their queue and entered time, and any other status gets the
 * header alone. Each optional line is added only when its attribute is non-empty or its date is
 * non-null, and any exception from the job lookups falls back to the bare header.
 */
package synetia.ui.jobs;

import com.ibm.as400.access.Job;
import com.ibm.as400.access.QSYSObjectPathName;

import java.text.DateFormat;

import synetia.common.model.IConnection;
import synetia.i18n.Messages;

import org.apache.commons.lang3.StringUtils;

public class JobToolTipTextComposer {
	/**
	 * Uses the JVM default locale's date and time style, fixed when the class loads.
	 */
	private static DateFormat localeDateFormat = DateFormat.getDateTimeInstance();
	public static String createToolTipText(IConnection connection, Job job) {
		try {
			if (job.getStatus().equals("*ACTIVE")) {
				StringBuilder sb = new StringBuilder();
				sb.append(connection.getName() + ":" + job.toString() + " : ");
				if (StringUtils.isNotEmpty(job.getSubsystem())) {
					sb.append("\n"+String.format(Messages.ui_jobs_ttt_run, retrieveSubsystem(job)));
				}
				// 1004: job queue attribute
				if (StringUtils.isNotEmpty(job.getStringValue(Job.JOB_QUEUE))) {
					if (job.getJobActiveDate() != null) {
						sb.append("\n"+String.format(Messages.ui_jobs_ttt_started_1, retrieveJobQueue(job), localeDateFormat.format(job.getJobActiveDate())));
					} else {
						sb.append("\n"+String.format(Messages.ui_jobs_ttt_started_2, retrieveJobQueue(job)));
					}
				} else {
					if (job.getJobActiveDate() != null) {
						sb.append("\n"+String.format(Messages.ui_jobs_ttt_started_3, localeDateFormat.format(job.getJobActiveDate())));
					}
				}
				return sb.toString();
			} else if (job.getStatus().equals("*OUTQ")) {
				StringBuilder sb = new StringBuilder();
				sb.append(connection.getName() + ":" + job.toString());
				if (StringUtils.isNotEmpty(job.getSubsystem())) {
					sb.append("\n"+String.format(Messages.ui_jobs_ttt_ran, retrieveSubsystem(job)));
				}
				if (StringUtils.isNotEmpty(job.getStringValue(Job.JOB_QUEUE))) {
					if (job.getJobEnterSystemDate() != null) {
						sb.append("\n");
						sb.append(String.format(Messages.ui_jobs_ttt_entered_1, retrieveJobQueue(job), localeDateFormat.format(job.getJobEnterSystemDate())));
					} else {
						sb.append("\n");
						sb.append(String.format(Messages.ui_jobs_ttt_entered_2, retrieveJobQueue(job)));
					}
				} else {
					if (job.getJobEnterSystemDate() != null) {
						sb.append("\n");
						sb.append(String.format(Messages.ui_jobs_ttt_entered_3, localeDateFormat.format(job.getJobEnterSystemDate())));
					}
				}
				if (job.getJobEndedDate() != null) {
					sb.append("\n");
					sb.append(String.format(Messages.ui_jobs_ttt_ended, localeDateFormat.format(job.getJobEndedDate())));
				}
				return sb.toString();
			} else if (job.getStatus().equals("*JOBQ"))  {
				// A null entered date makes format throw here, so the catch below returns the bare
				// header instead.
				return connection.getName() + ":" + job.toString() + " : \n" + String.format(Messages.ui_jobs_ttt_entered_1, retrieveJobQueue(job), localeDateFormat.format(job.getJobEnterSystemDate()));
			} else {
				return connection.getName() + ":" + job.toString();
			}
		} catch (Exception e) {
			return connection.getName() + ":" + job.toString();
		}
	}
	
	/**
	 * Parses the subsystem value as a QSYS path and keeps only its object name, so a path such as
	 * /QSYS.LIB/QUSRWRK.SBS yields QUSRWRK.
	 */
	private static String retrieveSubsystem(final Job job) throws Exception {
		QSYSObjectPathName path = new QSYSObjectPathName(job.getSubsystem());
		return path.getObjectName().trim();
	}
	
	private static String retrieveJobQueue(final Job job) throws Exception {
		// The first 10 characters hold the job queue name
		String value = job.getStringValue(Job.JOB_QUEUE);
		// Values of 10 characters or fewer are only trimmed; a longer value, e.g. one of 20
		// characters, keeps just its first 10, trimmed.
		if (value.length()>10) {
			return value.substring(0, 10).trim();
		} else{
			return value.trim();
		}
	}
}
