package synetia.ui.api;

import java.beans.PropertyChangeListener;

import synetia.common.model.IConnection;
import synetia.ui.compile.CompileResult;

/**
 * The ICompileResultService stores CompileResults and offers an observable structure,
 * that triggers an event (ICompileResultService.NEW_COMPILE_RESULT) everytime a new
 * CompileResult is added to the managed map of compile results.
 */
public interface ICompileResultService {

  /**
   * Property name of the change event fired when a compile result is added.
   */
  public final static String NEW_COMPILE_RESULT = "new compile result";
  
  /**
   * Property name of the change event fired when a compile result is deleted.
   */
  public final static String COMPILE_RESULT_DELETED = "delete compile result";

  /**
   * Adds a mapping between the String sKey and a CompileResult
   * to the internal map of compile results.
   */
  public void addCompileResult(String sKey, CompileResult aCompileResult);

  /**
   * Deletes the compile result stored with that sKey.
   */
  public void deleteCompileResult(String sKey);
  
  /**
   * Returns the CompileResult stored with the String sKey.
   */
  public CompileResult getCompileResult(String sKey);

  /**
   * Adds a listener for additions or deletions of compile results.
   */
  public void addCompileResultListener(PropertyChangeListener listener);
  
  /**
   * Stops a listener added with addCompileResultListener from getting add or delete events.
   */
  public void removeCompileResultListener(PropertyChangeListener listener);

  /**
   * Removes every stored compile result that belongs to the given connection.
   */
  public void removeByConnection(IConnection aConnection);
  
}
