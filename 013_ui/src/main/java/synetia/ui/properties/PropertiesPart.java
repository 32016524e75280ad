/*
 * Shows the properties of the first selected remote object in a two-column table sorted by
 * property description, or a message when nothing usable is selected. Three children of the parent
 * share one StackLayout, and the display methods choose which one is on top and then re-layout.
 * Selection changes arrive through the selection service listener, which is registered after the
 * widgets exist. Description-loaded events redisplay the object recorded in shownObject. The label
 * provider reads values from the properties field, which showProperties sets to the same map it
 * passes as viewer input, so the two must stay in step.
 */
package synetia.ui.properties;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.i18n.Messages;
import synetia.services.api.IObjectPropertiesStore;
import synetia.services.api.ObjectProperty;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.e4.ui.workbench.modeling.ISelectionListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.service.event.Event;

/**
 * The properties view.
 */
public class PropertiesPart implements ISelectionListener {

  public static final String ID = "synetia.ui.properties.part";

  @Inject
  private ESelectionService selectionService;

  @Inject
  private IObjectPropertiesStore propertiesStore;

  private Composite noResourceLabel;
  private Composite noPropertiesLabel;
  private TableViewer viewer;
  private StackLayout mainLayout;
  private Composite parentComposite;

  /**
   * The resource selected attached to the properties.
   * Used to identify the resoure of interest when object propertes
   * are updated.
   */
  private IRemoteObject shownObject;

  /**
   * Map last fetched from the store for shownObject. It is both the viewer input and the source of
   * the value column, and it is null when the store had nothing for that object.
   */
  private Map<ObjectProperty, Object> properties;

  class ViewContentProvider implements IStructuredContentProvider {

    @Override
    public void inputChanged(Viewer v, Object oldInput, Object newInput) {
      // nothing
    }

    @Override
    public void dispose() {
      // nothing
    }

    /**
     * Returns the list of properties as array.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object[] getElements(Object parent) {
      if (parent instanceof IConnection) {
        return null;
      } else if (parent instanceof Map<?,?>) {
        Map<ObjectProperty, Object> properties = (Map<ObjectProperty, Object>)parent;
        // Internal properties like "notloaded" are not shown in the properties view.
        Set<ObjectProperty> keys = new HashSet<ObjectProperty>(properties.keySet());
        keys.remove(ObjectProperty.notloaded);
        keys.remove(ObjectProperty.rawchangedate);
        keys.remove(ObjectProperty.rawcreationdate);
        // The keys are copied into a new set before the internal ones are removed, so the input
        // map keeps its entries. Array order does not matter, because the viewer comparator sorts
        // the rows by description.
        return keys.toArray(new ObjectProperty[keys.size()]);
      }
      return null;
    }
  }

  class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {

    @Override
    public String getColumnText(Object obj, int index) {
      String text = null;
      // Column 0 is the property's description and column 1 its value from the properties field. A
      // missing or null value, or any other column index, gives an empty string rather than null.
      switch (index) {
      case 0:
        text = ((ObjectProperty)obj).description();
        break;
      case 1:
        Object value = properties.get(obj);
        if (value != null) {
          text = value.toString();
        }
      }
      return (text == null) ? "" : text;
    }

    @Override
    public Image getColumnImage(Object obj, int index) {
      return null;
    }
  }

  @Inject
  public PropertiesPart() {
  }

  @PostConstruct
  public void postConstruct(Composite parent) {
    // Order matters here. The stack layout must be on the parent before its three children are
    // built, and the listener is added only after the table exists, so selectionChanged never
    // reaches an unbuilt viewer. The last call shows whatever is already selected when the part
    // opens.
    this.parentComposite = parent;
    this.mainLayout = new StackLayout();
    parent.setLayout(mainLayout);
    noResourceLabel = buildNoResourceLabel(parent);
    noPropertiesLabel = buildPropertiesLabel(parent);
    buildTableViewer(parent);
    selectionService.addSelectionListener(this);
    showComponents(selectionService.getSelection());
  }

  @PreDestroy
  private void dispose() {
    // Removes the listener added in postConstruct, so the selection service stops calling this
    // part once it is disposed.
    selectionService.removeSelectionListener(this);
  }

  /**
   * Listens to object description loaded events and shows
   * the properties again if the shown object is affected.
   */
  @Inject
  @Optional
  public void notifiedObjectDescriptionUpdated(@UIEventTopic("synetia/ui/loader/description/loaded") Event event) {
    // Only an event about the object currently shown causes a new fetch from the store; events for
    // other objects are ignored.
    IRemoteObject object = (IRemoteObject)event.getProperty(IEventBroker.DATA);
    if (object.equals(shownObject)) {
      showProperties(object);
    }
  }

