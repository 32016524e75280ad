/*
 * Shows the fields of the JobLogMessage currently selected in the workbench as a two-column name
 * and value table. A StackLayout on the parent holds two layers, a form with a "no selection"
 * label and the table, and showComponents picks which one is on top. On creation the view reads
 * the current selection once and then follows later selections through a listener that is
 * registered in postConstruct and removed in preDestroy. Setting a message as the viewer input
 * makes the content provider turn it into property rows, dropping rows with empty values. The
 * label provider then renders those rows.
 */
package synetia.ui.message;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import synetia.i18n.Messages;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.e4.ui.workbench.modeling.ISelectionListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class MessageDetailsView {
    /**
     * The fallback layer, shown while no message has been set as input.
     */
    private Composite noJobSelectedLabel;
    private TableViewer viewer;
    private StackLayout mainLayout;
    private Composite parentComposite;
    /**
     * Used by the content provider to render the message date in the date row.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
    
    /**
     * One listener instance is kept so the same object can be removed again in preDestroy.
     */
    private ISelectionListener viewSelectionListener = new ViewSelectionListener();
    
    public static final String VIEW_ID = "synetia.ui.message.details"; //$NON-NLS-1$
    
    @PostConstruct
    public void postConstruct(Composite parent, ESelectionService selectionService) {
        parentComposite = parent;
        // Initialize layout and sub composites
        mainLayout = new StackLayout();
        // Both layers must be children of parent for the StackLayout to switch between them.
        parent.setLayout(mainLayout);
        noJobSelectedLabel = buildNoJobSelectedLabel(parent);
        viewer = buildTableViewer(parent);
        
        selectionService.addSelectionListener(viewSelectionListener);
        // Update the view to current selection, which the message view hands on as a structured
        // selection
        Object selection = selectionService.getSelection();
        // A structured selection is unwrapped to its first element, so with several selected
        // messages only the first is shown.
        if (selection instanceof IStructuredSelection) {
            selection = ((IStructuredSelection) selection).getFirstElement();
        }
        if(selection != null && 
                selection instanceof JobLogMessage) {
            // Setting the input also triggers inputChanged, which switches to the table; the call
            // below covers the case where no message was set.
            viewer.setInput(selection);
        }
        // Just check the composite to show
        showComponents(selection);
    }
    
    @PreDestroy
    public void preDestroy(ESelectionService selectionService) {
        // Without this, the selection service would keep calling into a disposed view.
        selectionService.removeSelectionListener(viewSelectionListener);
    }
    private TableViewer buildTableViewer(Composite parent) {
        TableViewer viewer = new TableViewer(parent, 776);
        viewer.setContentProvider(new ViewContentProvider());
        viewer.setLabelProvider(new ViewLabelProvider());
        // Two columns are needed because the label provider returns the name for column 0 and the
        // value for any other index.
        configureTableColumns(viewer);
        viewer.getTable().setLinesVisible(true);
        // The header stays hidden, so the columns carry no titles.
        viewer.getTable().setHeaderVisible(false);
        return viewer;
    }
    
    private void configureTableColumns(TableViewer viewer) {
        Table table = viewer.getTable();
        // Both columns get a fixed width of 150 pixels.
        TableColumn col1 = new TableColumn(table, SWT.LEFT);
        col1.setWidth(150);
        TableColumn col2 = new TableColumn(table, SWT.LEFT);
        col2.setWidth(150);
    }
    
    /**
     * Calling layout() after changing topControl is what actually brings the chosen layer to the
     * front.
     */
    private void showComponents(Object message) {
        if(message != null && message instanceof JobLogMessage) {
            mainLayout.topControl = viewer.getControl();
            parentComposite.layout();
        } else {
            mainLayout.topControl = noJobSelectedLabel;
            parentComposite.layout();
        }
    }
    
    private Composite buildNoJobSelectedLabel(Composite parent) {
        // The form is returned as the label layer, so the label sits inside the form body rather
        // than directly in parent.
        FormToolkit toolkit = new FormToolkit(parent.getDisplay());
        Form form = toolkit.createForm(parent);
        RowLayout layout = new RowLayout();
        form.getBody().setLayout(layout);
        toolkit.createLabel(form.getBody(), Messages.ui_message_details_noselected);
        return form;
    }
    
    class ViewContentProvider implements IStructuredContentProvider {
        public void inputChanged(Viewer v, Object old, Object newInput) {
            // Only message inputs switch layers, so the table stays visible once a message has
            // been shown.
            if(newInput instanceof JobLogMessage) {
                showComponents(newInput);
            }
        }
        public Object[] getElements(Object parent) {
            if (parent instanceof JobLogMessage) {
                return buildJobLogMessageProperties((JobLogMessage)parent);
            }
            // Any other input yields no rows.
            return new Object[0];
        }
        
        /**
         * Builds fourteen rows in a fixed order: id, severity, type, date, the four "from"
         * location fields and statement, and then the same five for "to".
         */
        private Object[] buildJobLogMessageProperties(JobLogMessage message) {
            List<JobLogMessageProperty> properties = new ArrayList<>();
            properties.add(new JobLogMessageProperty(Messages.ui_message_details_row_id, message.id));
            properties.add(new JobLogMessageProperty(Messages.ui_message_details_row_severity, message.severity.toString()));
            properties.add(new JobLogMessageProperty(Messages.ui_message_details_row_type, message.type));
            properties.add(new JobLogMessageProperty(Messages.ui_message_details_row_date, dateFormat.format(message.date.getTime())));
            properties.add(new JobLogMessageProperty(Messages.ui_message_details_row_from_lib, message.fromLibrary));
            properties.add(new JobLogMessageProperty(Messages.ui_message_details_row_from_pgm, message.fromProgram));
            properties.add(new JobLogMessageProperty(Messages.ui_message_details_row_from_mod, message.fromModule));
            properties.add(new JobLogMessageProperty(Messages.ui_message_details_row_from_proc, message.fromProcedure));
            properties.add(new JobLogMessageProperty(Messages.ui_message_details_row_from_stm, arrayToString(message.fromStatement)));
            properties.add(new JobLogMessageProperty(Messages.ui_message_details_row_to_lib, message.toLibrary));
            properties.add(new JobLogMessageProperty(Messages.ui_message_details_row_to_pgm, message.toProgram));
            properties.add(new JobLogMessageProperty(Messages.ui_message_details_row_to_mod, message.toModule));
            properties.add(new JobLogMessageProperty(Messages.ui_message_details_row_to_proc, message.toProcedure));
            properties.add(new JobLogMessageProperty(Messages.ui_message_details_row_to_stm, arrayToString(message.toStatement)));
            // Remove all properties that doesn't have a value
            ListIterator<JobLogMessageProperty> iterator = properties.listIterator();
            // StringUtils.isEmpty is true for both null and "", so missing fields and empty
            // statement lists both drop out.
            while(iterator.hasNext()) {
                if(StringUtils.isEmpty(iterator.next().value)) iterator.remove();
            }
            
            // The rows come back as an array in insertion order, which is the order the table
            // shows them.
            return properties.toArray(new JobLogMessageProperty[properties.size()]);
        }
    }
    
    /**
     * Joins the elements' toString values with ", ". For example [10, 20] gives "10, 20" and a
     * single element gives just "10".
     */
    private String arrayToString(Object[] array) {
        StringBuilder sb = new StringBuilder();
        // A null array gives "", so the caller's row is removed as empty.
        if(array != null) {
            // A length of zero skips the loop and also yields "".
            if(array.length != 1) {
                for (int i = 0; i < array.length; i++) {
                    sb.append(array[i].toString());
                    // The separator is added after every element except the last.
                    if(i < array.length - 1) sb.append(", "); //$NON-NLS-1$
                }
            } else {
                sb.append(array[0].toString());
            }
        }
        return sb.toString();
    }
    
    class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
        @Override
        public Image getColumnImage(Object obj, int index) {
            return null;
        }
        
        @Override
        public String getColumnText(Object obj, int index) {
            JobLogMessageProperty property = (JobLogMessageProperty)obj;
            // Index 0 is the name column, and any other index shows the value.
            return (index == 0) ? property.name : property.value;
        }
    }
    
    class ViewSelectionListener implements ISelectionListener {
        @Override
        public void selectionChanged(MPart part, Object selection) {
            // Selections that are not messages are ignored, so the view keeps showing the last
            // message.
            if(selection instanceof IStructuredSelection) {
                Object selectedElement = ((IStructuredSelection)selection).getFirstElement();
                if(selectedElement instanceof JobLogMessage) {
                    viewer.setInput(selectedElement);
                }
            } else if(selection instanceof JobLogMessage) {
                // A bare JobLogMessage selection, not wrapped in a structured selection, is also
                // accepted.
                viewer.setInput(selection);
            }
        }
    }
}
