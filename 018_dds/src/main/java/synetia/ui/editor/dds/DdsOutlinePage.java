/*
 * Outline for a DDS editor, built as a StackLayout composite that shows either a tree of the
 * current Ast's record formats or a form saying there is no outline. A reconciled event for the
 * matching inputUri sets the Ast as the tree's input. The content provider's inputChanged then
 * rebuilds the category list and chooses which control is on top. The tree has a single category
 * node with the record formats beneath it, sorted by name ignoring case. Selecting a format that
 * has a positive line sends a highlight-line event carrying inputUri and that line.
 */
package synetia.ui.editor.dds;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synetia.i18n.Messages;
import synetia.ui.editor.dds.ast.Ast;
import synetia.ui.editor.dds.ast.RecordFormat;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.service.event.Event;
import org.osgi.service.log.LogService;

/**
 * Editor outline page
 *
 */
public class DdsOutlinePage
{
    @Inject private LogService logger;
    @Inject private IEventBroker eventBroker;

    private IResourcePool imagePool;
    private TreeViewer viewer;

    /**
     * The enum values themselves act as the top-level tree nodes, and the providers match them by
     * identity.
     */
    private enum Categories { RecordFormat }
    /**
     * Rebuilt for each new input by buildCategories. An empty list leaves the tree with no
     * top-level nodes and switches the page to the no-outline form.
     */
    private ArrayList<Categories> categories = new ArrayList<Categories>();

    private StackLayout defaultLayout;
    private Composite noOutline;

    private String inputUri;
    private Ast ast;
    private Composite defaultComposite;

