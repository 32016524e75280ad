/*
 * Opens and saves a stream file in a remote text editor by building small Eclipse contexts and
 * letting dependency injection create the worker objects. Loading puts the connection, input URI,
 * this editor as document receiver and the read-only flag into a child context, creates a
 * StreamFileContentLoader from it and runs the loader under a busy cursor. Saving puts the
 * connection, file path and current document text into a second context, creates a
 * SaveStreamFileJob, guards it with a MemberRule and schedules it. The job's completion listener
 * restores the dirty flag on failure or calls postFileSaved on success.
 */
package synetia.ui.editor.ifs;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.text.MessageFormat;

import synetia.common.model.IConnection;
import synetia.ui.editor.IDocumentReceiver;
import synetia.ui.editor.MemberRule;
import synetia.ui.editor.RemoteEditor;
import synetia.ui.editor.SaveStreamFileJob;
import synetia.ui.editor.SourceContentLoader;
import synetia.ui.editor.StreamFileContentLoader;
import synetia.ui.editor.debug.Option;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

public class StreamFileEditor extends RemoteEditor {

	private static final String SYNETIA_UI_EDITOR_POPUPMENU_IFS_DEFAULT = "synetia.ui.editor.popupmenu.ifs.default";
	/**
	 * Key under which the editor text is placed in the save context.
	 */
	private static final String SOURCE_CODE = "sourceCode";
    /**
     * Key under which the stream file path is placed in the save context.
     */
    private static final String IFS_PATH = "ifsPath";

	@Inject
	public StreamFileEditor(MPart part, IResourcePool imagePool) {
		super(part, imagePool);
	}
	
	@Override
	protected void registerContextMenu() {
		menuService.registerContextMenu(getViewer().getTextWidget(), SYNETIA_UI_EDITOR_POPUPMENU_IFS_DEFAULT);
	}

	@Override
	public void load() {
		// get the connection for the additional context
        IConnection connection = connectionManager.get(connectionName);
		
        // The name only labels the context; the values set below are offered to the loader's
        // injection on top of the editor's own context.
        IEclipseContext additionalContext = EclipseContextFactory.create(SourceContentLoader.class.getName());
        additionalContext.set(IConnection.class, connection);
        additionalContext.set("inputUri", inputUri);
        additionalContext.set(IDocumentReceiver.class, this);
        additionalContext.set("synetia.editor.readonly", isReadOnly());

        // Values in additionalContext are looked up before those in the editor context, so these
        // four entries take precedence during injection.
        final StreamFileContentLoader loader = ContextInjectionFactory.make(StreamFileContentLoader.class, context, additionalContext);
    	stackLayout.topControl = defaultComposite;
		// showWhile runs the loader on the calling thread with a busy cursor, so load returns only
		// after the loader finishes.
		BusyIndicator.showWhile(display, loader);
	}
	
	@Override
	public void save(@Named("activeShell") Shell shell) {
		logger.debug(Option.saving, MessageFormat.format("Saving {0}", getTitle()));

        IConnection connection = connectionManager.get(connectionName);
		
        // additional context contains injected variables (other than already available in filters) that are needed by injection constructor
        IEclipseContext saveContext = EclipseContextFactory.create(SaveStreamFileJob.class.getName());
        saveContext.set(IConnection.class, connection);
        saveContext.set(IFS_PATH, memberPath);
        // The text is captured now; edits made while the job runs are not part of this save.
        saveContext.set(SOURCE_CODE, getViewer().getDocument().get());
        
		// create the save job using additional context by using dependency injection
		SaveStreamFileJob saveJob = ContextInjectionFactory.make(SaveStreamFileJob.class, context, saveContext);
		// The job manager will not run jobs with conflicting rules at the same time; which rules
		// conflict is decided by MemberRule for this connection and path.
		saveJob.setRule(new MemberRule(connection.getName(), memberPath));
		saveJob.addJobChangeListener(new JobChangeAdapter(){
			
			@Override
			public void done(IJobChangeEvent pEvent) {
				// Runs when the job ends, after setDirty(false) below has already executed.
				if (!pEvent.getResult().isOK()){
                    // on error, keep the editor marked as dirty
					setDirty(true);
				}else{
                    postFileSaved();
				}				
			}
			
		});
		// start the job
	    saveJob.schedule();
		
		// The editor is marked clean as soon as the job is scheduled, before the save finishes;
		// the listener above sets it dirty again if the job result is not OK.
		setDirty(false);
	}

	@Override
	public String getTitle() {
		// Keeps only the text after the last separator, e.g. "/home/src/pgm.rpgle" gives
		// "pgm.rpgle".
		return FilenameUtils.getName(memberPath);
	}
	
}
