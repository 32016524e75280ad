/*
 * Makes sure every path of the current search result is in the workspace store, loading QSYS
 * libraries, source files and members on demand. It then asks the properties store for each object
 * it finds and refreshes the part so labels can show descriptions. The handler is enabled only
 * while the active part is a SearchResultPart with a current result.
 */
package synetia.ui.search.handler;

import com.ibm.as400.access.IllegalPathNameException;
import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.services.api.IObjectPropertiesStore;
import synetia.ui.search.SearchResult;
import synetia.ui.search.SearchResultPart;
import synetia.ui.util.MemberLoader;
import synetia.ui.util.ObjectLoader;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;

public class AddMemberDescriptionHandler {

	@Inject
	private IObjectPropertiesStore propertiesStore;
	@Inject
	private IWorkspaceStore workspaceStore;
	@Inject
	private IEclipseContext context;

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		Object object= part.getObject();
		if (object instanceof SearchResultPart) {
			SearchResult searchResult= ((SearchResultPart) object).getCurrentSearchResult();
			if (searchResult != null) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		SearchResultPart searchResultPart;
		Object object= part.getObject();
		if (object instanceof SearchResultPart) {
			searchResultPart= (SearchResultPart) object;
			SearchResult searchResult= searchResultPart.getCurrentSearchResult();
			List<String> ifsPaths= searchResult.getIfsPaths();
			// Paths missing from the store are loaded first. A loader failure throws
			// RuntimeException, which is not caught here and ends the loop before refresh.
			for (String ifsPath : ifsPaths) {
				IRemoteObject member= workspaceStore.get(searchResult.getConnection(), ifsPath);
				if (member == null) {
					try {
						loadPath(searchResult.getConnection(), ifsPath);
					}
					catch (IllegalPathNameException e) {
						// not a QSYS member path, so it is not loaded here
					}
					member= workspaceStore.get(searchResult.getConnection(), ifsPath);
				}
				if (member != null) {
					// The returned properties are not used here; the call is made for each object
					// that is in the store.
					propertiesStore.get(member, false);
				}
			}
			// Runs once after all paths, so the part redraws with whatever properties were
			// fetched.
			searchResultPart.refresh();
		}
	}

	/**
	 * Unlike the loader in AbstractSearchHandler, this one adds a missing library to the store
	 * directly instead of running LibraryLoader. It reloads source files when the library's
	 * children are not loaded, and it throws without showing a notification.
	 */
	private void loadPath(IConnection connection, String memberPath) {
		// check if already loaded
		IRemoteObject member= workspaceStore.get(connection, memberPath);
		if (member != null) {
			return;
		}

		// Throws IllegalPathNameException for a path that is not a QSYS object path; execute
		// catches it.
		QSYSObjectPathName path= new QSYSObjectPathName(memberPath);
		String libraryPath= "/QSYS.LIB/" + path.getLibraryName() + ".LIB";
		IRemoteObject library= workspaceStore.get(connection, libraryPath);
		if (library == null) {
			// drop a stale entry of the same name before adding the library again
			List<IRemoteObject> libraries= workspaceStore.getLibraries(connection);
			for (IRemoteObject l : libraries) {
				if (l.getName().equals(path.getLibraryName())) {
					workspaceStore.remove(l);
					break;
				}
			}
			workspaceStore.addLibrary(connection, path.getLibraryName());
			// Re-read after adding so ObjectLoader below gets the library object held by the
			// store.
			library= workspaceStore.getLibrary(connection, path.getLibraryName());
		}

		String filePath= "/QSYS.LIB/" + path.getLibraryName() + ".LIB/" + path.getObjectName() + ".FILE";
		IRemoteObject sourceFile= workspaceStore.get(connection, filePath);
		// A newly added library has no children loaded, so its objects are loaded even when the
		// source file lookup is the only thing missing.
		if (sourceFile == null || !library.areChildrenLoaded()) {
			IEclipseContext additionalContext= EclipseContextFactory.create();
			additionalContext.set("synetia.ui.library", library);
			ObjectLoader loader= ContextInjectionFactory.make(ObjectLoader.class, context, additionalContext);
			IStatus status= loader.run(new NullProgressMonitor());
			if (!status.isOK()) {
				throw new RuntimeException("Could not load source file " + path.getObjectName() + ": " + status.getMessage());
			}
		}

		// Checked again because loading the source file's objects may have added the member.
		if (workspaceStore.get(connection, memberPath) == null) {
			sourceFile= workspaceStore.get(connection, filePath);

			IEclipseContext additionalContext= EclipseContextFactory.create();
			additionalContext.set("synetia.ui.file", sourceFile);
			MemberLoader loader= ContextInjectionFactory.make(MemberLoader.class, context, additionalContext);
			IStatus status= loader.run(new NullProgressMonitor());
			if (!status.isOK()) {
				throw new RuntimeException(
						"Could not load members of source file " + path.getObjectName() + ": " + status.getMessage());
			}

		}
	}
}
