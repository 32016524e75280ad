/*
 * Builds and maintains a tree outline for a CL source editor: the top level shows category nodes
 * for the non-empty lists of the parsed Ast, and under each declared file it shows record formats
 * and fields fetched from the remote system. The Ast arrives at construction and later through
 * reconcile events. Each setInput makes the content provider rebuild the categories and file
 * declarations and switch a stack layout between the tree and a no-outline form. File descriptions
 * come from a service cache or are loaded in the background; loaded results arrive as events that
 * fill the shared files map and refresh the Files node. Selecting a variable, subroutine, file or
 * label highlights it in the editor, and each selection change is forwarded to the workbench
 * selection service.
 */
package synetia.ui.editor.cl;

import com.ibm.as400.access.AS400DataType;
import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.FieldDescription;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.RecordFormat;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import synetia.common.EditorInputUriUtil;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.services.api.IFileDescription;
import synetia.services.api.IFileDescriptionService;
import synetia.services.util.FileDescriptionLoader;
import synetia.ui.api.IRemoteEditor;
import synetia.ui.editor.cl.ast.Ast;
import synetia.ui.editor.cl.ast.File;
import synetia.ui.editor.cl.ast.Label;
import synetia.ui.editor.cl.ast.Parameter;
import synetia.ui.editor.cl.ast.Subroutine;
import synetia.ui.editor.cl.ast.Variable;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.service.event.Event;
import org.osgi.service.log.LogService;

/**
 * Outline object created by injection for the active CL editor part; it registers itself as a
 * selection listener whose handler does nothing, while the selection work is done by two anonymous
 * listeners added in the constructor.
 */
public class ClOutlinePage implements ISelectionChangedListener {

	/**
	 * Category nodes form the top tree level; their declaration order, through ordinal(), fixes
	 * the display order, so Files sorts before Subroutines even though buildCategories adds
	 * Subroutines first.
	 */
	private enum Categories {
		Parameters,
		Variables,
		Files,
		Subroutines,
		Labels
	}
	
	@Inject private IEclipseContext context;
	@Inject private LogService logger;
	@Inject private IFileDescriptionService fileDescriptionService;
	@Inject private IConnectionManager connectionManager;
	private IResourcePool imagePool;
	private TreeViewer viewer;
	/**
	 * Categories present in the current Ast, rebuilt on each Ast input; shared by the content
	 * provider, which returns them as the root's children, and by the sorter, which ranks only
	 * these.
	 */
	private ArrayList<Categories> categories = new ArrayList<Categories>();
	private ViewerComparator sorter = new ClOutlineSorter();
	private StackLayout defaultLayout;
	private Composite noOutline;
	/**
	 * Editor input identifier; events carrying another inputUri are ignored, so several outlines
	 * can listen to the same topics.
	 */
	private String inputUri;
	/**
	 * Current Ast; it must be assigned before viewer.setInput, because the content provider and
	 * buildFileDeclarations read this field rather than the new input.
	 */
	private Ast ast;
	/**
	 * Record format data per declared file, keyed by the Ast File node; emptied on each input
	 * change and on refresh, then filled either at once from cached descriptions or later from
	 * load events. A File with no entry shows no children.
	 */
	private Map<File, FileDeclaration> files = new HashMap<File, FileDeclaration>();
	private Composite defaultComposite;
	/**
	 * True until the first non-null Ast is shown; that first time the whole tree is expanded, and
	 * later rebuilds restore the user's expanded paths instead.
	 */
	private boolean fFirstTime = true;

	class ClOutlineSorter extends ViewerComparator {

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {

			// Field descriptions are the children of a record format, so both sides are cast and
			// sorted by field name; for example CUSTNM sorts before CUSTNO. Everything else falls
			// back to the default label-based ordering within its category.
			if (e1 instanceof FieldDescription) {
				FieldDescription fd1 = (FieldDescription)e1;
				FieldDescription fd2 = (FieldDescription)e2;
				return fd1.getFieldName().compareTo(fd2.getFieldName());
			}
			
			return super.compare(viewer, e1, e2);
		}
		
