/*
 * Rebuilds the AST of the whole document each time a partition is reconciled and posts it on the
 * event broker. The target document must be set through setDocument before reconcile runs. The
 * member path and input URI are injected by name and sent with each event.
 */
package synetia.ui.editor.dds.text;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import synetia.ui.editor.dds.ast.Ast;
import synetia.ui.editor.dds.ast.Parser;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;

/**
 * Performs reconciling for the DDS editor.
 */
public class SourceModelReconcileStrategy implements IReconcilingStrategy, IReconcilingStrategyExtension {

    /** The source document */
    private IDocument document;

    @Inject
    @Named("inputUri")
    private String inputUri;

    @Inject
    @Named("memberPath")
    private String memberPath;

    @Inject
    private Logger logger;

    @Inject
    private IEventBroker eventBroker;

    private Parser parser = new Parser();

    /**
     * Dirty-region changes are ignored; the AST is rebuilt only through the partition overload
     * below.
     */
    public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
        // NOP
    }

    /**
     * Parses the full text regardless of which partition was passed, so each call costs a parse of
     * the entire document.
     */
    public void reconcile(IRegion partition) {
        logger.debug("Building AST for " + memberPath);
        try {
            Ast ast = parser.parse(document.get());

            // Inform eclipse about the new ast
            Map<String, Object> data = new HashMap<>();
            // The AST goes under the e4 data key so that subscribers can get it as the event's
            // main payload; the path, URI and current text go under their own keys.
            data.put("org.eclipse.e4.data", ast);
            data.put("memberPath", memberPath);
            data.put("inputUri", inputUri);
            data.put("content", document.get());
            // post delivers the event asynchronously, so the reconciler thread does not wait for
            // subscribers.
            eventBroker.post("synetia/editor/reconciled", data);

        } catch (Exception e) {
            // Any parse or posting failure is logged and swallowed, so the reconciler keeps
            // running and no event is sent for this pass.
            logger.error(e, "Could not build AST for " + memberPath + ". Error: " + e.getMessage());
        }
    }

    public void setProgressMonitor(IProgressMonitor monitor) {
        // NOP
    }

    public void initialReconcile() {
        // NOP
    }

    /**
     * Must run before reconcile, which reads the document through this field.
     */
    public void setDocument(IDocument doc) {
        this.document = doc;
        logger.debug(MessageFormat.format("Document set for {0} with {1} characters", memberPath, doc.getLength()));
    }
}