  private void modifyTable() {
    Table table = viewer.getTable();

    // The property column is fixed at 200 pixels and the value column at 100, with grid lines and
    // headers shown.
    TableColumn col1 = new TableColumn(table,SWT.LEFT);
    col1.setText(Messages.ui_properties_col_property);
    col1.setWidth(200);
    TableColumn col2 = new TableColumn(table,SWT.LEFT);
    col2.setText(Messages.ui_properties_col_value);
    col2.setWidth(100);
    table.setLinesVisible(true);
    table.setHeaderVisible(true);

    // Rows sort by the string order of their descriptions, so uppercase letters sort before
    // lowercase. Elements that are not properties fall back to the default comparator.
    viewer.setComparator(new ViewerComparator() {
        @Override
        public int compare(Viewer viewer, Object e1, Object e2) {
          if (e1 instanceof ObjectProperty && e2 instanceof ObjectProperty) {
            return ((ObjectProperty)e1).description().compareTo(((ObjectProperty)e2).description());
          } else {
            return super.compare(viewer, e1, e2);
          }
        }
      });
  }

  /**
   * Based on the resource selected show
   * one of three components.
   *
   * 1) label showing the resource has no properties
   * 2) label showing no resource was selected
   * 3) table viewer with the properties
   */
  private void showComponents(Object selection) {
    // Traced cases: a null selection shows the no-resource label. A structured selection whose
    // first element is a remote object shows its properties. A connection leaves the current
    // control on top. An empty structured selection has a null first element and, like any other
    // element or a non-structured selection, shows the no-properties label.
    if (selection == null) {
      mainLayout.topControl = noResourceLabel;
      parentComposite.layout();
    } else if (selection instanceof IStructuredSelection) {
      Object firstElement = ((IStructuredSelection)selection).getFirstElement();

      if (firstElement instanceof IRemoteObject) {
        showProperties((IRemoteObject)firstElement);
      } else if (firstElement instanceof IConnection) {
        // Do nothing
      } else {
        mainLayout.topControl = noPropertiesLabel;
        parentComposite.layout();
      }
    } else {
      mainLayout.topControl = noPropertiesLabel;
      parentComposite.layout();
    }
  }

  /**
   * Shows a connection in the table viewer.
   */
  private void showProperties(IConnection connection) {
    viewer.setInput(connection);
    mainLayout.topControl = viewer.getControl();
    parentComposite.layout();
  }

  /**
   * Shows the properties of a Remote Object.
   */
  private void showProperties(IRemoteObject object) {
    // shownObject is set before the lookup, so a later description-loaded event for this object
    // redisplays it even when the store returns null now.
    shownObject = object;
    properties = propertiesStore.get(object, true);
    if (properties == null) {
      mainLayout.topControl = noPropertiesLabel;
      parentComposite.layout();
    } else {
      // setInput makes the content provider rebuild the rows from this map, while the label
      // provider reads the same map through the field.
      viewer.setInput(properties);
      mainLayout.topControl = viewer.getControl();
      parentComposite.layout();
    }
  }

  /**
   * Builds the table viewer that shows the properties in
   * a table.
   */
  private void buildTableViewer(Composite parent) {
    viewer = new TableViewer(
       parent,SWT.MULTI |
       SWT.H_SCROLL | SWT.V_SCROLL);
    viewer.setContentProvider(new ViewContentProvider());
    viewer.setLabelProvider(new ViewLabelProvider());
    modifyTable();
  }

  /**
   * Builds a label that shows the selected
   * resource has no properties associated.
   */
  private Composite buildPropertiesLabel(Composite parent) {
    // Both message labels are forms created directly on the parent, so the stack layout can swap
    // them with the table control.
    FormToolkit toolkit = new FormToolkit(parent.getDisplay());
    Form form = toolkit.createForm(parent);
    RowLayout layout = new RowLayout();
    form.getBody().setLayout(layout);
    toolkit.createLabel(form.getBody(), Messages.ui_properties_notavailable);
    return form;
  }

  /**
   * Builds a label that shows that no resource
   * was selected.
   */
  private Composite buildNoResourceLabel(Composite parent) {
    FormToolkit toolkit = new FormToolkit(parent.getDisplay());
    Form form = toolkit.createForm(parent);
    RowLayout layout = new RowLayout();
    form.getBody().setLayout(layout);
    toolkit.createLabel(form.getBody(), Messages.ui_properties_noresselected);
    return form;
  }

  @Override
  public void selectionChanged(MPart part, Object selection) {
    // Every selection reported by the service goes through showComponents.
    showComponents(selection);
  }
}