		@Override
		public int category(Object element) {

			// Category nodes rank by enum ordinal, Parameters 0 through Labels 4; all other
			// elements share category 0 and are then ordered by compare.
			if (categories.contains(element))
				return ((Categories)element).ordinal();
			else
				return 0;
		}
		
	}
	
	class OutlineContentProvider implements ITreeContentProvider {

		private final Object[] nullElements = new Object[] {};

		@Override
		public Object[] getChildren(Object parentElement) {
			
			// The Ast root yields the category list, each category yields the matching Ast list, a
			// File yields its loaded record formats and a record format yields its field
			// descriptions. Anything else, including Parameter, Variable, Subroutine and Label
			// nodes, is a leaf.
			if (parentElement instanceof Ast) return categories.toArray(new Categories[categories.size()]);
			else if (parentElement == Categories.Parameters) {
				List<Parameter> parameters = ast.listParameters();
				return parameters.toArray(new Parameter[parameters.size()]);
			}
			else if (parentElement == Categories.Variables) {
				List<Variable> variables = ast.listVariables();
				return variables.toArray(new Variable[variables.size()]);
			}
			else if (parentElement == Categories.Files) {
				List<File> files = ast.listFiles();
				return files.toArray(new File[files.size()]);
			}
			else if (parentElement == Categories.Subroutines) {
				List<Subroutine> subroutines = ast.listSubroutines();
				return subroutines.toArray(new Subroutine[subroutines.size()]);
			}
			else if (parentElement == Categories.Labels) {
				List<Label> labels = ast.listLabels();
				return labels.toArray(new Label[labels.size()]);
			}
			else if (parentElement instanceof File) {
				// A missing entry means the file description has not been loaded yet; the node
				// stays childless until notifiedFileDescriptionLoaded fills the map and refreshes
				// the Files category.
				FileDeclaration fd = files.get(parentElement);
				if (fd == null)
					return nullElements;
				List<RecordFormat> listRecordFormats = fd.listRecordFormats();
				return listRecordFormats.toArray(new RecordFormat[listRecordFormats.size()]);
			}
			else if (parentElement instanceof RecordFormat) {
				RecordFormat recordFormat = (RecordFormat)parentElement;
				return recordFormat.getFieldDescriptions();
			}
			
			return nullElements;
		}

		@Override
		public Object getParent(Object element) {
			
			return element instanceof Categories ? ast : null; 
		}

		@Override
		public boolean hasChildren(Object element) {
			
			// Builds the full child array just to test its length, so a file node gets an expand
			// arrow only once its record formats are in the map.
			if (getChildren(element).length > 0)
				return true;
			
			return false;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			
			return getChildren(inputElement);
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			
			// Runs on setInput before the tree asks for elements, so categories and file
			// declarations are ready when getChildren is called.
			files.clear();
			if (newInput == null) defaultLayout.topControl = noOutline;
			else if (newInput instanceof Ast) {
				buildCategories((Ast)newInput);
				// An Ast whose lists are all empty shows the no-outline form instead of an empty
				// tree.
				if (categories.isEmpty())
					defaultLayout.topControl = noOutline;
				else {
					defaultLayout.topControl = viewer.getControl();
					// Uses the ast field, which callers set before setInput; descriptions not yet
					// cached are requested here and arrive later by event.
					buildFileDeclarations(ast, files);
				}
				// Re-lays out the stack so the chosen top control becomes visible.
				defaultComposite.layout(true);
			}
		}
		
	}
	
	class OutlineLabelProvider extends StyledCellLabelProvider {
		
