/*
 * Renames the first element of the current selection, which is either a source member or a
 * non-library remote object. A dialog first asks for the new name. On OK, the rename runs on the
 * remote system. A new model object is then built from a workspace resource under the new name and
 * swapped into the workspace store for the old one. An event carrying both objects is posted.
 * Errors are logged and shown as a notification, and the store and event are skipped whenever the
 * remote rename call throws.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import synetia.common.model.IRemoteObject;
import synetia.common.model.IRemoteObject.Attribute;
import synetia.common.model.IRemoteObject.Type;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.QSYSObject;
import synetia.common.model.SourceMember;
import synetia.common.validator.ObjectNameValidator;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.util.ObjectHelper;
import synetia.ui.api.WorkspaceUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

public class RenameHandler {
	
	@Inject private LogService logger;
	@Inject private IEventBroker eventBroker;
	@Inject private IConnectionUtilities connUtilFacade;
	@Inject private IWorkspaceStore workspaceStore;
	
	/**
	 * Always returns true, so selection type is filtered only inside execute.
	 */
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		return true;
	}
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, ESelectionService selectionService) {
		IStructuredSelection selection = (IStructuredSelection)selectionService.getSelection();
		if (!selection.isEmpty()) {
			// Only the first selected element is renamed and any others are ignored.
			Object element = selection.getFirstElement();
			// SourceMember is tested first, so members always take the member path.
			if (element instanceof SourceMember) {
				SourceMember member = (SourceMember)element;
				renameMember(shell, member);
			} else if (element instanceof IRemoteObject) {
				IRemoteObject remoteObject = (IRemoteObject)element;
				switch (remoteObject.getType()) {
				// Libraries are silently skipped, with no dialog or message.
				case library: 
					break;
				default:
					renameObject(shell, remoteObject);
					break;
				}
			}
		}
	}
	
	private void renameObject(Shell shell, IRemoteObject remoteObject) {
		InputDialog dialog = new InputDialog(shell, Messages.ui_handler_rename_object_title, 
				Messages.ui_handler_rename_object_newname, 
				remoteObject.getName(), 
				new ObjectNameValidator(Arrays.asList(remoteObject.getName())));
		if (dialog.open() == Window.OK) {
			// Input is trimmed and upper-cased, so " myobj " becomes "MYOBJ" and a case-only
			// change of an object named MYOBJ is reported as the same name.
			String newObjectName = dialog.getValue().trim().toUpperCase();
			if (newObjectName.equals(remoteObject.getName())) {
				Notifier.info(Messages.ui_handler_rename_object_title, Messages.ui_handler_rename_object_samename);
			} else {
				try {
					connUtilFacade.renameObject(remoteObject.getConnection(), remoteObject.getPath(), newObjectName);
					// The library is resolved from the old object and used both for the new
					// resource path and in the event.
					IRemoteObject library = workspaceStore.getLibrary(remoteObject);
					IResource file = WorkspaceUtil.buildObjectResource(library, newObjectName, remoteObject.getType());
					IRemoteObject renamedObject = QSYSObject.create(remoteObject.getConnection(), 
							file, 
							remoteObject.getType(), 
							remoteObject.getRealType(), 
							remoteObject.getAttribute(), 
							remoteObject.getRealAttribute());
					// The old entry is removed before the renamed one is added.
					workspaceStore.remove(remoteObject);
					workspaceStore.add(renamedObject);
					// For files, forgetSourceFiles runs on the library before isSourceFile decides
					// between the sourcefile and datafile attributes.
					if (renamedObject.getType() == Type.file) {
						ObjectHelper.forgetSourceFiles(library);
						if (ObjectHelper.isSourceFile(renamedObject)) {
							renamedObject.setAttribute(Attribute.sourcefile);
						} else {
							renamedObject.setAttribute(Attribute.datafile);
						}
					}
					// Subscribers read the keys new.object, old.object and library from this map.
					Map<String, Object> map = new HashMap<>();
					map.put("new.object", renamedObject);
					map.put("old.object", remoteObject);
					map.put("library", library);
					eventBroker.post("synetia/object/renamed", map);
				} catch (Exception e) {
					logger.log(LogService.LOG_ERROR, "Error renaming object " + remoteObject.getName(),  e);
					Notifier.error(Messages.ui_handler_rename_object_title, 
						String.format(Messages.ui_handler_rename_object_error, remoteObject.getName()));
				}
			}
		}
	}
	
	private void renameMember(Shell shell, SourceMember member) {
		InputDialog dialog = new InputDialog(shell, Messages.ui_handler_rename_member_title, 
			Messages.ui_handler_rename_member_newname, 
			member.getName(), 
			new ObjectNameValidator(Arrays.asList(member.getName())));
		if (dialog.open() == Window.OK) {
			// Unlike renameObject, there is no same-name check, so an unchanged name still reaches
			// the remote call.
			String newMemberName = dialog.getValue().trim().toUpperCase();
			try {
				connUtilFacade.renameMember(member.getConnection(), member.getPath(), newMemberName);
				// The source file is found from the old member and supplies the folder for the new
				// member's file.
				IRemoteObject sourceFile = workspaceStore.getSourceFile(member.getConnection(), member);
				IFile file = WorkspaceUtil.buildMemberFile(sourceFile, newMemberName);
				// The third constructor argument is null, and the source type is copied over
				// separately on the next line.
				SourceMember newMember = new SourceMember(member.getConnection(), file, null);
				newMember.setSourceType(member.getSourceType());
				workspaceStore.remove(member);
				workspaceStore.add(newMember);
				Map<String, Object> map = new HashMap<>();
				map.put("new.member", newMember);
				map.put("old.member", member);
				eventBroker.post("synetia/member/renamed", map);
			} catch (RuntimeException re) {
				logger.log(LogService.LOG_ERROR, "Error rename member " + member.getName(), re);
				Notifier.error(Messages.ui_handler_rename_member_title, 
						String.format(Messages.ui_handler_rename_member_error, member.getName()));
			}
		}
	}

}
