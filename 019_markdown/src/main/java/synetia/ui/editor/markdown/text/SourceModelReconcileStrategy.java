/*
 * Reconciling strategy that only writes debug log entries. setDocument stores the document and
 * logs its length, and a full reconcile logs the injected member path. Incremental reconcile, the
 * progress monitor and the initial reconcile are ignored.
 */
package synetia.ui.editor.markdown.text;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;
import org.osgi.service.log.LogService;

public class SourceModelReconcileStrategy implements IReconcilingStrategy
  , IReconcilingStrategyExtension {

	private IDocument document;

	@Inject
	@Named("inputUri")
	private String inputUri;

	@Inject
	@Named("memberPath")
	private String memberPath;

	@Inject
	private LogService logger;

	@Override
	public void setProgressMonitor(IProgressMonitor monitor) {
		// Do nothing
	}

	@Override
	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
		// Do nothing
	}

	/**
	 * Full reconcile; currently only logs the member being parsed.
	 */
	@Override
	public void reconcile(IRegion partition) {
		logger.log(LogService.LOG_DEBUG,"Parsing " + memberPath);
	}

	@Override
	public void setDocument(IDocument document) {
		this.document = document;
		// The logger must be injected before this call and the document must not be null, because
		// its length is read for the message.
		logger.log(LogService.LOG_DEBUG, "Document set for " + memberPath
		  + " with " + document.getLength() + " characters");
	}

	@Override
	public void initialReconcile() {
		// Do nothing
	}
}
