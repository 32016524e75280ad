/*
 * Holds one event file in memory: its connection, IFS path and creation date, a table of numbered
 * file paths, and a list of entries. Entries are linked back to this object when added, and files
 * can be looked up by id or, through a scan, by path.
 */
package synetia.ui.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import synetia.common.model.IConnection;

public class EventFile {

  private IConnection connection = null;
  
  private String ifsPath = null;
  
  private Date created = null;

  /**
   * Maps numeric file ids to IFS paths; adding an existing id replaces its path.
   */
  private HashMap<Integer, String> fileMap = new HashMap<Integer, String>();
  
  private ArrayList<EventFileEntry> entries = new ArrayList<EventFileEntry>();

  
  public IConnection getConnection() {
    return connection;
  }

  public void setConnection(IConnection connection) {
    this.connection = connection;
  }

  public String getIfsPath() {
    return ifsPath;
  }
  
  public void setIfsPath(String ifsPath) {
    this.ifsPath = ifsPath;
  }
  
  public Date getCreated() {
    return created;
  }
  
  public void setCreated(Date created) {
    this.created = created;
  }
  
  public void addEntry(EventFileEntry entry) {
    // An entry already tied to some event file keeps that link; only unlinked entries are attached
    // here.
    if (entry.getEventFile() == null) {
      entry.setEventFile(this);
    }
    entries.add(entry);
  }
  
  public void removeEntry(EventFileEntry entry) {
    // Removing an entry does not clear its link back to this event file.
    entries.remove(entry);
  }
  
  public EventFileEntry[] getEntries() {
    // Returns a new array, so changing it leaves the internal list untouched.
    return entries.toArray(new EventFileEntry[entries.size()]);
  }

  public void addFile(int id, String ifsPath) {
    fileMap.put(id, ifsPath);
  }
  
  
  public void removeFile(int id) {
    fileMap.remove(id);
  }
  
  public String getFile(int id) {
    return fileMap.get(id);
  }

  public String[] getFiles() {
    // Path order follows HashMap iteration, not ascending id order.
    return fileMap.values().toArray(new String[fileMap.values().size()]);
  }

  public int getFileId(String ifsPath) {
    for (Iterator<Integer> iter = fileMap.keySet().iterator(); iter.hasNext();) {
      Integer id = iter.next();
      // Linear scan over all ids; if one path is stored under several ids, the first met in
      // HashMap order wins, and -1 means no match.
      if (fileMap.get(id).equals(ifsPath)) {
        return id;
      }
    }
    return -1;
  }
}
