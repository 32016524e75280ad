/*
 * Text editor for CL source that plugs a CL partitioner, a reconciling viewer configuration, a
 * task list adapter and an outline page into the remote editor base. Each helper is built through
 * Eclipse dependency injection, with the member path and input URI supplied as extra named context
 * values. The AST is not parsed here: it arrives through reconcile events on the UI event bus and
 * is then given to the outline page, to adapter lookups and to getAst callers. highlight maps an
 * outline element to its source line and selects that line.
 */
package synetia.ui.editor.cl;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import synetia.common.model.Tasklist;
import synetia.ui.api.IOutlinePageProvider;
import synetia.ui.editor.IAstProvider;
import synetia.ui.editor.IToggleCommentSupport;
import synetia.ui.editor.RemoteEditor;
import synetia.ui.editor.cl.ast.AbstractToken;
import synetia.ui.editor.cl.ast.Ast;
import synetia.ui.editor.cl.ast.File;
import synetia.ui.editor.cl.ast.Subroutine;
import synetia.ui.editor.cl.ast.Variable;
import synetia.ui.editor.cl.text.ClPartitionScanner;
import synetia.ui.editor.cl.text.ClPartitionTypes;
import synetia.ui.editor.cl.text.SourceModelReconcileStrategy;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.osgi.service.event.Event;

public class ClEditor extends RemoteEditor implements IOutlinePageProvider, IClEditor, IToggleCommentSupport {
	
	/**
	 * Latest AST received for this editor's input; null until a matching reconcile event arrives,
	 * or after one whose payload is not an Ast.
	 */
	private Ast							ast;
	private ClOutlinePage				outlinePage;
	private TasklistAdapter				tasklistAdapter;
	
	@Inject
	public ClEditor(MPart part, IResourcePool imagePool) {
		super(part, imagePool);
	}
	
	@PostConstruct
	public void initialize() {
		createTaskListAdapter();
	}
	
	protected void createTaskListAdapter() {
		// The extra context supplies memberPath and inputUri by name to the injected adapter,
		// ahead of values found in the editor's own context.
		IEclipseContext additionalContext = EclipseContextFactory.create(memberPath);
		additionalContext.set("memberPath", memberPath);
		additionalContext.set("inputUri", inputUri);
		tasklistAdapter = ContextInjectionFactory.make(TasklistAdapter.class, context, additionalContext);
	}

	@Override
	protected SourceViewerConfiguration createSourceViewerConfiguration() {
		IEclipseContext additionalContext = EclipseContextFactory.create(memberPath);
		additionalContext.set("memberPath", memberPath);
		additionalContext.set("inputUri", inputUri);
		SourceModelReconcileStrategy strategy = ContextInjectionFactory.make(SourceModelReconcileStrategy.class, context, additionalContext);
		// The strategy instance is registered under its class in a child context so the viewer
		// configuration receives this exact instance by injection.
		IEclipseContext sourceViewerContext = context.createChild();
		sourceViewerContext.set(SourceModelReconcileStrategy.class, strategy);
		return ContextInjectionFactory.make(ClSourceViewerConfiguration.class, sourceViewerContext);
	}

	@Override
	protected IDocumentPartitioner createDocumentPartitioner() {
		ClPartitionScanner scanner = new ClPartitionScanner();
		return new FastPartitioner(scanner, ClPartitionTypes.PARTITION_TYPES);
	}
	
	@Override
	protected boolean supportFormatLines() {
		return false;
	}
	
	@Override
	protected void registerContextMenu() {
		menuService.registerContextMenu(getViewer().getTextWidget(), "synetia.ui.editor.cl.popupmenu");
	}

    public Control getOutlinePage(Composite parent) {
    	// The page is built once; later calls reuse it and ignore the parent passed in.
    	if (outlinePage == null) {
    		buildOutlinePage(parent);
    	}
        return outlinePage.getControl();
    }

    private void buildOutlinePage(Composite parent) {
    	IEclipseContext pageContext = context.createChild();
    	pageContext.set(Composite.class, parent);
    	pageContext.set("connection", connectionName);
    	// Whatever AST is held at build time goes into the page context, which is null if no
    	// reconcile event has matched yet.
    	pageContext.set(Ast.class, ast);
    	outlinePage = ContextInjectionFactory.make(ClOutlinePage.class, pageContext);
    }

    @Override
    public void toggleComment() {
    	try {
    		// Failures are logged with the input URI instead of being thrown back to the caller.
    		new ToggleCommentAdapter().toggleComment(getViewer());
    	} catch (Exception e) {
    		logger.error("Could not toggle comment for " + inputUri, e);
    	}
    }
	
	@Override
	public Ast getAst() {
		return ast;
	}
	
	@Override
	public Object getAdapter(Class adapter) {
		// Task list requests go to the adapter built in initialize, IAstProvider requests get the
		// current AST, and all other types fall back to the base editor.
		if (adapter != null && adapter == Tasklist.class) {
			return tasklistAdapter.getAdapter(adapter);
		}
		if (adapter == IAstProvider.class) {
			return ast;
		}
		Object adaptedObject = super.getAdapter(adapter);
		if (adaptedObject != null) return adaptedObject;
		return null;
	}
	
	@Inject @Optional
	public void notifiedAstRebuild(@UIEventTopic("synetia/editor/reconciled") Event event) {
		// Reconcile events from every editor arrive here, so only an event whose inputUri equals
		// this editor's input replaces the AST.
		if (event.containsProperty("inputUri")) {
			String astInputUri = event.getProperty("inputUri").toString();
			Object eventData = event.getProperty("org.eclipse.e4.data");
			if (inputUri.equals(astInputUri)) {
				ast = (eventData != null && eventData instanceof Ast) ? (Ast)eventData : null;
			}
		}
	}

	@Override
	public void highlight(Object obj) {
		// Each supported element maps to a single line, so start and end always end up equal; any
		// other object returns without highlighting.
		int startLine = 0; int endLine = 0;
		if (obj instanceof Variable) {
			Variable v = (Variable)obj;
			startLine = endLine = v.getName().line;
		} else if (obj instanceof Subroutine) {
			Subroutine sub = (Subroutine)obj;
			startLine = endLine = sub.getStart().line;
		} else if (obj instanceof File) {
			File f = (File)obj;
			startLine = endLine = f.getFileToken().line;
		} else if (obj instanceof AbstractToken) {
			startLine = endLine = ((AbstractToken)obj).line;
		} else {
			return;
		}
		
		IDocument document = getDocument();
		try {
			// Because start and end are equal, the offsets match and the first branch highlights
			// the whole line, e.g. a line at offset 120 with length 35, delimiter included,
			// selects 120 to 155.
			int startLineOffset = document.getLineOffset(startLine);
			int endLineOffset = document.getLineOffset(endLine);
			if (startLineOffset == endLineOffset) {
				int lineLength = document.getLineLength(startLine);
				highlightCodeRange(startLineOffset, lineLength);
			} else {
				// Spans from the start line's first character to the end line's end, e.g. start
				// offset 100 and an end line at 180 of length 20 give a length of 100.
				int endLineLength = document.getLineLength(endLine);
				int endLineEndOffset = endLineOffset + endLineLength;
				int selectionLength = endLineEndOffset - startLineOffset;
				highlightCodeRange(startLineOffset, selectionLength);
			}
		} catch (BadLocationException e) {
			// A line index outside the document is only logged, and nothing is highlighted.
			logger.error("Could not determine code range for highlighting procedure.", e);
		}
	}
	
}
