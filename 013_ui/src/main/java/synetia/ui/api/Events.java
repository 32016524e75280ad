package synetia.ui.api;

/**
 * Events is a static class holding a bunch of event definitions.
 */
public class Events {

  /**
   * ALL is a wildcard that matches every event of this namespace.
   */
  public static final String ALL = "synetia/ui/*";
  
  /**
   * APPLICATION_INIT is posted when the application main object is initialized.
   */
  public static final String APPLICATION_INIT = "synetia/ui/application/init";
  
  /**
   * SHOW_QSYS_FILE_SYSTEM will switch the top level of current explorer from IFS to QSYS.
   */
  public static final String SHOW_QSYS_FILE_SYSTEM = "synetia/ui/explorer/toplevel/qsys";
  
  /**
   * SHOW_IFS_FILE_SYSTEM will switch the top level of current explorer from QSYS to IFS.
   */
  public static final String SHOW_IFS_FILE_SYSTEM = "synetia/ui/explorer/toplevel/ifs";

  
  /**
   * INPUT_CHANGE is posted when the input of the current explorer changes. 
   */
  public static final String INPUT_CHANGE = "synetia/ui/explorer/input/change";

  /**
   * INPUT_UP is posted when the input of the current explorer is navigated up. 
   */
  public static final String INPUT_UP = "synetia/ui/explorer/input/up";

  
  /**
   * COLLAPSE is posted when all elements of the current explorer should be collapsed. 
   */
  public static final String COLLAPSE = "synetia/ui/explorer/collapse";

  /**
   * EXPAND_IFS_PATH is posted when elements of the current explorer referring
   * to an IFS path should be expanded.
   */
  public static final String EXPAND_IFS_PATH = "synetia/ui/explorer/ifs/expand";

  /**
   * SWITCH_TOP_LEVEL_VIEW is posted when the top level view should be switched. 
   */
  public static final String SWITCH_TOP_LEVEL_VIEW = "synetia/ui/explorer/toplevel/switch";

  
  /**
   * EDITOR_FOCUS_LOST is posted when an editor looses focus. 
   */
  public static final String EDITOR_FOCUS_LOST = "synetia/ui/editor/focus/lost";

  /**
   * EDITOR_FOCUSED is posted when an editor gains focus. 
   */
  public static final String EDITOR_FOCUSED = "synetia/ui/editor/focus/gained";

  /**
   * OUTLINE_REFRESH is posted when the current outline should be refreshed. 
   */
  public static final String OUTLINE_REFRESH = "synetia/ui/outline/refresh";

  /**
   * SAVE_FINISHED is posted when the save operation of an editor is done.
   */
  public static final String SAVE_FINISHED = "synetia/ui/editor/save/finished";

  /**
   * EDITOR_CLOSED is posted when an editor is closed.
   */
  public static final String EDITOR_CLOSED = "synetia/ui/editor/closed";

  /**
   * EDITOR_OVERWRITE_CHANGED is posted when the InsertMode state of the editor changes.
   */
  public static final String EDITOR_OVERWRITE_CHANGED = "synetia/ui/editor/overwrite/changed";

  /**
   * EDITOR_POSITION_CHANGED is posted when the editor cursor was moved.
   */
  public static final String EDITOR_POSITION_CHANGED = "synetia/ui/editor/position/changed";


  
  /**
   * CONSOLE_NEW_ENTRY will trigger the creation of a new entry in the console output.
   */
  public static final String CONSOLE_NEW_ENTRY = "synetia/ui/console/new";

  
  /**
   * FILTER_CHANGED is posted when the filter in a file explorer view changes.
   */
  public static final String FILTER_CHANGED = "synetia/ui/filter/changed";

  /**
   * FILTER_ENABLEMENT_CHANGED is posted when the filter in a file explorer view
   * is set or unset (enabled or disabled).
   */
  public static final String FILTER_ENABLEMENT_CHANGED = "synetia/ui/filter/enablement/changed";
 
  /**
   * JOB_ALL is a wildcard for all job events.
   */
  public static final String JOB_ALL = "synetia/ui/jobs/*";
  
  /**
   * JOB_FILTER_ADDED is posted when a job filter is added.
   */
  public static final String JOB_FILTER_ADDED = "synetia/ui/jobs/filter/added";
  
  /**
   * JOB_FILTER_REMOVED is posted when a job filter is removed.
   */
  public static final String JOB_FILTER_REMOVED = "synetia/ui/jobs/filter/removed";
  
  /**
   * JOB_FILTER_EDITED is posted when a job filter is edited.
   */
  public static final String JOB_FILTER_EDITED = "synetia/ui/jobs/filter/edited"; 

  /**
   * JOB_LIST_RETRIEVED is sent once a job retrieval action has finished.
   */
  public static final String JOB_LIST_RETRIEVED = "synetia/ui/jobs/listretrieved";
  
  /**
   * JOB_LOG_MESSAGES_RETRIEVED is posted once a retrieval of job log messages has finished.
   */
  public static final String JOB_LOG_MESSAGES_RETRIEVED = "synetia/ui/jobs/messages/retrieved";

  /**
   * JOB_JOB_CHANGED is posted once a job has been retrieved or changed.
   */
  public static final String JOB_JOB_CHANGED = "synetia/ui/jobs/job/changed";

}