		@Override
		public void update(ViewerCell cell) {
			
			Object obj = cell.getElement();
			if (obj instanceof Variable) {
				Variable v = (Variable)obj;
				String text = buildVariableLabel(v);
				cell.setText(text);
				// Colours the type suffix only when one was appended; for example name "&X" with
				// text "&X : character (10)" gives start 2 and length 17, so " : character (10)"
				// is drawn in the outline type colour.
				if (text.length() > v.getName().value.length()) {
					StyleRange range = new StyleRange();
					range.start = v.getName().value.length();
					range.length = text.length() - range.start;
					range.foreground = imagePool.getColorUnchecked("COLOR_OUTLINE_TYPE");
					List<StyleRange> styleRanges = new LinkedList<StyleRange>();
					styleRanges.add(range);
					cell.setStyleRanges(styleRanges.toArray(new StyleRange[styleRanges.size()]));
				}
			}
			else if (obj instanceof Parameter) {
				Parameter parameter = (Parameter)obj;
				cell.setText(parameter.token.value);
			}
			else if (obj instanceof Subroutine) {
				Subroutine subroutine = (Subroutine)obj;
				cell.setText(subroutine.getName());
			}
			else if (obj instanceof File) {
				File file = (File)obj;
				cell.setText(file.toString());
			}
			else if (obj instanceof RecordFormat) {
				RecordFormat recordFormat = (RecordFormat)obj;
				cell.setText(recordFormat.getName());
			}
			else if (obj instanceof FieldDescription) {
				FieldDescription fd = (FieldDescription)obj;
				StringBuilder sb = new StringBuilder();
				sb.append(fd.getFieldName());
				String type = buildFieldTypeLabel(fd);
				// A null type label leaves just the field name with no colouring; otherwise the
				// range starts at the name length, so "CUSTNO : packed (7, 0)" is coloured from
				// index 6 to the end.
				if (type == null)
					cell.setText(sb.toString());
				else {
					sb.append(" : ");
					sb.append(type);
					cell.setText(sb.toString());
					StyleRange range = new StyleRange();
					range.start = fd.getFieldName().length();
					range.length = sb.length() - range.start;
					range.foreground = imagePool.getColorUnchecked("COLOR_OUTLINE_TYPE");
					List<StyleRange> styleRanges = new LinkedList<StyleRange>();
					styleRanges.add(range);
					cell.setStyleRanges(styleRanges.toArray(new StyleRange[styleRanges.size()]));
				}
			}
			else
				cell.setText(obj.toString());
			// The icon is set for each element; categories and other unmatched objects get a null
			// image.
			cell.setImage(getImage(obj));
			// The superclass update applies the text, image and style ranges set above to the
			// cell.
			super.update(cell);
		}

		private String buildFieldTypeLabel(FieldDescription fd) {
			AS400DataType dataType = fd.getDataType();
			// Maps the data type's instance type code to a readable label; code 9 and any code not
			// listed return null, which the caller treats as no type suffix. Packed and zoned
			// types show digits and decimal positions, for example "packed (7, 2)".
			switch (dataType.getInstanceType()) {
			case 0:
				return "array";
			case 1: // short
				return "integer (2)";
			case 2: // int
				return "integer (4)";
			case 3: // long
				return "integer (8)";
			case 4:
				return "array";
			case 5: // float
				return "float (4)";
			case 6: // double
				return "float (8)";
			case 7: // packed
				AS400PackedDecimal packedDataType = (AS400PackedDecimal)dataType;
				return "packed (" + packedDataType.getNumberOfDigits() + ", " + packedDataType.getNumberOfDecimalPositions() + ")";
			case 9:
				return null;
			case 10: // unsigned short
				return "unsigned integer (2)";
			case 11: // unsigned int
				return "unsigned integer (4)";
			case 12: // zoned
				AS400ZonedDecimal zonedDataType = (AS400ZonedDecimal)dataType;
				return "zoned (" + zonedDataType.getNumberOfDigits() + ", " + zonedDataType.getNumberOfDecimalPositions() + ")";
			case 14: // byte
				return "integer (1)";
			case 15: // unsigned byte
				return "unsigned integer (1)";
			case 16: // unsigned long
				return "unsigned integer (8)";
			case 17: // date
				return "date";
			case 18: // time
				return "time";
			case 19: // timestamp
				return "timestamp";
			default:
				return null;
			}
		}

