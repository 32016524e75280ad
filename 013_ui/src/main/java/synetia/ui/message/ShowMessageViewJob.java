/*
 * Loads a job's log messages in a background job and then opens them in a new message view part.
 * run loads the messages off the UI thread, builds the part, and then switches to the UI thread to
 * add it to the shared part stack, show it, and hand it the job, connection and messages. If the
 * preference for starting at once is set, the view's retriever is started as well. On any failure
 * the user gets an error notification and the job returns an error status.
 */
package synetia.ui.message;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.api.IActiveConnectionService;
import synetia.ui.Constants;
import synetia.ui.api.ModelUtil;
import synetia.ui.jobs.JobToolTipTextComposer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class ShowMessageViewJob extends Job {

	@Inject
	private UISynchronize sync;
	
	@Inject
	protected IActiveConnectionService activeConnService;
	
	@Inject
	protected IConnectionManager connectionManager; 

	@Inject
	protected EPartService partService;
	
	@Inject
	protected EModelService modelService;

	@Inject
	protected MApplication application;

	@Inject @Preference(nodePath="synetia.application")
	private IEclipsePreferences applicationPreferences;
	
	private IConnection connection;

	private com.ibm.as400.access.Job job;

	/**
	 * Passed to the loader so that it can start reading the job log at this message key.
	 */
	private byte[] lastMessageKey;
	
	public ShowMessageViewJob(IConnection connection, com.ibm.as400.access.Job job, byte[] lastMessageKey) {
		super(String.format(Messages.ui_message_show_title, job.toString()));
		// SHORT priority lets this user-triggered job run ahead of longer background jobs.
		setPriority(Job.SHORT);
		this.connection = connection;
		this.job = job;
		this.lastMessageKey = lastMessageKey;
	}
	
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		// The loader fills this list, which is then passed to the view on the UI thread.
		List<JobLogMessage> messages = new ArrayList<>();
		MessagesLoader messagesLoader = new MessagesLoader(messages, connection, job, lastMessageKey);
		try {
			/*
			 * Load messages for the job
			 */
			messagesLoader.run();
			
			/*
			 * Create and show part
			 */
			final MPart part = composePart(connection, job, partService, messages);
			// The part model and widgets may only be touched on the UI thread, and syncExec keeps
			// this job running until the view has been filled.
			sync.syncExec(new Runnable() {
				@Override
				public void run() {
					MPartStack editorPartStack = ModelUtil.getSharedPartstack(modelService, application);
					// Without a shared stack the part is not added to any stack here and is only
					// shown through the part service.
					if (editorPartStack != null) {
						editorPartStack.getChildren().add(part);
					}
					
				    partService.showPart(part, EPartService.PartState.ACTIVATE);
				    // The part's object exists only after showPart has created the view, so the
				    // view is set up after that call.
				    MessageView view = (MessageView) part.getObject();
				    view.setJob(job);
				    view.setConnection(connection);
				    view.addMessages(messages);
				    /*
				     * Start the message retriever directly?
				     */
				    if (applicationPreferences.getBoolean("synetia.ui.jobs.start", false)) {
				    	view.startRetriever();
				    }
				}
			});
			
			return Status.OK_STATUS;
		} catch (final Exception e) {
			// The notification runs on the UI thread, and the returned status also holds the
			// exception for the job framework's logging.
			sync.syncExec(new Runnable() {
				@Override
				public void run() {
					Notifier.error(Messages.ui_message_load_error_title, String.format(Messages.ui_message_load_error, job.toString()));
				}
			});
			return new Status(IStatus.ERROR, Constants.PLUGIN_ID, String.format(Messages.ui_message_load_error, job.toString()), e);
		}
	}
	
	/**
	 * Builds a new part for the message view descriptor, keyed by an input URI of the connection
	 * and job.
	 */
	private MPart composePart(IConnection connection, com.ibm.as400.access.Job job, EPartService partService, List<JobLogMessage> messages) {
		String inputUri = composeInputUri(connection, job);
	    String elementId = "synetia.ui.partdescriptor.message";
	    String contributionUri = "bundleclass://synetia.ui/synetia.ui.message.MessageView";
	    MPart part = partService.createPart(elementId);
	    part.getProperties().put("synetia.editor.connection", connection.getName());
	    part.getProperties().put("synetia.editor.inputUri", inputUri);
	    // Marks the part as temporary, and the removeOnHide tag below asks for the part to be
	    // removed when it is hidden.
	    part.getProperties().put("synetia.view.temporary", Boolean.TRUE.toString());
	    part.setLabel(job.toString());
	    part.setTooltip(JobToolTipTextComposer.createToolTipText(connection, job));
	    part.setContributionURI(contributionUri);
	    part.getTags().add("removeOnHide");
	    return part;
	}
	
	/**
	 * Finds an open message view for the same connection and job by comparing input URIs, and
	 * returns null if no part matches or its object is not a MessageView.
	 */
	protected MPart getPart(IConnection connection, com.ibm.as400.access.Job job, EPartService partService) {
	    String inputUri = composeInputUri(connection, job);
	    Collection<MPart> parts = partService.getParts();
	    for (MPart part: parts) {
	    	if (part.getProperties().containsKey("synetia.editor.inputUri") && part.getProperties().get("synetia.editor.inputUri").equals(inputUri)) {
	    		if (part.getObject() != null && part.getObject() instanceof MessageView) {
	    			return part;
	    		}
	    	}
	    }
	    return null;
	}

	protected String encode(String decoded) {
		// Uses the platform default charset for the bytes before Base64.
		return Base64.getEncoder().encodeToString(decoded.getBytes());
	}
	
	private String composeInputUri(IConnection connection, com.ibm.as400.access.Job job) {
		return "job://" + encode(connection.getName()) + "/" + job.toString();
	}

	/**
	 * Jobs for the same connection share a family, namely the connection name, so they can be
	 * found, joined or cancelled together.
	 */
	@Override
	public boolean belongsTo(Object family) {
		return connection.getName().equals(family);
	}
}