    @Inject
    public DdsOutlinePage(Composite parent, @Named("inputUri") String inputUri, IResourcePool imagePool)
    {
        this.imagePool = imagePool;
        this.inputUri = inputUri;

        defaultComposite = new Composite(parent, SWT.NONE);
        defaultLayout = new StackLayout();
        defaultComposite.setLayout(defaultLayout);

        noOutline = buildNoOutline(defaultComposite);

        // Both noOutline and the tree are children of defaultComposite. Which one shows depends
        // only on defaultLayout.topControl, so until inputChanged first runs, neither is on top.
        viewer = new TreeViewer(defaultComposite, SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setContentProvider(new OutlineContentProvider());
        viewer.setLabelProvider(new OutlineLabelProvider());
        viewer.setComparator(new DdsOutlineSorter());
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                if (event.getSelection().isEmpty()) return;

                ITreeSelection selection = (ITreeSelection)event.getSelection();
                Object element = selection.getFirstElement();
                if (element == null) return;

                // Only record formats with a line above zero trigger a jump; category nodes and
                // formats without a known line are ignored.
                if (element instanceof RecordFormat && ((RecordFormat)element).line > 0)
                {
                    // Send a Jump Event
                    int line = ((RecordFormat)element).line;

                    Map<String, Object> data = new HashMap<>();
                    data.put("inputUri", inputUri);
                    data.put("line", line);

                    // send delivers the event synchronously, before this selection handler
                    // returns.
                    eventBroker.send("synetia/editor/highlight/line", data);
                }
            }
        });

    }


    private Composite buildNoOutline(Composite parent)
    {
        // Returns the Form itself, which is the layer of the stack shown when there is nothing to
        // outline.
        FormToolkit toolkit = new FormToolkit(parent.getDisplay());
        Form form = toolkit.createForm(parent);

        RowLayout layout = new RowLayout();
        form.getBody().setLayout(layout);

        toolkit.createLabel(form.getBody(), Messages.common_outline_none);

        return form;
    }


    private void buildCategories(Ast ast)
    {
        // Clear the categories because we build it over or again
        categories.clear();

        if (!ast.listRecordFormats().isEmpty()) {
            categories.add(Categories.RecordFormat);
        }
    }

    public Control getControl()
    {
        return defaultComposite;
    }


    /**
     * Handles the labels
     *
     */
    class OutlineLabelProvider extends StyledCellLabelProvider
    {
        @Override
        public void update(ViewerCell cell)
        {
            Object obj =cell.getElement();

            // A category node shows its localized heading, a record format shows its name, and any
            // other element gets no text.
            if (obj == Categories.RecordFormat)
            {
                cell.setText(Messages.common_recordformats);

            } else if (obj instanceof RecordFormat) {
                cell.setText(((RecordFormat)obj).name);
            }
        }

        public Image getImage(Object obj)
        {
            if (obj instanceof RecordFormat) {
                return imagePool.getImageUnchecked("IMAGE_RECORDFORMAT");
            } else if (obj == Categories.RecordFormat) {
                return imagePool.getImageUnchecked("IMAGE_RECORDFORMAT");
            }

            return null;
        }
    }



    /**
     * Listen for AST Rebuild notification
     *
     * @param event The event containing the AST model
     */
    @Inject @Optional
    public void notifiedAstRebuild(@UIEventTopic("synetia/editor/reconciled") Event event)
    {
        // Events without an inputUri property are skipped. An event that has one must also carry
        // memberPath, because toString is called on it for the debug log.
        if (event.containsProperty("inputUri"))
        {
            String astInputUri = event.getProperty("inputUri").toString();
            String astMemberPath = event.getProperty("memberPath").toString();

            logger.log(LogService.LOG_DEBUG, "Receiving event for rebuilt AST for " + astMemberPath);

            Object eventData =event.getProperty(IEventBroker.DATA);

            if (inputUri.equals(astInputUri))
            {
                this.ast = (eventData != null && eventData instanceof Ast) ? (Ast)eventData : null;
                // setInput also runs when the payload is not an Ast, passing null, which makes
                // inputChanged switch to the no-outline form.
                viewer.setInput(ast);

                if (this.ast != null)
                {
                    // Expanding everything opens the category node so that every record format is
                    // visible straight away.
                    viewer.expandAll();
                }
            }
        }
    }

    class OutlineContentProvider implements ITreeContentProvider
    {
        private final Object[] nullElements = new Object[0];


        @Override
        public Object[] getChildren(Object parentElement)
        {
            if (parentElement instanceof Ast)
            {
                // The top level comes from the categories list, which inputChanged filled for this
                // same Ast before the viewer asks for its elements.
                return categories.toArray(new Categories[categories.size()]);

            } else if (parentElement == Categories.RecordFormat) {

                // The category's children come from the ast field rather than from the element
                // passed in, so they follow the latest reconciled tree.
                List<RecordFormat> recordFormats = ast.listRecordFormats();
                return recordFormats.toArray(new RecordFormat[recordFormats.size()]);

            } else {
                return nullElements;
            }
        }

        @Override
        public Object getParent(Object element)
        {
            if (element instanceof Categories)
            {
                return ast;
            } else {
                return null;
            }
        }

        @Override
        public boolean hasChildren(Object element)
        {
            // Builds the full child array just to test whether it is empty.
            if (getChildren(element).length > 0)
            {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public Object[] getElements(Object inputElement)
        {
            return getChildren(inputElement);
        }

        @Override
        public void dispose()
        {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
            if (newInput == null)
            {
                defaultLayout.topControl = noOutline;

            } else if (newInput instanceof Ast) {

                // Build the categories
                buildCategories((Ast)newInput);

                // An Ast with no record formats produces no categories, so the no-outline form is
                // shown instead of an empty tree.
                if (categories.isEmpty())
                {
                    defaultLayout.topControl = noOutline;
                } else {
                    defaultLayout.topControl = viewer.getControl();
                }

                // Tell our layout to refresh
                defaultComposite.layout(true);
            }
        }
    }


    /**
     * Outline Sorter
     *
     */
    class DdsOutlineSorter extends ViewerComparator
    {
        @Override
        public int compare(Viewer viewer, Object e1, Object e2)
        {
            if (e1 instanceof RecordFormat && e2 instanceof RecordFormat)
            {
                // Pairs of record formats are ordered by name ignoring case, so orddtl sorts
                // before ORDHDR. Any other pair uses the default comparator.
                return ((RecordFormat)e1).name.compareToIgnoreCase(((RecordFormat)e2).name);
            } else {
                return super.compare(viewer, e1, e2);
            }
        }
    }

}
