/*
 * Configures a DDS editor for stream files on top of StreamFileEditor, building each collaborator
 * through E4 injection from the inherited editor context: a reconcile strategy inside the viewer
 * configuration, a FastPartitioner, a DDS format-line listener, a popup menu and a lazily built
 * outline page. Reconcile events for this input URI keep the latest Ast, which getAdapter returns
 * for IAstProvider, while Tasklist requests go to the TasklistAdapter made right after injection.
 */
package synetia.ui.editor.dds;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import synetia.common.model.Tasklist;
import synetia.ui.api.IOutlinePageProvider;
import synetia.ui.editor.FormatLine;
import synetia.ui.editor.FormatLineListener;
import synetia.ui.editor.FormatLineProvider;
import synetia.ui.editor.IAstProvider;
import synetia.ui.editor.ISourceViewerExtension;
import synetia.ui.editor.RemoteEditor;
import synetia.ui.editor.dds.ast.Ast;
import synetia.ui.editor.dds.text.PartitionScanner;
import synetia.ui.editor.dds.text.PartitionTypes;
import synetia.ui.editor.dds.text.SourceModelReconcileStrategy;
import synetia.ui.editor.ifs.StreamFileEditor;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.osgi.service.event.Event;

public class DdsStreamFileEditor extends StreamFileEditor implements IOutlinePageProvider {
	private DdsOutlinePage outlinePage;
	private TasklistAdapter tasklistAdapter;
	/**
	 * Null until a matching reconcile event brings an Ast, and again after a matching event
	 * without Ast data.
	 */
	private Ast ast;

	@Inject
	public DdsStreamFileEditor(MPart part, IResourcePool imagePool) {
		super(part, imagePool);
	}

	@PostConstruct
	public void initialize() {
		// Runs once after injection; the adapter is built from the inherited context, memberPath
		// and inputUri.
		createTaskListAdapter();
	}

	@Override
	protected SourceViewerConfiguration createSourceViewerConfiguration() {
		// Standalone context holding the values that must come from this editor: member path,
		// input URI and this editor as RemoteEditor.
		IEclipseContext childContext = EclipseContextFactory.create(memberPath);
		childContext.set("memberPath", this.memberPath);
		childContext.set("inputUri", this.inputUri);
		childContext.set(RemoteEditor.class, this);
		// make resolves from childContext first and from the editor context for everything else.
		SourceModelReconcileStrategy sourceModelReconcileStrategy = ContextInjectionFactory.make(SourceModelReconcileStrategy.class,
				context, childContext);
		// A real child of the editor context hands the strategy to the injection of
		// DdsSourceViewerConfiguration.
		IEclipseContext innerChildContext = context.createChild();
		innerChildContext.set(SourceModelReconcileStrategy.class, sourceModelReconcileStrategy);
		return ContextInjectionFactory.make(DdsSourceViewerConfiguration.class, innerChildContext);
	}

	protected void createTaskListAdapter() {
		IEclipseContext childContext = EclipseContextFactory.create(memberPath);
		childContext.set("memberPath", this.memberPath);
		childContext.set("inputUri", this.inputUri);
		childContext.set(RemoteEditor.class, this);
		tasklistAdapter = ContextInjectionFactory.make(TasklistAdapter.class, context, childContext);
	}

	@Override
	protected IDocumentPartitioner createDocumentPartitioner() {
		PartitionScanner partitionScanner = new PartitionScanner();
		// PARTITION_TYPES are the content types the partitioner may assign.
		return new FastPartitioner(partitionScanner, PartitionTypes.PARTITION_TYPES);
	}

	@Override
	protected boolean supportFormatLines() {
		return true;
	}

	@Override
	protected FormatLineListener createFormatLineListener(ISourceViewerExtension editorExtension, FormatLineProvider formatLineProvider,
			FormatLine formatLine) {
		// The listener gets this editor as ISourceViewerExtension, the given FormatLine and the
		// input URI.
		IEclipseContext formatLineListenerContext = context.createChild();
		formatLineListenerContext.set(ISourceViewerExtension.class, this);
		formatLineListenerContext.set(FormatLine.class, formatLine);
		formatLineListenerContext.set("inputUri", this.inputUri);
		return ContextInjectionFactory.make(DdsFormatLineListener.class, formatLineListenerContext);
	}

	@Override
	protected void registerContextMenu() {
		menuService.registerContextMenu(getViewer().getTextWidget(), "synetia.ui.editor.dds.ifs.popupmenu");
	}

	public Control getOutlinePage(Composite parent) {
		// parent matters only on the first call; later calls return the existing control.
		if (outlinePage == null) {
			buildOutlinePage(parent);
		}

		return outlinePage.getControl();
	}

	private void buildOutlinePage(Composite parent) {
		IEclipseContext pageContext = context.createChild();
		pageContext.set(Composite.class, parent);
		pageContext.set("connection", this.connectionName);
		pageContext.set("inputUri", this.inputUri);
		outlinePage = ContextInjectionFactory.make(DdsOutlinePage.class, pageContext);
		// Replays the last reconcile result so a page opened late is filled before the next event.
		if (reconciled != null) {
			outlinePage.notifiedAstRebuild(reconciled);
		}
	}

	@Override
	public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
		// TasklistAdapter answers null until it has seen an Ast.
		if (adapter != null && adapter == Tasklist.class) {
			return tasklistAdapter.getAdapter(adapter);
		} else if (adapter == IAstProvider.class) {
			return ast;
		} else {
			// Other types go to StreamFileEditor.
			Object adaptedObject = super.getAdapter(adapter);
			if (adaptedObject != null) {
				return adaptedObject;
			}
		}
		return null;
	}

	@Inject
	@Optional
	public void notifiedAstRebuild(@UIEventTopic("synetia/editor/reconciled") Event event) {
		// Delivered on the UI thread for each event on the topic; events for another input URI
		// leave ast unchanged.
		String astInputUri = event.getProperty("inputUri").toString();
		Object eventData = event.getProperty("org.eclipse.e4.data");
		if (inputUri.equals(astInputUri)) {
			if (eventData != null && eventData instanceof Ast) {
				ast = (Ast) eventData;
			} else {
				ast = null;
			}
		}
	}
}
