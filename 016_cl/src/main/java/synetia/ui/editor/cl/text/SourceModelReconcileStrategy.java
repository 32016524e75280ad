/*
 * Reconciling strategy that reparses the whole CL document into an Ast on each full reconcile and
 * posts the result on the event broker. setDocument stores the document that later reconcile calls
 * read, so it must run first; the dirty-region, initial and progress callbacks do nothing.
 */
package synetia.ui.editor.cl.text;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.Map;

import synetia.ui.editor.cl.ast.Ast;
import synetia.ui.editor.cl.ast.Parser;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;
import org.osgi.service.log.LogService;

public class SourceModelReconcileStrategy implements IReconcilingStrategy, IReconcilingStrategyExtension {
	
	private IDocument document;
	@Inject @Named("inputUri") private String inputUri;
	@Inject @Named("memberPath") private String memberPath;
	@Inject private LogService logger;
	@Inject private IEventBroker eventBroker;

	private Parser parser = new Parser();
	
	@Override
	public void reconcile(DirtyRegion dirtyRegion, IRegion region) {
		// do nothing
	}

	@Override
	public void reconcile(IRegion region) {
		logger.log(LogService.LOG_DEBUG, "Building AST for " + memberPath);
		try {
			// The region is ignored; the full text is parsed every time.
			Ast ast = parser.parse(document.get());
			Map<String, Object> data = new HashMap<String, Object>();
			// The Ast goes under the key e4 uses for an event's main data, with the member path,
			// input URI and current text alongside.
			data.put("org.eclipse.e4.data", ast);
			data.put("memberPath", memberPath);
			data.put("inputUri", inputUri);
			data.put("content", document.get());
			// post delivers asynchronously, so listeners run after this method returns.
			eventBroker.post("synetia/editor/reconciled", data);
		}
		catch(Exception e) {
			logger.log(LogService.LOG_ERROR, "Could not build AST for " + memberPath + ". Error: " + e.getMessage(), e);
		}
	}

	@Override
	public void setDocument(IDocument document) {
		this.document = document;
		logger.log(LogService.LOG_DEBUG, "Document set for " + memberPath + " with " + document.getLength() + " characters");
	}

	@Override
	public void initialReconcile() {
		// do nothing
	}

	@Override
	public void setProgressMonitor(IProgressMonitor monitor) {
		// do nothing
	}

}
