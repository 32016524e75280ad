/*
 * Feeds a free-form RPG Ast to a JFace tree. The root shows the non-empty outline categories, each
 * category lists the matching Ast elements, and procedures, data structures, files and record
 * formats expand further. A file's children are record formats from IFileDescriptionService,
 * filtered by the file's IGNORE and INCLUDE lists. When no description is available,
 * getRecordFormats schedules a FileDescriptionLoader once per path and returns nothing.
 * notifiedFileDescriptionLoaded then matches the loaded event against the pending paths and
 * refreshes the viewer, which asks again. inputChanged must run first to record the viewer and the
 * Ast.
 */
package synetia.ui.editor.rpg.free;

import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.RecordFormat;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import synetia.common.EditorInputUriUtil;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.services.api.IFileDescription;
import synetia.services.api.IFileDescriptionService;
import synetia.services.util.FileDescriptionLoader;
import synetia.ui.editor.rpg.OutlineCategories;
import synetia.ui.editor.rpg.ast.Ast;
import synetia.ui.editor.rpg.ast.DataStructure;
import synetia.ui.editor.rpg.ast.File;
import synetia.ui.editor.rpg.ast.Module;
import synetia.ui.editor.rpg.ast.Procedure;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.osgi.service.event.Event;

/**
 * Outline of a free-form source: files with their record formats and fields, includes,
 * prototypes, constants, variables (data structures with their subfields), the program entry
 * point with the subroutine calls of the main line, procedures with their local declarations and
 * subroutines. Empty categories are left out. Record formats come from the file description
 * service; a file not described yet is loaded in the background and the tree refreshed then.
 */
public class OutlineContentProvider implements ITreeContentProvider {

	private static final Object[] NO_OBJECTS = new Object[0];

	@Inject
	@Named("inputUri")
	private String inputUri;

	@Inject
	@Optional
	@Named("pepLine")
	private Integer pepLine;

	@Inject
	private IEclipseContext context;

	@Inject
	@Optional
	private IFileDescriptionService fileDescriptionService;

	@Inject
	@Optional
	private IConnectionManager connectionManager;

