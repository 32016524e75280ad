/*
 * Builds the status bar row when the dependency injection container creates this part. It lays
 * out, left to right, the field name, overwrite mode, editor position, file access mode and job
 * status widgets. Each of the first four is wired to the injected event broker. The job status
 * widget is itself built by injection, in a child context where Composite resolves to the row. On
 * destroy, only the editor position and overwrite mode helpers are disposed, and only if their
 * controls still exist.
 */
package synetia.ui.widgets;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import synetia.ui.jobs.JobStatusControl;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.osgi.service.log.LogService;

public class StatusBar {
	
	@Inject
	private LogService logger;
	
	@Inject
	private UISynchronize sync;
	
	@Inject
	private IEventBroker eventBroker;
	
	private EditorPositionControl editorPosition;
	private FixedTypeFieldName fieldName;
	private StatusBarOverwriteControl overwriteMode;

	@PostConstruct
	public void createControls(Composite parent, IEclipseContext context) {

		Composite root = new Composite(parent, SWT.NONE);

		// Five columns of unequal width, one per widget. The order in which the widgets are
		// created below is their column order.
		GridLayout layout = new GridLayout(5, false);

		layout.horizontalSpacing = 1;
		root.setLayout(layout);
		
		// Zero, so the style bits OR'd with it are just the alignment constants.
		int flags = 0;

		fieldName = new FixedTypeFieldName(root, SWT.LEFT | flags).setEventBroker(eventBroker);
		// The preferred widths are 150, 75, 75 and 80 pixels. All four grab horizontally, so extra
		// width is shared among them.
		fieldName.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).hint(150, SWT.DEFAULT).create());

		overwriteMode = new StatusBarOverwriteControl(root, SWT.CENTER | flags).setEventBroker(eventBroker);
		overwriteMode.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).hint(75, SWT.DEFAULT).create());
		
		editorPosition = new EditorPositionControl(root, SWT.CENTER | flags).setEventBroker(eventBroker);
		editorPosition.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).hint(75, SWT.DEFAULT).create());

		FileAccessModeControl fileAccessMode = new FileAccessModeControl(root, SWT.CENTER | flags)
				.setEventBroker(eventBroker);
		fileAccessMode.setLayoutData(
				GridDataFactory.fillDefaults().grab(true, false).hint(80, SWT.DEFAULT | flags).create());

		// A child context makes Composite.class resolve to this row only for JobStatusControl. The
		// part's own context is left unchanged, and other services still come from the parent.
		IEclipseContext subContext = context.createChild();
		subContext.set(Composite.class, root);

		JobStatusControl jobStatusControl = ContextInjectionFactory.make(JobStatusControl.class, subContext);
		// The job status widget sits at the right end, centred vertically, and does not grab extra
		// width.
		jobStatusControl.setLayoutData(GridDataFactory.fillDefaults()
				.align(SWT.END, SWT.CENTER)
				.create());
	}

	@PreDestroy
	public void dispose() {

		// The null checks cover a destroy that happens before createControls. The isDisposed
		// checks skip widgets already disposed along with their parent.
		if (editorPosition != null && !editorPosition.getControl().isDisposed()) {
			editorPosition.dispose();
		}
		if (overwriteMode != null && !overwriteMode.getControl().isDisposed()) {
			overwriteMode.dispose();
		}
	}
}
