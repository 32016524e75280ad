/*
 * Contract for loading an event file from a connection and path.
 */
package synetia.ui.api;

import synetia.common.model.IConnection;

public interface IEventFileLoader {

  EventFile loadEventFile(IConnection connection, String path);
  
}