	private Ast ast;
	private Viewer viewer;
	/** file paths whose description is being loaded */
	private Set<String> loading = new HashSet<>();

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		this.viewer = viewer;
		this.ast = newInput instanceof Ast ? (Ast) newInput : null;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (ast == null) {
			return NO_OBJECTS;
		}
		// A Procedure is also an Ast, so it is excluded here and gets its local declarations below
		// instead of categories.
		if (parentElement instanceof Ast && !(parentElement instanceof Procedure)) {
			List<OutlineCategories> categories = new ArrayList<>();
			for (OutlineCategories category : OutlineCategories.values()) {
				if (category == OutlineCategories.PEP ? pepLine != null : getChildren(category).length > 0) {
					categories.add(category);
				}
			}
			return categories.toArray();
		}
		if (parentElement instanceof OutlineCategories) {
			switch ((OutlineCategories) parentElement) {
			case Files:
				return ast.listFiles().toArray();
			case Includes:
				return ast.listIncludes().toArray();
			case Prototypes:
				return ast.listPrototypes().toArray();
			case Constants:
				return ast.listConstants().toArray();
			case Variables:
				return ast.listVariables().toArray();
			case PEP:
				// PEP children are the main line's control flow, taken from the Ast itself.
				return ast.getControlFlow().toArray();
			case Procedures:
				// Only a Module has procedures; any other Ast shows none.
				return ast instanceof Module ? ((Module) ast).listProcedures().toArray() : NO_OBJECTS;
			case Subroutines:
				return ast.listSubroutines().toArray();
			default:
				return NO_OBJECTS;
			}
		}
		// Children are ordered as constants, then variables, then subroutines.
		if (parentElement instanceof Procedure) {
			Procedure procedure = (Procedure) parentElement;
			List<Object> children = new ArrayList<>();
			children.addAll(procedure.listConstants());
			children.addAll(procedure.listVariables());
			children.addAll(procedure.listSubroutines());
			return children.toArray();
		}
		if (parentElement instanceof DataStructure) {
			return ((DataStructure) parentElement).getSubfields().toArray();
		}
		if (parentElement instanceof File) {
			return getRecordFormats((File) parentElement);
		}
		if (parentElement instanceof RecordFormat) {
			// This RecordFormat is the IBM Toolbox class from the file description, and its field
			// descriptions are the leaves.
			return ((RecordFormat) parentElement).getFieldDescriptions();
		}
		return NO_OBJECTS;
	}

	/**
	 * The record formats the file declaration uses: all of the file's, less the IGNOREd, or only the
	 * INCLUDEd ones.
	 */
	private Object[] getRecordFormats(File file) {
		// Program-described files have no record formats, and neither does any file when a service
		// is missing.
		if (!file.isExternallyDescribed() || fileDescriptionService == null || connectionManager == null) {
			return NO_OBJECTS;
		}
		String path = getPath(file);
		// The connection name is taken from the editor's input URI.
		IConnection connection = connectionManager.get(EditorInputUriUtil.getConnectionName(inputUri));
		if (path == null || connection == null) {
			return NO_OBJECTS;
		}
		IFileDescription description = fileDescriptionService.getFileDescription(connection, path);
		if (description == null) {
			// add returns false when the path is already pending, so the tree's repeated calls
			// schedule nothing more.
			if (loading.add(path)) {
				// The child context passes connection, path and inputUri to the loader; inputUri
				// lets the loaded event be matched back to this editor.
				IEclipseContext childContext = context.createChild();
				childContext.set(IConnection.class, connection);
				childContext.set("path", path);
				childContext.set("inputUri", inputUri);
				ContextInjectionFactory.make(FileDescriptionLoader.class, childContext).schedule();
			}
			return NO_OBJECTS;
		}
		List<RecordFormat> recordFormats = new ArrayList<>();
		for (RecordFormat recordFormat : description.getRecordFormats()) {
			String name = recordFormat.getName();
			// IGNORE is applied first, then a non-empty INCLUDE list keeps only what it names,
			// both without regard to case; formats A, B, C with IGNORE(B) give A and C, while
			// INCLUDE(a) gives A alone.
			if (containsIgnoreCase(file.getIgnoredRecordFormats(), name)) {
				continue;
			}
			if (!file.getIncludedRecordFormats().isEmpty() && !containsIgnoreCase(file.getIncludedRecordFormats(), name)) {
				continue;
			}
			recordFormats.add(recordFormat);
		}
		return recordFormats.toArray();
	}

	private boolean containsIgnoreCase(List<String> names, String name) {
		for (String n : names) {
			if (n.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private String getPath(File file) {
		try {
			// Builds the QSYS object path of type FILE from the external description's library and
			// file.
			return QSYSObjectPathName.toPath(file.getExternalDescriptionLibrary(), file.getExternalDescriptionFile(), "FILE");
		} catch (Exception e) {
			// a name that cannot form a path has no description
			return null;
		}
	}

	@Inject
	@Optional
	public void notifiedFileDescriptionLoaded(@UIEventTopic("synetia/filedesc/loaded") Event event) {
		// remove succeeds only for a path this provider is waiting for, so events from other
		// editors, or repeated ones, cause no refresh.
		if (inputUri.equals(event.getProperty("inputUri")) && loading.remove(event.getProperty("path"))) {
			// The outline may have been closed while the load was running.
			if (viewer != null && viewer.getControl() != null && !viewer.getControl().isDisposed()) {
				viewer.refresh();
			}
		}
	}

	@Override
	public Object getParent(Object element) {
		return element instanceof OutlineCategories ? ast : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// An externally described file therefore shows an expander before its formats are known,
		// and expanding it may show nothing until the load ends.
		if (element instanceof File) {
			// asking for record formats would start loading every file's description
			return ((File) element).isExternallyDescribed();
		}
		return getChildren(element).length > 0;
	}
}
