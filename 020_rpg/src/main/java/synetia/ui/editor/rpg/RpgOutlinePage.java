/*
 * Builds and maintains the outline tree for an RPG source editor and links outline selections back
 * to lines in the editor's document. The root composite uses a stack layout that shows either the
 * tree viewer or a form saying no outline is available. A reconciled-AST event arrives through
 * notifiedAstRebuild and becomes the viewer's input. VirtualContentProvider then computes the
 * program entry line into the shared pepLine field and creates a provider for that AST class from
 * a child context carrying inputUri and pepLine. OutlineLabelProvider and OutlineSorter format and
 * order the nodes, and the selection listener turns a selected node into a document line and asks
 * the editor to highlight it.
 */
package synetia.ui.editor.rpg;

import com.ibm.as400.access.FieldDescription;
import com.ibm.as400.access.RecordFormat;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.LinkedList;
import java.util.List;

import synetia.ast.rpg.AST;
import synetia.ast.rpg.PositionalAbstractProgramFragment;
import synetia.ast.rpg.Procedure;
import synetia.ast.rpg.Prototype;
import synetia.ast.rpg.token.control.Keyword;
import synetia.ast.rpg.tokenizer.Line;
import synetia.ast.rpg.tokenizer.LineType;
import synetia.ast.rpg.tokenizer.Token;
import synetia.i18n.Messages;
import synetia.ui.editor.IRpgEditor;
import synetia.ui.editor.RemoteEditor;
import synetia.ui.editor.rpg.ast.AbstractVariable;
import synetia.ui.editor.rpg.ast.Ast;
import synetia.ui.editor.rpg.ast.Constant;
import synetia.ui.editor.rpg.ast.ControlFlow;
import synetia.ui.editor.rpg.ast.ControlOption;
import synetia.ui.editor.rpg.ast.DataStructure;
import synetia.ui.editor.rpg.ast.Element;
import synetia.ui.editor.rpg.ast.File;
import synetia.ui.editor.rpg.ast.Include;
import synetia.ui.editor.rpg.ast.Module;
import synetia.ui.editor.rpg.ast.Statement;
import synetia.ui.editor.rpg.ast.Subroutine;
import synetia.ui.editor.rpg.ast.Variable;
import synetia.ui.editor.rpg.free.OutlineContentProvider;
import synetia.ui.editor.rpg.text.DescriptionBuilder;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.text.BadLocationException;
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

@SuppressWarnings("restriction")
public class RpgOutlinePage {

    /**
     * Parent context for the child contexts that each new input creates; the delegate content
     * providers are injected from those children.
     */
    @Inject
    private IEclipseContext context;

    @Inject
    private LogService logger;
    
    /**
     * Assigned once in the constructor; supplies every outline image and the colour for the type
     * suffix, looked up by string key.
     */
    private IResourcePool imagePool;

    /**
     * Builds the type text that the label provider appends after variable, field and procedure
     * names.
     */
    private DescriptionBuilder descriptionBuilder = new DescriptionBuilder();

    /**
     * Read from the editor once at construction. Reconciled events whose inputUri differs are
     * ignored, and the value is also handed to each content provider through its context.
     */
    private String inputUri;

    private TreeViewer viewer;
    /**
     * Chooses which child of defaultComposite is visible: the tree control or the noOutline form.
     * Setting topControl has no visible effect until the composite is laid out again.
     */
    private StackLayout defaultLayout;
    private Composite noOutline;
    /**
     * Root composite returned by getControl; both the tree and the noOutline form are its
     * children.
     */
    private Composite defaultComposite;

    /**
     * Entry-point line computed on each non-null Ast or AST input, or null when the code finds
     * none. It is placed in the provider's context and is the line highlighted when the PEP
     * category is selected.
     */
    private Integer pepLine;

    /**
     * Stable content provider handed to the viewer that forwards every call to a delegate chosen
     * by the class of the input. While there is no delegate, it reports an empty tree.
     */
    class VirtualContentProvider implements ITreeContentProvider {
        /**
         * Replaced on each non-null input; a null input leaves the previous delegate in place.
         */
        private ITreeContentProvider current;

