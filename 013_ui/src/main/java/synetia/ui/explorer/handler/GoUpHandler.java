/*
 * Posts an event asking the explorer to move its input one level up; the data entry holds a new
 * empty Object rather than any selection.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;

public class GoUpHandler {

	@Inject private IEventBroker eventBroker;

	public GoUpHandler() {}

	@Execute
	public void run() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("org.eclipse.e4.data", new Object());
		eventBroker.post("synetia/ui/explorer/input/up", map);
	}

}
