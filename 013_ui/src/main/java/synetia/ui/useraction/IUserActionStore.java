/*
 * Storage contract for user actions: list them, add one, save a whole list, or delete one.
 */
package synetia.ui.useraction;

import java.util.List;

public interface IUserActionStore {

	public List<UserAction> list();
	
	public void add(UserAction userAction);
	
	public void save(List<UserAction> userAction);

	public void delete(UserAction userAction);
}