        private final Object[] noObjects = new Object[0];

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // A local variable of the same name holds the new delegate so that the field is
            // assigned once, after the input type has been decided.
            ITreeContentProvider current;

            // With no input, only the stack's top control changes; the layout pass and the
            // delegate are left as they are.
            if (newInput == null) {
                defaultLayout.topControl = noOutline;
            } else {
                // An Ast gets the provider from the free package and an AST gets the one from the
                // fixed package. Any other input leaves the page without a delegate.
                if (newInput instanceof Ast) {
                    // The entry line must be computed before the child context is filled, so the
                    // provider is injected with the value for this input rather than the last one.
                    pepLine = determineProgramEntryPoint((Ast)newInput);
                    // A fresh child context per input exposes "inputUri" and "pepLine" to the
                    // injected provider without writing them into the page's own context.
                    IEclipseContext outlineContext = RpgOutlinePage.this.context.createChild();
                    outlineContext.set("inputUri", inputUri);
                    outlineContext.set("pepLine", pepLine);
                    current = ContextInjectionFactory.make(OutlineContentProvider.class, outlineContext);
                } else if (newInput instanceof AST) {
                    pepLine = determineProgramEntryPoint((AST)newInput);
                    IEclipseContext outlineContext = RpgOutlinePage.this.context.createChild();
                    outlineContext.set("inputUri", inputUri);
                    outlineContext.set("pepLine", pepLine);
                    current = ContextInjectionFactory.make(synetia.ui.editor.rpg.fixed.OutlineContentProvider.class, outlineContext);
                } else {
                    // No delegate means the later getElements and getChildren calls return the
                    // empty array.
                    current = null;
                }

                this.current = current;
    
                // When no delegate was made, the stack is not switched and no layout pass runs.
                if (current != null) {
                    // The delegate must see the new input before it is asked for children, or it
                    // would answer for the old input.
                    current.inputChanged(viewer, oldInput, newInput);

                    // An input whose root has zero children shows the not-available form instead
                    // of an empty tree.
                    if (this.current.getChildren(newInput).length == 0) {
                        defaultLayout.topControl = noOutline;
                    } else {
                        defaultLayout.topControl = viewer.getControl();
                    }

                    // Re-lays out the composite so that the newly chosen top control of the
                    // StackLayout actually becomes visible.
                    defaultComposite.layout(true);
                }
            }
        }

        /**
         * This method and the three after it forward to the delegate. Without one they return the
         * empty array, null or false, so the viewer sees a childless root.
         */
        @Override
        public Object[] getElements(Object inputElement) {
            if (this.current == null) return noObjects;

            return this.current.getElements(inputElement);
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            if (this.current == null) return noObjects;

            return this.current.getChildren(parentElement);
        }

        @Override
        public Object getParent(Object element) {
            if (this.current == null) return null;

            return this.current.getParent(element);
        }

        @Override
        public boolean hasChildren(Object element) {
            if (this.current == null) return false;

            return this.current.hasChildren(element);
        }