		private String buildVariableLabel(Variable v) {
			
			StringBuilder sb = new StringBuilder();
			sb.append(v.getName().value);
			// Variables without a type, or with a type not handled below, show just their name;
			// boolean and pointer show no length.
			if (v.getType() != null) {
				switch (v.getType()) {
				case Character:
					sb.append(" : character (" + String.valueOf(v.getLength()) + ")");
					break;
				case Integer:
					sb.append(" : integer (" + String.valueOf(v.getLength()) + ")");
					break;
				case UnsignedInteger:
					sb.append(" : unsigned int. (" + String.valueOf(v.getLength()) + ")");
					break;
				case Boolean:
					sb.append(" : boolean");
					break;
				case Decimal:
					sb.append(" : decimal (" + String.valueOf(v.getLength()) + ")");
					break;
				case Pointer:
					sb.append(" : pointer");
					break;
				default:
					break;
				}
			}
			
			return sb.toString();
		}
		
		/**
		 * Image keys are looked up in the injected resource pool; field descriptions reuse the
		 * variable icon.
		 */
		public Image getImage(Object obj) {

			if (obj instanceof Variable)
				return imagePool.getImageUnchecked("IMAGE_OUTLINE_VARIABLE");
			else if (obj instanceof Parameter)
				return imagePool.getImageUnchecked("IMAGE_OUTLINE_PARAMETER");
			else if (obj instanceof Subroutine)
				return imagePool.getImageUnchecked("IMAGE_OUTLINE_SUBROUTINE");
			else if (obj instanceof File)
				return imagePool.getImageUnchecked("IMAGE_FILE");
			else if (obj instanceof RecordFormat)
				return imagePool.getImageUnchecked("IMAGE_RECORDFORMAT");
			else if (obj instanceof FieldDescription)
				return imagePool.getImageUnchecked("IMAGE_OUTLINE_VARIABLE");
			else if (obj instanceof Label)
				return imagePool.getImageUnchecked("IMAGE_LOOPTARGET");
			else return null;
		}
		
	}
	
