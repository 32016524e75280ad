/*
 * Asks listeners to clear cached data for the active editor. When the part's object is both an
 * IEditor and an AstProvider, it synchronously sends an event carrying the editor's input URI
 * under IEventBroker.DATA and, if one exists, its AST under "ast".
 */
package synetia.ui.editor.rpg.handler;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import synetia.ui.api.IEditor;
import synetia.ui.editor.AstProvider;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

public class ClearCacheHandler {

	@Inject
	private IEventBroker eventBroker;

	@Execute
	public void execute(MPart part) {
		Object partObject = part.getObject();
		if (partObject == null || !(partObject instanceof IEditor) || !(partObject instanceof AstProvider)) {
			return;
		}
		
		AstProvider astProvider = (AstProvider) partObject;
		IEditor editor = (IEditor) partObject;
		String inputUri = editor.getInputUri();
		
		Map<String, Object> eventMap = new HashMap<>();
		eventMap.put(IEventBroker.DATA, inputUri);
		// The "ast" key is left out entirely when no AST exists yet.
		if (astProvider.getAst() != null) {
			eventMap.put("ast", astProvider.getAst());
		}

		eventBroker.send("synetia/editor/cache/clear", eventMap);
	}
}
