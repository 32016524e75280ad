package synetia.ui.api;

import synetia.common.model.IRemoteObject;

/**
 * The ICompileCommandBuilder interface is used to build the command
 * for a compile job execution.
 */
public interface ICompileCommandBuilder {

  /**
   * Builds a compile command for the given aObject.
   */
  public String buildCommand(IRemoteObject aObject);
  
}