	@Inject
	public ClOutlinePage(final Composite parent, @Named(IServiceConstants.ACTIVE_PART)
		MPart part, LogService logger, final ESelectionService selectionService, 
		IResourcePool imagePool, @Optional Ast ast) {
		
		this.imagePool = imagePool;
		
		// The active part's object is used both as a remote editor, for the input identifier, and
		// as a CL editor, to highlight selected elements.
		IRemoteEditor editor = (IRemoteEditor)part.getObject();
		final IClEditor highlightEditor = (IClEditor)part.getObject();
		inputUri = editor.getInputUri();
		
		// A stack layout holds both the tree and the no-outline form; the content provider's
		// inputChanged picks which one is on top.
		defaultComposite = new Composite(parent, SWT.NONE);
		defaultLayout = new StackLayout();
		defaultComposite.setLayout(defaultLayout);
		
		noOutline = buildNoOutline(defaultComposite);
		
		viewer = new TreeViewer(defaultComposite, SWT.H_SCROLL | SWT.V_SCROLL); 
		viewer.setContentProvider(new OutlineContentProvider());
		viewer.setLabelProvider(new OutlineLabelProvider());
		viewer.addSelectionChangedListener(this);
		viewer.setComparator(sorter);
		
		// Highlights the first selected element in the editor when it is a variable, subroutine,
		// file or label; parameters, categories, record formats and fields are not highlighted.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {

				if (event.getSelection().isEmpty())
					return;

				ITreeSelection selection = (ITreeSelection)event.getSelection();
				Object element = selection.getFirstElement();
				if (element == null)
					return;

				if (element instanceof Variable) {
					highlightEditor.highlight(element);
				}
				else if (element instanceof Subroutine) {
					highlightEditor.highlight(element);
				}
				else if (element instanceof File) {
					highlightEditor.highlight(element);
				}
				else if (element instanceof Label) {
					highlightEditor.highlight(element);
				}
			}
		});
		
		// Only stored here; the tree is filled in showAst, after field injection.
		this.ast = ast;

		// forward the tree selection to the workbench selection service
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				selectionService.setSelection(event.getSelection());
			}
		});
	}
	
	private Composite buildNoOutline(Composite parent) {
		
		// Form with a single label showing the no-outline message, placed in the same stack as the
		// tree.
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Form form = toolkit.createForm(parent);
		RowLayout layout = new RowLayout();
		form.getBody().setLayout(layout);
		toolkit.createLabel(form.getBody(), Messages.common_outline_none);
		
		return form;
	}

	/**
	 * The AST handed in is shown once the fields are injected: its file declarations need them.
	 */
	@PostConstruct
	public void showAst() {
		if (ast != null) {
			viewer.setInput(ast);
			// The first Ast shown is expanded fully; later inputs keep the user's expansion.
			if (fFirstTime) {
				viewer.expandAll();
				fFirstTime = false;
			}
		}
	}

	@PreDestroy
	public void dispose() {
	}
	
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
	}

    @Inject
    @Optional
    public void notifiedAstRebuild(@UIEventTopic("synetia/editor/reconciled") Event event) {

    	// Only events naming an input are handled; when the input matches this editor, the Ast
    	// from the event data replaces the current one.
    	if (event.containsProperty("inputUri")) {
	    	String astInputUri = event.getProperty("inputUri").toString();
	    	String astMemberPath = event.getProperty("memberPath").toString();
	    	logger.log(LogService.LOG_DEBUG, "Receiving event for rebuilt AST for " + astMemberPath);
	    	Object eventData = event.getProperty(IEventBroker.DATA);
			if (inputUri.equals(astInputUri)) {
				// Any non-Ast data becomes null, which shows the no-outline form.
				ast = eventData != null && eventData instanceof Ast ? (Ast)eventData : null;
				// Expanded paths are captured before setInput rebuilds the tree, so they can be
				// restored after it; the first non-null Ast is expanded fully instead.
				TreePath[] expandedPaths = viewer.getExpandedTreePaths();
				viewer.setInput(ast);
				if (ast != null) {
					if (fFirstTime) {
						viewer.expandAll();
						fFirstTime = false;
					}
					else
						viewer.setExpandedTreePaths(expandedPaths);
				}
			}
    	}
    }

    @Inject
    @Optional
    public void notifiedFileDescriptionLoaded(@UIEventTopic("synetia/filedesc/loaded") Event event) {

    	// Handles a file description loaded in the background; the event path is compared with
    	// each declared file's IFS path, for example library MYLIB and file CUST give
    	// "/QSYS.LIB/MYLIB.LIB/CUST.FILE".
    	String eventInputUri = event.getProperty("inputUri").toString();
    	String eventIfsPath = event.getProperty("path").toString();
    	IFileDescription fd = (IFileDescription)event.getProperty(IEventBroker.DATA);
		if (inputUri.equals(eventInputUri)) {
			File loadedFile = null;
			List<File> files = ast.listFiles();
			for (File file : files) {
				String ifsPath = QSYSObjectPathName.toPath(file.getLibrary(), file.getFile(), "FILE");
				if (ifsPath.equals(eventIfsPath)) {
					loadedFile = file;
					FileDeclaration fileDeclaration = new FileDeclaration(file);
					// "*ALL" in any letter case keeps each record format of the description; a
					// named format is recorded by name, and only formats whose name matches it,
					// ignoring case, are added.
					if (file.getRecordFormat().equalsIgnoreCase("*ALL")) {
						List<RecordFormat> recordFormats = fd.getRecordFormats();
						for (RecordFormat recordFormat : recordFormats)
							fileDeclaration.addRecordFormat(recordFormat);
					}
					else {
						fileDeclaration.addRecordFormatName(file.getRecordFormat());
						List<RecordFormat> recordFormats = fd.getRecordFormats();
						for (RecordFormat recordFormat : recordFormats) {
							if (recordFormat.getName().equalsIgnoreCase(file.getRecordFormat()))
								fileDeclaration.addRecordFormat(recordFormat);
						}
					}
					// Each declared file with that path gets its own declaration, so a file
					// declared twice is filled for both nodes.
					this.files.put(file, fileDeclaration);
				}
			}

			// Refreshes only the Files category, with label updates, then expands the last
			// matching file to show its formats and fields.
			viewer.refresh(Categories.Files, true);
			viewer.expandToLevel(loadedFile, TreeViewer.ALL_LEVELS);
		}
	}

	@Inject
	@Optional
	public void notifiedRefresh(@UIEventTopic("synetia/ui/outline/refresh") Event event) {

		// Clears the cached description of each declared file on this editor's connection, then
		// rebuilds the declarations, so the service is asked again for each path; with no Ast
		// nothing happens.
		String connectionName = EditorInputUriUtil.getConnectionName(inputUri);
		IConnection connection = connectionManager.get(connectionName);
		if (ast != null) {
			for (File file: ast.listFiles()) {
				String ifsPath = QSYSObjectPathName.toPath(file.getLibrary(), file.getFile(), "FILE");
				fileDescriptionService.clearFileDescription(connection, ifsPath);
			}
			files.clear();
			buildFileDeclarations(ast, files);
			viewer.refresh();
		}
	}

	/**
	 * For each declared file, builds a declaration from the cached description when present, or
	 * else schedules a loader whose result comes back through notifiedFileDescriptionLoaded.
	 */
	private void buildFileDeclarations(Ast ast, Map<File, FileDeclaration> files) {
		
		String connectionName = EditorInputUriUtil.getConnectionName(inputUri);
		IConnection connection = connectionManager.get(connectionName);
		for (File file : ast.listFiles()) {
			String ifsPath = QSYSObjectPathName.toPath(file.getLibrary(), file.getFile(), "FILE");
			IFileDescription fd = fileDescriptionService.getFileDescription(connection, ifsPath);
			if (fd == null) {
				// not cached yet: load it in the background, the result arrives as an event
				IEclipseContext childContext = context.createChild();
				childContext.set(IConnection.class, connection);
				childContext.set("path", ifsPath);
				childContext.set("inputUri", inputUri);
				FileDescriptionLoader loader = ContextInjectionFactory.make(FileDescriptionLoader.class, childContext);
				loader.schedule();
			}
			else {
				FileDeclaration fileDeclaration = new FileDeclaration(file);
				// Same record-format selection as in notifiedFileDescriptionLoaded.
				if (file.getRecordFormat().equalsIgnoreCase("*ALL")) {
					List<RecordFormat> recordFormats = fd.getRecordFormats();
					for (RecordFormat recordFormat : recordFormats)
						fileDeclaration.addRecordFormat(recordFormat);
				}
				else {
					fileDeclaration.addRecordFormatName(file.getRecordFormat());
					List<RecordFormat> recordFormats = fd.getRecordFormats();
					for (RecordFormat recordFormat : recordFormats) {
						if (recordFormat.getName().equalsIgnoreCase(file.getRecordFormat()))
							fileDeclaration.addRecordFormat(recordFormat);
					}
				}
				files.put(file, fileDeclaration);
			}
		}
	}

	private void buildCategories(Ast ast) {
		
		// Only non-empty Ast lists become categories, so the tree does not show an empty category
		// node; the order added here does not set the display order, the sorter does.
		categories.clear();
		
		if (!ast.listParameters().isEmpty())
			categories.add(Categories.Parameters);
		
		if (!ast.listVariables().isEmpty())
			categories.add(Categories.Variables);
		
		if (!ast.listSubroutines().isEmpty())
			categories.add(Categories.Subroutines);
		
		if (!ast.listFiles().isEmpty())
			categories.add(Categories.Files);
		
		if (!ast.listLabels().isEmpty())
			categories.add(Categories.Labels);
	}
	
	/**
	 * Returns the stack composite, not the tree, so callers host both the tree and the no-outline
	 * form.
	 */
	public Control getControl() {
		return defaultComposite;
	}
}