        /**
         * Disposes only the delegate that is current at that moment.
         */
        @Override
        public void dispose() {
            if (this.current != null) this.current.dispose();
        }
    }

    /**
     * Sorts category nodes by the position of their constant in OutlineCategories, then falls back
     * to ViewerComparator's label comparison within a category.
     */
    class OutlineSorter extends ViewerComparator {
        @Override
        public int compare(Viewer viewer, Object e1, Object e2) {
            // Only the first element is checked. When it is a Variable whose statement text does
            // not start with "DCL", the result is 0, so the viewer keeps the order the provider
            // gave. A Variable with a null statement is sorted normally.
            if (e1 instanceof Variable) {
                final Variable var = (Variable)e1;

                // keep source order for variables not declared with DCL
                if (var.getStatement() != null && !var.getStatement().toString().trim().toUpperCase().startsWith("DCL")) return 0;
            }

            return super.compare(viewer, e1, e2);
        }

        /**
         * Category nodes rank by their enum ordinal, and every other node shares category 0.
         * ViewerComparator compares categories before labels, so categories follow their
         * declaration order.
         */
        @Override
        public int category(Object element) {
            try {
                if (!(element instanceof OutlineCategories)) return 0;
                
                return ((OutlineCategories)element).ordinal();

            } catch(Exception e) {
                // Any failure while reading the ordinal is treated as category 0 instead of
                // breaking the sort.
                return 0;
            }
        }
    }

    /**
     * Sets each cell's text, an optional coloured range covering the type suffix, and an image
     * from getImage.
     */
    class OutlineLabelProvider extends StyledCellLabelProvider {

        @Override
        public void update(ViewerCell cell) {
            Object obj = cell.getElement();

            // Category nodes show localized headings from Messages rather than their enum names.
            if (obj instanceof OutlineCategories) {
                OutlineCategories cat = (OutlineCategories)obj;
                switch (cat) {
                case Files:
                    cell.setText(Messages.editor_rpg_outline_files);
                    break;
                case Includes:
                    cell.setText(Messages.editor_rpg_outline_includes);
                    break;
                case Prototypes:
                    cell.setText(Messages.editor_rpg_outline_proto);
                    break;
                case Constants:
                    cell.setText(Messages.editor_rpg_outline_const);
                    break;
                case Variables:
                    cell.setText(Messages.editor_rpg_outline_vars);
                    break;
                case PEP:
                    cell.setText(Messages.editor_rpg_outline_pep);
                    break;
                case Procedures:
                    cell.setText(Messages.editor_rpg_outline_procs);
                    break;
                case Subroutines:
                    cell.setText(Messages.editor_rpg_outline_subs);
                }
            } else if (obj instanceof RecordFormat) {
                cell.setText(((RecordFormat)obj).getName());
            } else if (obj instanceof synetia.ui.editor.rpg.ast.Procedure) {
                labelProcedure(cell, (synetia.ui.editor.rpg.ast.Procedure)obj);
            } else if (obj instanceof Variable) {
                labelVariable(cell, (Variable)obj);
            } else if (obj instanceof ControlFlow) {
                labelControlFlow(cell, (ControlFlow)obj);
            } else if (obj instanceof DataStructure) {
                labelDataStructure(cell, (DataStructure)obj);
            } else if (obj instanceof FieldDescription) {
                labelFieldDescription(cell, (FieldDescription)obj);
            } else {
                // Elements without a dedicated branch fall back to their toString text.
                cell.setText(obj.toString());
            }

            // Runs for every element; when getImage finds no match the cell gets a null image.
            cell.setImage(getImage(obj));

            // The superclass call applies the text and style ranges that were set on the cell.
            super.update(cell);
        }

        /**
         * Produces "NAME : type" and colours everything after the name. For example, field CUSTNO
         * with type label "X" gives "CUSTNO : X": the range starts at 6 with length 4.
         */
        private void labelFieldDescription(ViewerCell cell, FieldDescription fd) {
            StringBuilder sb = new StringBuilder();
            sb.append(fd.getFieldName());

            String type = descriptionBuilder.buildFieldTypeLabel(fd);
            // A null type label leaves just the field name, with no style range.
            if (type == null) {
                cell.setText(sb.toString());
            } else {
                sb.append(" : ");
                sb.append(type);

                cell.setText(sb.toString());

                StyleRange range = new StyleRange();
                range.start = fd.getFieldName().length();
                range.length = sb.length() - range.start;
                range.foreground = imagePool.getColorUnchecked("COLOR_OUTLINE_TYPE");

                List<StyleRange> styleRanges = new LinkedList<>();
                styleRanges.add(range);

                cell.setStyleRanges(styleRanges.toArray(new StyleRange[styleRanges.size()]));
            }
        }

        /**
         * Appends " [size]" when an array size is set. For example, ORDERS with size 10 gives
         * "ORDERS [10]", and the coloured range starts at 6 with length 5.
         */
        private void labelDataStructure(ViewerCell cell, DataStructure ds) {
            String text = ds.getName();

            if (ds.getArraySize() != null) {
                text += " ["+ds.getArraySize()+"]";
            }

            cell.setText(text);

            // The text is longer than the name only when the array suffix was added, so a plain
            // data structure gets no style range.
            if (text.length() > ds.getName().length()) {
                StyleRange range = new StyleRange();
                range.start = ds.getName().length();
                range.length = text.length() - range.start;
                range.foreground = imagePool.getColorUnchecked("COLOR_OUTLINE_TYPE");

                List<StyleRange> styleRanges = new LinkedList<>();
                styleRanges.add(range);

                cell.setStyleRanges(styleRanges.toArray(new StyleRange[styleRanges.size()]));
            }
        }

        private void labelControlFlow(ViewerCell cell, ControlFlow v) {
            // Evaluated left to right, so line + 1 is an integer sum before the concatenation. For
            // example, a start line of 41 gives "42 -> ", followed by the statement text.
            final String part1 = v.getStart().line + 1 + " -> ";
            String text = part1 + v.getStatement().toString();

            cell.setText(text);

            // The colour covers the statement text only, not the line-number prefix.
            StyleRange range = new StyleRange();
            range.start = part1.length();
            range.length = text.length() - range.start;
            range.foreground = imagePool.getColorUnchecked("COLOR_OUTLINE_TYPE");

            List<StyleRange> styleRanges = new LinkedList<>();
            styleRanges.add(range);

            cell.setStyleRanges(styleRanges.toArray(new StyleRange[styleRanges.size()]));
        }

        /**
         * Always shows "name : type", with everything from the end of the name onward coloured.
         */
        private void labelVariable(ViewerCell cell, Variable v) {
            String text = v.getName() + " : " + descriptionBuilder.buildVariableType(v);

            cell.setText(text);

            if (text.length() > v.getName().length()) {
                StyleRange range = new StyleRange();
                range.start = v.getName().length();
                range.length = text.length() - range.start;
                range.foreground = imagePool.getColorUnchecked("COLOR_OUTLINE_TYPE");

                List<StyleRange> styleRanges = new LinkedList<>();
                styleRanges.add(range);

                cell.setStyleRanges(styleRanges.toArray(new StyleRange[styleRanges.size()]));
            }
        }

        /**
         * The bare name is set first. It is replaced only when the procedure interface has a
         * return value that is a Variable or a data structure with a LIKE reference.
         */
        private void labelProcedure(ViewerCell cell, synetia.ui.editor.rpg.ast.Procedure proc) {
            String text = proc.getName();

            cell.setText(text);

            if (proc.getProcedureInterface() != null) {
                if (proc.getProcedureInterface().getReturnValue() != null) {
                    Object value = proc.getProcedureInterface().getReturnValue();

                    if (value instanceof Variable) {
                        text += " : " + descriptionBuilder.buildVariableType((Variable)value);
                    } else if (value instanceof DataStructure) {
                        DataStructure ds = (DataStructure)value;

                        // A data-structure return value without LIKE adds nothing, and the array
                        // size is appended only together with the LIKE name.
                        if (ds.getLike() != null) {
                            text += " : " + ((DataStructure)value).getLike();

                            if (ds.getArraySize() != null) {
                                text += " ["+ds.getArraySize()+"]";
                            }
                        }
                    } 
                    

                    cell.setText(text);

                    // The coloured range is added only when a return type was actually appended to
                    // the name.
                    if (text.length() > proc.getName().length()) {
                        StyleRange range = new StyleRange();
                        range.start = proc.getName().length();
                        range.length = text.length() - range.start;
                        range.foreground = imagePool.getColorUnchecked("COLOR_OUTLINE_TYPE");

                        List<StyleRange> styleRanges = new LinkedList<>();
                        styleRanges.add(range);

                        cell.setStyleRanges(styleRanges.toArray(new StyleRange[styleRanges.size()]));
                    }

                }
            }
        }

        //#region Images

        private Image getImage(Object obj) {
            // Picks an image by element kind, testing in order: procedures of the synetia.ast.rpg
            // model, then category constants by equality, then the editor AST types. Exported
            // procedures, variables and data structures get their own images.
            // OutlineCategories.Constants and any unmatched type get null.
            if (obj instanceof Procedure) {
                if (((Procedure)obj).isExported()) {
                    return imagePool.getImageUnchecked("IMAGE_OUTLINE_PROC_EXPORTED");
                } else {
                    return imagePool.getImageUnchecked("IMAGE_OUTLINE_PROC_PRIVATE");
                }
            } else if (obj instanceof Prototype) {
                return imagePool.getImageUnchecked("IMAGE_OUTLINE_PROTOTYPE");
            } else if (obj.equals(OutlineCategories.PEP)) {
                return imagePool.getImageUnchecked("IMAGE_OUTLINE_PEP");
            } else if (obj.equals(OutlineCategories.Prototypes)) {
                return imagePool.getImageUnchecked("IMAGE_OUTLINE_PROTOTYPE");
            } else if (obj.equals(OutlineCategories.Procedures)) {
                return imagePool.getImageUnchecked("IMAGE_OUTLINE_PROC_PRIVATE");
            } else if (obj.equals(OutlineCategories.Variables)) {
                return imagePool.getImageUnchecked("IMAGE_OUTLINE_VARIABLE");
            } else if (obj.equals(OutlineCategories.Subroutines)) {
                return imagePool.getImageUnchecked("IMAGE_OUTLINE_SUBROUTINE");
            } else if (obj.equals(OutlineCategories.Files)) {
                return imagePool.getImageUnchecked("IMAGE_FILE");
            } else if (obj.equals(OutlineCategories.Includes)) {
                return imagePool.getImageUnchecked("IMAGE_OUTLINE_INCLUDE");
            } else if (obj instanceof synetia.ui.editor.rpg.ast.Prototype) {
                return imagePool.getImageUnchecked("IMAGE_OUTLINE_PROTOTYPE");
            } else if (obj instanceof synetia.ui.editor.rpg.ast.Procedure) {
                if (((synetia.ui.editor.rpg.ast.Procedure)obj).isExported()) {
                    return imagePool.getImageUnchecked("IMAGE_OUTLINE_PROC_EXPORTED");
                } else {
                    return imagePool.getImageUnchecked("IMAGE_OUTLINE_PROC_PRIVATE");
                }
            } else if (obj instanceof Constant) {
                return imagePool.getImageUnchecked("IMAGE_OUTLINE_CONSTANT");
            } else if (obj instanceof Variable) {
                // getExported may return null; null is treated the same as not exported.
                Boolean exported = ((Variable)obj).getExported();
                if (exported != null && exported) {
                    return imagePool.getImageUnchecked("IMAGE_OUTLINE_VARIABLE_EXPORTED");
                } else {
                    return imagePool.getImageUnchecked("IMAGE_OUTLINE_VARIABLE");
                }
            } else if (obj instanceof DataStructure) {
                // Follows the same rule as variables: a null exported flag selects the plain
                // data-structure image.
                Boolean exported = ((AbstractVariable)obj).getExported();
                if (exported != null && exported) {
                    return imagePool.getImageUnchecked("IMAGE_OUTLINE_DATA_STRUCTURE_EXPORTED");
                } else {
                    return imagePool.getImageUnchecked("IMAGE_OUTLINE_DATA_STRUCTURE");
                }
            } else if (obj instanceof File) {
                File file = (File)obj;
                // Workstation and printer files get their own images; every other file type gets
                // the generic file image.
                if (file.getType() == File.Type.Workstation) {
                    return imagePool.getImageUnchecked("IMAGE_OUTLINE_WORKSTATION");
                } else if (file.getType() == File.Type.Printer) {
                    return imagePool.getImageUnchecked("IMAGE_PRINT");
                } else {
                    return imagePool.getImageUnchecked("IMAGE_FILE");
                }
            } else if (obj instanceof RecordFormat) {
                return imagePool.getImageUnchecked("IMAGE_RECORDFORMAT");
            } else if (obj instanceof FieldDescription) {
                return imagePool.getImageUnchecked("IMAGE_OUTLINE_VARIABLE");
            } else if (obj instanceof Include) {
                return imagePool.getImageUnchecked("IMAGE_OUTLINE_INCLUDE");
            } else if (obj instanceof Subroutine) {
                return imagePool.getImageUnchecked("IMAGE_OUTLINE_SUBROUTINE");
            }

            return null;
        }

        //#endregion
    }

    /**
     * Runs under injection with the active part, whose object must be a RemoteEditor. It builds
     * the stacked UI, wires the providers, sorter and selection listener, and waits for the first
     * reconciled event to supply input.
     */
    @Inject
    public RpgOutlinePage(Composite parent,
                          @Named("e4ActivePart") MPart part,
                          ESelectionService selectionService,
                          IResourcePool imagePool) {
        this.imagePool = imagePool;

        // The editor reference is captured by the selection listener below, and its input URI
        // fixes which reconciled events this page accepts.
        final RemoteEditor editor = (RemoteEditor)part.getObject();
        this.inputUri = editor.getInputUri();

        this.defaultComposite = new Composite(parent, SWT.NONE);
        this.defaultLayout = new StackLayout();
        this.defaultComposite.setLayout(defaultLayout);

        // The form is created before the tree, and both become children of the stacked composite.
        this.noOutline = buildNoOutline(this.defaultComposite);

        this.viewer = new TreeViewer(this.defaultComposite, SWT.H_SCROLL | SWT.V_SCROLL);
        // The content provider must be set before any input arrives, because setInput routes
        // through VirtualContentProvider.inputChanged.
        this.viewer.setContentProvider(new VirtualContentProvider());
        this.viewer.setLabelProvider(new OutlineLabelProvider());
        this.viewer.setComparator(new OutlineSorter());
        this.viewer.expandAll();
        // Maps the first selected node to a document line and highlights it in the editor. Empty
        // selections and null first elements are ignored.
        this.viewer.addSelectionChangedListener(new ISelectionChangedListener() {
        
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                if (event.getSelection().isEmpty()) return;

                ITreeSelection selection = (ITreeSelection)event.getSelection();
                if (selection.getFirstElement() == null) return;
                
                final Object element = selection.getFirstElement();
                
                try {
                    // Procedures of the synetia.ast.rpg model are passed to the editor's own
                    // highlight method instead of going through a line lookup.
                    if (element instanceof Procedure) {
                        ((IRpgEditor)editor).highlight(selection.getFirstElement());
                    } else if (element instanceof Element) {
                        // Editor AST elements are located through their first statement.
                        Element elem = (Element)element;
                        Statement statement = elem.getFirst();
                        highlightLine(editor, statement);
                    } else if (element instanceof PositionalAbstractProgramFragment) {
                        PositionalAbstractProgramFragment papf = (PositionalAbstractProgramFragment)element;
                        highlightLine(editor, papf.getStartLine()-1);
                    } else if (element instanceof Token) {
                        Token token = (Token)element;
                        highlightLine(editor, token.getLineNumber()-1);
                    } else if (element instanceof RecordFormat) {
                        // A record format's File is taken from the tree path segment just above
                        // it. This relies on the provider placing record formats directly under
                        // their file.
                        TreePath path = selection.getPathsFor(element)[0];

                        for (int i = 0; i < path.getSegmentCount(); i++) {
                            if (path.getSegment(i) == element) {
                                File file = (File)path.getSegment(i-1);

                                highlightLine(editor, file.getStatement());
                            }
                        }
                    } else if (element instanceof FieldDescription) {
                        TreePath path = selection.getPathsFor(element)[0];

                        for (int i = 0; i < path.getSegmentCount(); i++) {
                            if (path.getSegment(i) == element) {
                                // Fields sit two levels under their File (file, record format,
                                // field). For example, in the path [Files, File, Format, Field]
                                // the field is at index 3 and the file at index 1.
                                File file = (File)path.getSegment(i-2);

                                highlightLine(editor, file.getStatement());
                            }
                        }
                    } else if (OutlineCategories.PEP.equals(element)) {
                        // The PEP category jumps to the entry line computed for the current input.
                        highlightLine(editor, pepLine);
                    }
                } catch(BadLocationException e) {
                    // Only document offset errors are caught here; they are logged together with
                    // the editor's input URI.
                    logger.log(LogService.LOG_ERROR, "Error on selecting element in RPG outline for " + inputUri, e);
                }
            }

            private void highlightLine(RemoteEditor editor, Statement statement) throws BadLocationException {
                // The line is taken from the token at index 1 of the statement's token list.
                synetia.ui.editor.rpg.ast.Token firstToken = statement.list().get(1);
                final int line = firstToken.line;

                highlightLine(editor, line);
            }

            private void highlightLine(RemoteEditor editor, int line) throws BadLocationException {
                final int length = editor.getDocument().getLineLength(line);
                final int lineOffset = editor.getDocument().getLineOffset(line);

                editor.highlightCodeRange(lineOffset, length);
            }

        });

        // No input exists yet, so this call only runs the layout pass; the tree or form is chosen
        // once input arrives.
        determineVisibleStackComponent();
    }

    /**
     * Determines the line of the entry of the program if any
     */
    public Integer determineProgramEntryPoint(Ast ast) {
        // Checks, in order: a nomain control option returns null, a main option on a Module
        // returns the first line of the named procedure, and otherwise the first
        // executable-looking statement wins.
        ControlOption co;

        // *NOMAIN
        co = ast.getControlOption("nomain");
        if (co != null) {
            return null;
        }

        // MAIN
        co = ast.getControlOption("main");
        // A main option on an AST that is not a Module, or one naming no listed procedure, falls
        // through to the statement scan.
        if (co != null && ast instanceof Module) {
            String mainProcedureName = co.getFirst();

            Module module = (Module)ast;
            List<synetia.ui.editor.rpg.ast.Procedure> procedures = module.listProcedures();
            for (synetia.ui.editor.rpg.ast.Procedure procedure : procedures) {
                if (procedure.getName().equalsIgnoreCase(mainProcedureName)) {
                    // Procedure names are compared ignoring case, and the first match wins.
                    return procedure.getFirst().getFirstLine();
                }
            }
        }

        // first statement that is no directive, declaration or control option
        for (Statement statement : ast.getStatements()) {
            String value = statement.getFirstToken().value;
            value = value.toLowerCase();

            // Directives, the **free marker, dcl- declarations, ctl-opt and end- statements are
            // skipped. For example, with "ctl-opt", "dcl-s x int(10)" and "x = 1", the third
            // statement's line is returned.
            if (!value.startsWith("/") && !value.startsWith("**free") && !value.startsWith("dcl-") && !value.startsWith("ctl-opt") && !value.startsWith("end-")) {
                return statement.getFirstLine();
            }
        }

        // Reached when every statement is a directive, declaration or control option.
        return null;
    }


    /**
     * Determines the line of the entry of the program if any
     */
    public Integer determineProgramEntryPoint(AST ast) {
        // Lines are read one-based from 1 to the line count, while the returned line is reduced by
        // one. For example, line types Header, Definition, Calculation return 2.
        final int numberLines = ast.getNumberOfLines();

        // *NOMAIN
        if (ast.getControlKeyword(Keyword.Keywords.NO_MAIN_PROCEDURE).length > 0) {
            // A NO_MAIN_PROCEDURE control keyword means no entry line at all.
            return null;
        }
        
        for (int i = 1; i <= numberLines; i++) {
            final LineType lineType = ast.getLineType(i);

            // The first calculation line is returned at once; line types that are neither
            // calculation nor free-form are skipped.
            if (LineType.Calculation.equals(lineType)) {
                return i - 1;

            }  else if (LineType.FreeForm.equals(lineType)) {
                final Line line = ast.getLineAt(i);
                // A missing line or missing data becomes an empty string, which the isEmpty check
                // below skips.
                final String lineData = line != null && line.getData() != null ? line.getData().trim().toLowerCase() : "";

                // Applies the same skip list as the other overload, plus blank lines, but without
                // a **free test.
                if (!lineData.startsWith("/") && !lineData.isEmpty() && !lineData.startsWith("dcl-") && !lineData.startsWith("ctl-opt") && !lineData.startsWith("end-")) {
                    return i - 1;
                }
            }
        }

        return null;
    }

    /**
     * Builds the fallback pane: a FormToolkit form whose body holds one localized label. The Form
     * itself is returned as the stack child.
     */
    private Composite buildNoOutline(Composite parent) {
        FormToolkit toolKit = new FormToolkit(parent.getDisplay());
        Form form = toolKit.createForm(parent);
        RowLayout layout = new RowLayout();
        form.getBody().setLayout(layout);

        toolKit.createLabel(form.getBody(), Messages.editor_rpg_outline_notavail);

        return form;
    }

    /**
     * Shows the tree when the current input's root has children and the form otherwise. When there
     * is no input, topControl is left unchanged and only the layout runs.
     */
    private void determineVisibleStackComponent() {
        if (viewer.getInput() != null) {
            if (((ITreeContentProvider)viewer.getContentProvider()).hasChildren(viewer.getInput())) {
                defaultLayout.topControl = viewer.getControl();
            } else {
                defaultLayout.topControl = noOutline;
            }
        }

        // The two-argument layout call also lays out descendants, not just the composite's own
        // children.
        defaultComposite.layout(true, true);
    }

    @Inject @Optional
    public void notifiedAstRebuild(@UIEventTopic("synetia/editor/reconciled") Event event) {
        // Events without an inputUri property are ignored. The memberPath property is read without
        // a check and only used for the debug log.
        if (event.containsProperty("inputUri")) {
            final String astInputUri = event.getProperty("inputUri").toString();
            final String astMemberPath = event.getProperty("memberPath").toString();

            logger.log(LogService.LOG_DEBUG, "Receiving event for rebuilt AST for " + astMemberPath);

            // Returns before the try block, so a disposed control never reaches the redraw calls.
            if (viewer.getControl().isDisposed()) return;

            try {
                // Redraw is switched off while the input is swapped and the expansion restored,
                // and the finally block switches it back on.
                viewer.getControl().setRedraw(false);

                if (inputUri.equals(astInputUri)) {
                    // The expanded paths must be captured before setInput, because setting a new
                    // input rebuilds the tree.
                    TreePath expandedElements[] = viewer.getExpandedTreePaths();

                    boolean viewerVisible = viewer.getControl().isVisible();
    
                    // The event's DATA property carries the new Ast or AST; setInput hands it to
                    // VirtualContentProvider.inputChanged.
                    final Object value = event.getProperty(IEventBroker.DATA);
    
                    viewer.setInput(value);
    
                    if (viewer != null && value != null) {
                        // A tree that was visible keeps the user's expansion. Otherwise the Files,
                        // Procedures and Subroutines categories are opened one level.
                        if (viewerVisible) {
                            viewer.setExpandedTreePaths(expandedElements);
                        } else {
                            viewer.expandToLevel(OutlineCategories.Files, 1);
                            viewer.expandToLevel(OutlineCategories.Procedures, 1);
                            viewer.expandToLevel(OutlineCategories.Subroutines, 1);
                        }
                    }
                }

            } catch(Exception e) {
                // failures while updating the viewer are ignored
            } finally {
                viewer.getControl().setRedraw(true);
            }
        }
    }

    /**
     * Re-queries content and labels for the current input without changing it.
     */
    @Inject @Optional
    public void notifiedRefresh(@UIEventTopic("synetia/ui/outline/refresh") Event event) {
        viewer.refresh();
    }

    /**
     * Returns the stacked root composite, not the tree, so callers get whichever child is
     * currently on top.
     */
    public Control getControl() {
        return defaultComposite;
    }
}
