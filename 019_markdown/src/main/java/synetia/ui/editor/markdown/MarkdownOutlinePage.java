/*
 * Shows the header structure of one Markdown input as a tree beside its editor. A stack layout
 * switches between the tree and a localized no-outline message, and the content provider's
 * inputChanged chooses which one is on top. Document set and changed events for the matching
 * inputUri reparse the whole text with MarkdownTocParser and replace the tree's input. Selecting a
 * header posts a highlight-line event for this input and passes the selection on to the selection
 * service.
 */
package synetia.ui.editor.markdown;

import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synetia.i18n.Messages;
import synetia.ui.editor.markdown.parser.Header;
import synetia.ui.editor.markdown.parser.HeaderHierarchy;
import synetia.ui.editor.markdown.parser.MarkdownTocParser;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.service.event.Event;
import org.osgi.service.log.LogService;

public class MarkdownOutlinePage {

    @Inject
    private LogService logger;

    @Inject
    private IEventBroker eventBroker;

    private TreeViewer viewer;
    /**
     * Shared with OutlineContentProvider, which sets its top control whenever the viewer input
     * changes.
     */
    private StackLayout defaultLayout;
    private Composite noOutline;

    private Composite defaultComposite;

    private MarkdownTocParser tocParser = new MarkdownTocParser();
    /**
     * Only events whose inputUri equals this value are handled, and the value is sent back with
     * highlight requests.
     */
    private String inputUri;

    class OutlineContentProvider implements ITreeContentProvider {

        private final Object[] nullElements = new Object[] {};

        @Override
        public Object[] getChildren(Object parentElement) {
            // A HeaderHierarchy yields its top-level headers and a Header yields its sub-headers;
            // anything else has no children.
            if (parentElement instanceof HeaderHierarchy tocModel) {
                List<Header> headers = tocModel.headers;
                return headers.toArray(new Header[headers.size()]);
            }
            if (parentElement instanceof Header header) {
                List<Header> headers = header.subHeaders;
                return headers.toArray(new Header[headers.size()]);
            }
            return nullElements;
        }

        @Override
        public Object getParent(Object element) {
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            if (getChildren(element).length > 0) {
                return true;
            }
            return false;
        }

        @Override
        public Object[] getElements(Object inputElement) {
            // The root input is a HeaderHierarchy, so the first tree level is its top-level
            // headers.
            return getChildren(inputElement);
        }

        @Override
        public void dispose() {

        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // Null or non-hierarchy input shows the message; a HeaderHierarchy shows the tree,
            // even when it has no headers.
            if (newInput == null) {
                defaultLayout.topControl = noOutline;
            } else if (newInput instanceof HeaderHierarchy) {
                defaultLayout.topControl = viewer.getControl();
            } else {
                defaultLayout.topControl = noOutline;
            }
            // Needed for the stack layout to show the newly chosen top control.
            defaultComposite.layout(true);
        }

    }

    @Inject
    public MarkdownOutlinePage(Composite parent, final ESelectionService selectionService,
            @Named("inputUri") String editorInputUri) {

        this.inputUri = editorInputUri;

        this.defaultComposite = new Composite(parent, SWT.NONE);
        this.defaultLayout = new StackLayout();
        this.defaultComposite.setLayout(defaultLayout);

        // Both stack children are created on defaultComposite before any input is set.
        this.noOutline = buildNoOutline(defaultComposite);

        this.viewer = new TreeViewer(defaultComposite, SWT.H_SCROLL | SWT.V_SCROLL);
        this.viewer.setContentProvider(new OutlineContentProvider());
        this.viewer.setLabelProvider(new LabelProvider());

        this.viewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // A tree viewer's selection is an ITreeSelection. Only the first selected element
                // counts, and non-header elements post nothing.
                Object selectedElement = ((ITreeSelection) event.getSelection()).getFirstElement();
                if (selectedElement instanceof Header header) {
                    Map<String, Object> eventProperties = new HashMap<String, Object>();
                    eventProperties.put("line", header.line);
                    eventProperties.put("inputUri", inputUri);
                    // Posted asynchronously, with properties carrying the header's line and this
                    // page's inputUri so receivers can tell which input the request is for.
                    eventBroker.post("synetia/editor/highlight/line", eventProperties);
                }
            }
        });

        this.viewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                if (event.getSelection().isEmpty()) {
                    return;
                }
                ITreeSelection selection = (ITreeSelection) event.getSelection();
                Object element = selection.getFirstElement();
                if (element == null) {
                    return;
                }
            }
        });

        this.viewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // Every selection change, empty ones included, is forwarded to the workbench
                // selection service.
                selectionService.setSelection(event.getSelection());
            }
        });
    }

    private Composite buildNoOutline(Composite parent) {
        FormToolkit toolkit = new FormToolkit(parent.getDisplay());
        Form form = toolkit.createForm(parent);
        RowLayout layout = new RowLayout();
        form.getBody().setLayout(layout);

        toolkit.createLabel(form.getBody(), Messages.markdown_outline_none);

        return form;
    }

    @PreDestroy
    public void dispose() {
    }

    @Inject
    @Optional
    public void notifiedDocumentChanged(
            @UIEventTopic("synetia/editor/document/changed") Event event) {
        String editorInputUri = event.getProperty("inputUri").toString();
        // Events from editors of other inputs share the topic and are dropped here.
        if (!inputUri.equals(editorInputUri)) {
            return;
        }
        // The data under IEventBroker.DATA is a DocumentEvent here, and the whole document text is
        // reparsed, not only the changed region.
        DocumentEvent documentEvent = (DocumentEvent) event.getProperty("org.eclipse.e4.data");
        try {
            HeaderHierarchy hierarchy = tocParser.parse(new StringReader(documentEvent.getDocument().get()));
            // setInput triggers inputChanged, which brings the tree to the front, and expandAll
            // then opens every header level.
            this.viewer.setInput(hierarchy);
            this.viewer.expandAll();
        } catch (Exception e) {
            logger.log(LogService.LOG_ERROR, "Could not parser ToC from Markdown text.", e);
        }
    }

    @Inject
    @Optional
    public void notifiedDocumentSet(
            @UIEventTopic("synetia/editor/document/set") Event event) {
        String editorInputUri = event.getProperty("inputUri").toString();
        if (!inputUri.equals(editorInputUri)) {
            return;
        }
        // Here the data is the Document itself, which is also what the editors pass when they seed
        // a new page.
        Document document = (Document) event.getProperty("org.eclipse.e4.data");
        try {
            HeaderHierarchy hierarchy = tocParser.parse(new StringReader(document.get()));
            this.viewer.setInput(hierarchy);
            this.viewer.expandAll();
        } catch (Exception e) {
            logger.log(LogService.LOG_ERROR, "Could not parser ToC from Markdown text.", e);
        }
    }

    /**
     * Returns the stack composite, which holds both the tree and the message.
     */
    public Control getControl() {
        return defaultComposite;
    }

}
