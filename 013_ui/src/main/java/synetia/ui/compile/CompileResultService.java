/*
 * Keeps compile results in a map keyed by IFS path and tells registered PropertyChangeListeners
 * when a result is added or deleted. Adding a result first finds or creates the compile result
 * part and brings it forward, then stores the result and fires a change that carries the replaced
 * value. When the connection disconnected event arrives, every result whose source belongs to that
 * connection is dropped, and this removal fires no change.
 */
package synetia.ui.compile;

import com.calnemex.common.ui.util.UiUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.ui.api.ICompileResultService;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class CompileResultService implements ICompileResultService, EventHandler {

	private PropertyChangeSupport compileResultChangeNotifier = new PropertyChangeSupport(this);
	/**
	 * Keyed by IFS path, so a second add for the same path replaces the first.
	 */
	private HashMap<String, CompileResult> compileResults = new HashMap<String, CompileResult>();

	@Override
	public void addCompileResult(String ifsPath, CompileResult compileResult) {
		try {
			EPartService partService = UiUtils.getPartService();
			MPart compileResultViewPart = partService.findPart("synetia.ui.part.compileresult");
			if (compileResultViewPart == null) {
				compileResultViewPart = partService.createPart("synetia.ui.part.compileresult");
				// A newly created part is shown and activated, while an existing part is only
				// activated.
				partService.showPart(compileResultViewPart, EPartService.PartState.ACTIVATE);
			} else {
				partService.activate(compileResultViewPart, true);
			}
			Object oldValue = compileResults.get(ifsPath);
			compileResults.put(ifsPath, compileResult);
			compileResultChangeNotifier.firePropertyChange("new compile result", oldValue, compileResult);
		} catch (IllegalStateException e) {
			Debug.getInstance().error(e.getMessage(), e);
		}
	}

	@Override
	public void deleteCompileResult(String ifsPath) {
		CompileResult result = compileResults.get(ifsPath);
		compileResults.remove(ifsPath);
		// This also fires when nothing was stored for the path, since PropertyChangeSupport fires
		// when both values are null.
		compileResultChangeNotifier.firePropertyChange("delete compile result", result, null);
	}

	@Override
	public CompileResult getCompileResult(String ifsPath) {
		return compileResults.get(ifsPath);
	}

	@Override
	public void removeByConnection(IConnection pConnection) {

		// Iterate over a copy so entries can be removed from the original map
		HashMap<String, CompileResult> localMap = new HashMap<>(compileResults);

		Set<Map.Entry<String, CompileResult>> set = localMap.entrySet();

		for (Map.Entry<String, CompileResult> entry : set) {

			CompileResult compileResult = entry.getValue();

			// Each stored result needs its source set here, because its connection is read without
			// a null check.
			IConnection connection = compileResult.getSource().getConnection();

			if (connection.equals(pConnection))

				compileResults.remove(entry.getKey());

		}

	}

	@Override
	public void addCompileResultListener(PropertyChangeListener listener) {
		compileResultChangeNotifier.addPropertyChangeListener(listener);
	}

	@Override
	public void removeCompileResultListener(PropertyChangeListener listener) {
		compileResultChangeNotifier.removePropertyChangeListener(listener);
	}

	@Override
	public void handleEvent(Event event) {

		if (event.getTopic().equals("synetia/connection/disconnected")) {

			// The disconnected connection arrives in the event's org.eclipse.e4.data property.
			IConnection connection = (IConnection) event.getProperty("org.eclipse.e4.data");

			this.removeByConnection(connection);

		}

	}

}
