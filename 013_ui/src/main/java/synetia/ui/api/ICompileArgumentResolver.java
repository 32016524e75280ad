package synetia.ui.api;

import synetia.common.model.IRemoteObject;

/**
 * Interface used to create argument resolvers for ICompileCommandBuilder classes.
 */
public interface ICompileArgumentResolver {

  /**
   * The resolve method must return an argument string of a compiler command
   * for the given object and path variable.
   */
  public String resolve(IRemoteObject aObject, String sRealPathVariable);
}
