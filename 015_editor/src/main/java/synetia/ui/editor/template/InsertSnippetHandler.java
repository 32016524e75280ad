/*
 * Inserts the selected template into the first visible editor part that is not read-only. The
 * template comes from the menu item's transient data under "template" when one is injected, and
 * otherwise from the first element of the active tree selection; with neither, execute throws.
 * canExecute and execute use the same editor lookup, so the command is enabled exactly when
 * execute has a target. The template is wrapped in a completion proposal and applied at the
 * editor's selection start; errors are logged and shown as a notification.
 */
package synetia.ui.editor.template;

import jakarta.inject.Named;

import java.util.Collection;

import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.api.IEditor;
import synetia.ui.editor.ColoredStyler;
import synetia.ui.editor.Template;
import synetia.ui.editor.TemplateCompletionProposal;
import synetia.ui.editor.TemplateContext;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuItem;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.osgi.service.log.LogService;

public class InsertSnippetHandler {
	
	@CanExecute
	public boolean canExecute(EPartService partService) {
		
		if (getActiveEditableEditor(partService) != null) {
			return true;
		}
		
		return false;
	}
	
	@Execute
	public void execute(final EPartService partService, final LogService logger, 
			final UISynchronize uiSync,
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) final ITreeSelection selection,
			final IEclipseContext context, final IResourcePool imagePool,
			TemplateContext templateContext, @Optional MMenuItem menuItem) 
	{
		// A menu item is injected only when the command runs from a menu, so its presence selects
		// the surround-with behaviour passed to the proposal below.
		final boolean executedFromSurroundWithMenu = menuItem != null;
		Template template = null; 
		
		if (menuItem != null) {
			Object value = menuItem.getTransientData().get("template");
			if (value != null) {
				template = (Template)value;
			}
		}
		
		// The selection is consulted only when the menu gave no template, as when the snippets
		// tree is double-clicked.
		if (template == null && selection != null && selection.getFirstElement() instanceof Template) {
			template = (Template)selection.getFirstElement();
		}
		
		if (template == null) {
			throw new IllegalStateException(Messages.editor_template_snippets_noselection);
		}
		
		final MPart part = getActiveEditableEditor(partService);
		
		if (part != null) {
			IEditor editor = (IEditor)part.getObject();
			// get the selected range of the viewer
			Point selectedRange = editor.getViewer().getSelectedRange();
			
			try {
				Image image = imagePool.getImageUnchecked("IMAGE_TEMPLATE");
				StyledString.Styler stylerName = new ColoredStyler(imagePool.getColorUnchecked("COLOR_CONTENT_ASSIST_TEMPLATE"));
				StyledString.Styler stylerDescription = new ColoredStyler(imagePool.getColorUnchecked("COLOR_CONTENT_ASSIST_DESCRIPTION"));
				
				final TemplateCompletionProposal proposal = new TemplateCompletionProposal(template,
						image, stylerName, stylerDescription, templateContext);
				proposal.setExecutedFromSurroundWithMenu(executedFromSurroundWithMenu);
				
				// selectedRange.x is the selection's start offset, so a selection starting at
				// offset 40 and spanning 12 characters inserts at 40; ' ' and -1 fill the trigger
				// character and state mask arguments.
				proposal.apply(editor.getViewer(), ' ', -1, selectedRange.x);
				
				// Activation with focus is queued rather than run at once, so it happens after
				// this handler has returned.
				uiSync.asyncExec(new Runnable() {
					public void run() {
						partService.activate(part, true);
					}
				});
			} catch (Exception e) {
				logger.log(LogService.LOG_ERROR, "Could not insert template " + template.getName(), e);
				
				// syncExec waits until the notification has run on the UI thread.
				uiSync.syncExec(new Runnable() {
					public void run() {
						Notifier.error(Messages.editor_template_snippets_notify_title,
								Messages.editor_template_snippets_notify_msg);
					}
				});
			}
		}
	}
	
	/**
	 * Returns the first part, in getParts order, that is visible, holds an IEditor and is not
	 * read-only, or null when none does.
	 */
	private MPart getActiveEditableEditor(EPartService partService) {
		Collection<MPart> parts = partService.getParts();
		
		for (MPart part : parts) {
			if (partService.isPartVisible(part) && part.getObject() != null 
					&& part.getObject() instanceof IEditor) 
			{
				IEditor editor = (IEditor)part.getObject();
				if (!editor.isReadOnly()) {
					return part;
				}
			}
		}

		return null;
	}

}
