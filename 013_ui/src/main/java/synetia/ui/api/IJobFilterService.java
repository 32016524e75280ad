/*
 * Declares how job filters are added, updated, removed and listed, overall, per connection or by
 * name, and how jobs matching each filter are retrieved on a timed interval that can be started,
 * stopped and queried.
 */
package synetia.ui.api;

import com.ibm.as400.access.Job;

import java.util.List;

import synetia.common.model.IConnection;

/**
 * The IJobFilterService stores JobFilters and enables retrieval
 * of IBM i job information with a regular interval. 
 */
public interface IJobFilterService {

  public void addJobFilter(JobFilter aFilter);
  
  public void updateJobFilter(JobFilter aFilter);
  
  public void removeJobFilter(JobFilter aFilter);
  
  public void setRetrievalInterval(int iIntervalInSeconds);
  
  public void startRetrieval();
  
  public void stopRetrieval();
  
  public boolean isRetrieving();
  
  public List<JobFilter> listJobFilters();
  
  /**
   * Jobs are kept per filter; setJobs supplies the list for one filter.
   */
  public List<Job> listJobs(JobFilter aFilter);
  
  public List<JobFilter> listJobFilters(IConnection aConnection);
  
  public void setJobs(JobFilter filter, List<Job> jobs);
  
  public void refresh(JobFilter aFilter);

  public JobFilter getJobFilterByName(String sName);
  
}
