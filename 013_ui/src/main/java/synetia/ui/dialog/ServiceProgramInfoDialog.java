/*
 * Shows the details of one remote service program in a resizable dialog with a title area and a
 * single OK button. createDialogArea reads the object's QSYS path for the title message and runs
 * ServiceProgramInfoRetriever synchronously to fill a fresh ServiceProgramInfo. It then switches a
 * stack layout from a placeholder label to a folder of nine tabs built from that object. Each tab
 * is a two-column table of label and value rows, a four-column table, or a TableViewer whose
 * content provider turns one of the info lists into rows. The dialog centres itself horizontally
 * over its parent shell and keeps its top edge on the monitor.
 */
package synetia.ui.dialog;

import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import synetia.common.model.IRemoteObject;
import synetia.i18n.Messages;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.util.Geometry;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.osgi.service.log.LogService;

public class ServiceProgramInfoDialog extends TitleAreaDialog {

    private LogService logger;
    private IRemoteObject serviceProgram;
    /**
     * Switches the dialog area between noInfoPanel and the tab folder when topControl is changed.
     */
    private StackLayout mainLayout;
    private Label noInfoPanel;
    /**
     * The composite returned by the superclass dialog area, not the parent passed in; it owns both
     * stacked children.
     */
    private Composite parent;
    
    /**
     * Built by injection: the parent shell comes from the context value named activeShell, and
     * serviceProgram supplies the path and connection used for retrieval.
     */
    @Inject
    public ServiceProgramInfoDialog(@Named("activeShell") Shell parentShell, 
            IRemoteObject serviceProgram,
            LogService logger) {
        super(parentShell);
        this.serviceProgram = serviceProgram;
        this.logger = logger;
    }
    
    /**
     * Returning false keeps the dialog from offering a help control.
     */
    @Override
    public boolean isHelpAvailable() {
        return false;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        // Splits the remote path into library and object name, which fill the two placeholders of
        // the title-area message.
        QSYSObjectPathName path = new QSYSObjectPathName(this.serviceProgram.getPath());
        
        setTitle(Messages.ui_dialog_srvpgm_title);
        setMessage(String.format(Messages.ui_dialog_srvpgm_desc, path.getLibraryName(),
                path.getObjectName()));
        // The title image is read from a classpath resource each time the dialog area is created.
        setTitleImage(new Image(parent.getShell().getDisplay(), this.getClass().getResourceAsStream("/icons/serviceprogram-dialogtitle.png")));
        
        parent.getShell().setText(Messages.ui_dialog_srvpgm_title);
        
        // The outer parent gets a GridLayout before the superclass adds its composite, so the
        // GridData set on that composite below takes effect.
        parent.setLayout(new GridLayout());
        this.parent = (Composite)super.createDialogArea(parent);
        
        // Both stacked children fill the area inside a 10-pixel margin on every side.
        mainLayout = new StackLayout();
        mainLayout.marginHeight = 10;
        mainLayout.marginWidth = 10;
        this.parent.setLayout(mainLayout);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The 400 by 400 hints give the preferred size of the area when the dialog first opens.
        gridData.heightHint=400;
        gridData.widthHint=400;
        this.parent.setLayoutData(gridData);
        
        // The label stays a child of the stack, but it is on top only until the tabs replace it
        // below.
        this.noInfoPanel = buildNoInfoLabel(this.parent);
        mainLayout.topControl = noInfoPanel;
        
        ServiceProgramInfo info = new ServiceProgramInfo();
        ServiceProgramInfoRetriever retriever = new ServiceProgramInfoRetriever(
                serviceProgram.getConnection(), 
                info, 
                serviceProgram.getPath(),
                logger);
        // run executes on the calling thread, so the tabs are built only after retrieval returns;
        // it fills info in place instead of returning a result.
        retriever.run();
        
        Composite tabs = buildInfoTabs(this.parent, info);
        // The tabs replace the label unconditionally, so once this method returns the tab folder
        // is the visible child, whatever retrieval left in info.
        mainLayout.topControl = tabs;
        
        return this.parent;
    }

    private Label buildNoInfoLabel(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(Messages.ui_dialog_srvpgm_noinfo);
        return label;
    }
    
    /**
     * Lets the user resize the shell; the stacked controls are laid out to fill it.
     */
    @Override
    protected boolean isResizable() {
        return true;
    }
    
    /**
     * Centres the dialog horizontally on the parent shell, or on the primary monitor's client area
     * when there is no parent, and puts its top two thirds of its height above that centre. y is
     * then clamped to stay between the monitor's top and bottom, while x is not clamped. Example:
     * a monitor client area with y 0 and height 1000, a parent centre of (800, 500) and a size of
     * 600 by 450 give x = 800 - 300 = 500 and y = max(0, min(500 - 300, 1000 - 450)) = 200.
     */
    @Override
    protected Point getInitialLocation(Point initialSize) {
        // A shell's parent is its owning shell, or null for a top-level shell, and that decides
        // both the monitor and the centre used below.
        Composite parent = getShell().getParent();
        Monitor monitor = getShell().getDisplay().getPrimaryMonitor();
        if (parent != null)
            monitor = parent.getMonitor();

        Rectangle monitorBounds = monitor.getClientArea();
        Point centerPoint;
        if (parent != null) {
            centerPoint = Geometry.centerPoint(parent.getBounds());
        } else {
            centerPoint = Geometry.centerPoint(monitorBounds);
        }

        return Geometry.getLocation(new Rectangle(
                centerPoint.x - (initialSize.x / 2),
                Math.max( monitorBounds.y,
                          Math.min( centerPoint.y
                                    - (initialSize.y * 2 / 3), monitorBounds.y
                                    + monitorBounds.height - initialSize.y ) ),
                          initialSize.x, initialSize.y ));
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only an OK button is created, marked as the default, so the button bar holds a single
        // button.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);

    }

    /**
     * Builds the nine tabs in a fixed order; each control is created with the TabFolder as its
     * parent, which SWT requires of a control passed to TabItem.setControl.
     */
    private Composite buildInfoTabs(Composite parent, ServiceProgramInfo info) {
        TabFolder tabs = new TabFolder(parent, SWT.NONE);
        
        TabItem tab = new TabItem(tabs, SWT.NONE);
        tab.setText(Messages.ui_dialog_srvpgm_crtinfo);
        tab.setControl(buildTabCreationInfo(tabs, info));
        
        tab = new TabItem(tabs, SWT.NONE);
        tab.setText(Messages.ui_dialog_srvpgm_stats);
        tab.setControl(buildTabStatistics(tabs, info));
        
        tab = new TabItem(tabs, SWT.NONE);
        tab.setText(Messages.ui_dialog_srvpgm_size);
        tab.setControl(buildTabSize(tabs, info));
        
        tab = new TabItem(tabs, SWT.NONE);
        tab.setText(Messages.ui_dialog_srvpgm_mods);
        tab.setControl(buildTabModules(tabs, info));
        
        tab = new TabItem(tabs, SWT.NONE);
        tab.setText(Messages.ui_dialog_srvpgm_bound);
        tab.setControl(buildTabBoundServicePrograms(tabs, info));
        
        tab = new TabItem(tabs, SWT.NONE);
        tab.setText(Messages.ui_dialog_srvpgm_procexp);
        tab.setControl(buildTabProcedureExports(tabs, info));
        
        tab = new TabItem(tabs, SWT.NONE);
        tab.setText(Messages.ui_dialog_srvpgm_dataexp);
        tab.setControl(buildTabDataExports(tabs, info));
        
        tab = new TabItem(tabs, SWT.NONE);
        tab.setText(Messages.ui_dialog_srvpgm_sigs);
        tab.setControl(buildTabSignatures(tabs, info));
        
        tab = new TabItem(tabs, SWT.NONE);
        tab.setText(Messages.ui_dialog_srvpgm_copy);
        tab.setControl(buildTabCopyrights(tabs, info));
        
        return tabs;
    }
    
    /**
     * Seven label and value rows. Five are sizes of the info lists, counted at build time. The
     * other two are size and staticStorageSize, which are converted with toString and so must be
     * set by the retriever.
     */
    private Control buildTabSize(Composite parent, ServiceProgramInfo info) {
        Table table = new Table(parent, SWT.H_SCROLL | SWT.V_SCROLL);
        table.setHeaderVisible(false);
        
        TableColumn nameColumn = new TableColumn(table, SWT.NONE);
        TableColumn valueColumn = new TableColumn(table, SWT.NONE);
        
        TableItem item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_size_numberdata, String.valueOf(info.dataExports.size())});
        
        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_size_numbermods, String.valueOf(info.modules.size())});

        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_size_numbersrvpgm, String.valueOf(info.bounded.size())});
        
        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_size_numbersigs, String.valueOf(info.signatures.size())});
        
        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_size_numberprocs, String.valueOf(info.procedures.size())});

        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_size_kb, info.size.toString()});
        
        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_size_static, info.staticStorageSize.toString()});
        
        // Widths are fixed here because the columns are never packed to their content.
        nameColumn.setWidth(300);
        valueColumn.setWidth(200);
        
        return table;
    }
    
    /**
     * The content provider yields the module list of a ServiceProgramInfo input and defers any
     * other input to the superclass; the default LabelProvider shows each module by its toString.
     */
    private Control buildTabModules(Composite parent, final ServiceProgramInfo info) {
        TableViewer viewer = new TableViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setContentProvider(new StructuredContentProvider() {
            @Override
            public Object[] getElements(Object inputElement) {
                if (inputElement instanceof ServiceProgramInfo) {
                    List<BoundModule> modules = ((ServiceProgramInfo)inputElement).modules;
                    // Sorts info.modules itself, in place, by toString each time the viewer asks
                    // for elements, so every later reader of that list sees this order.
                    Collections.sort(modules, new Comparator<BoundModule>() {
                        @Override
                        public int compare(BoundModule m1, BoundModule m2) {
                            return m1.toString().compareTo(m2.toString());
                        }
                    });
                    return ((ServiceProgramInfo)inputElement).modules.toArray();
                }
                else
                    return super.getElements(inputElement);
            }
            
        });
        viewer.setLabelProvider(new LabelProvider());
        // Setting the input makes the viewer call getElements and create the rows.
        viewer.setInput(info);
        
        return viewer.getTable();
    }
    
    private Control buildTabBoundServicePrograms(Composite parent, ServiceProgramInfo info) {
        // Sorted in place by toString before the rows are added, so the rows appear in that order
        // and info.bounded stays sorted afterwards.
        Collections.sort(info.bounded, new Comparator<BoundServiceProgram>() {
            @Override
            public int compare(BoundServiceProgram sp1, BoundServiceProgram sp2) {
                return sp1.toString().compareTo(sp2.toString());
            }
        });
        
        Table table = new Table(parent, SWT.H_SCROLL | SWT.V_SCROLL);
        table.setHeaderVisible(true);
        TableColumn libraryColumn = new TableColumn(table, SWT.NONE);
        libraryColumn.setText(Messages.ui_dialog_srvpgm_bound_col_lib);
        TableColumn nameColumn = new TableColumn(table, SWT.NONE);
        nameColumn.setText(Messages.ui_dialog_srvpgm_bound_col_name);
        TableColumn signatureColumn = new TableColumn(table, SWT.NONE);
        signatureColumn.setText(Messages.ui_dialog_srvpgm_bound_col_sig);
        TableColumn activationColumn = new TableColumn(table, SWT.NONE);
        activationColumn.setText(Messages.ui_dialog_srvpgm_bound_col_act);

        // One row per bound service program; the array order must match the column order of
        // library, name, signature and activation.
        for (BoundServiceProgram sp : info.bounded) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setText(new String[]{sp.library, sp.serviceProgram, sp.signature, sp.activation});
        }
        
        libraryColumn.setWidth(100);
        nameColumn.setWidth(100);
        signatureColumn.setWidth(250);
        activationColumn.setWidth(100);
        
        return table;
    }

    private Control buildTabDataExports(Composite parent, final ServiceProgramInfo info) {
        TableViewer viewer = new TableViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setContentProvider(new StructuredContentProvider() {
            @Override
            public Object[] getElements(Object inputElement) {
                if (inputElement instanceof ServiceProgramInfo) {
                    List<String> dataExports = ((ServiceProgramInfo)inputElement).dataExports;
                    // Natural String order is case-sensitive, so uppercase names sort before
                    // lowercase ones: B comes before a.
                    Collections.sort(dataExports);
                    return dataExports.toArray();
                }
                else
                    return super.getElements(inputElement);
            }
            
        });
        viewer.setLabelProvider(new LabelProvider());
        viewer.setInput(info);
        
        return viewer.getTable();
    }
    
    private Control buildTabProcedureExports(Composite parent, final ServiceProgramInfo info) {
        TableViewer viewer = new TableViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setContentProvider(new StructuredContentProvider() {
            @Override
            public Object[] getElements(Object inputElement) {
                if (inputElement instanceof ServiceProgramInfo) {
                    List<String> procedures = ((ServiceProgramInfo)inputElement).procedures;
                    // Sorted in place with the same case-sensitive String order as the data
                    // exports.
                    Collections.sort(procedures);
                    return procedures.toArray();
                }
                else
                    return super.getElements(inputElement);
            }
            
        });
        viewer.setLabelProvider(new LabelProvider());
        viewer.setInput(info);
        
        return viewer.getTable();
    }
    
    private Control buildTabCopyrights(Composite parent, final ServiceProgramInfo info) {
        TableViewer viewer = new TableViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setContentProvider(new StructuredContentProvider() {
            @Override
            public Object[] getElements(Object inputElement) {
                if (inputElement instanceof ServiceProgramInfo) {
                    return ((ServiceProgramInfo)inputElement).copyrights.toArray();
                }
                else
                    return super.getElements(inputElement);
            }
            
        });
        viewer.setLabelProvider(new LabelProvider());
        viewer.setInput(info);
        
        return viewer.getTable();
    }

    private Control buildTabSignatures(Composite parent, final ServiceProgramInfo info) {
        TableViewer viewer = new TableViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setContentProvider(new StructuredContentProvider() {
            @Override
            public Object[] getElements(Object inputElement) {
                if (inputElement instanceof ServiceProgramInfo) {
                    // Signatures also keep retrieval order, unlike the exported names.
                    return ((ServiceProgramInfo)inputElement).signatures.toArray();
                }
                else
                    return super.getElements(inputElement);
            }
            
        });
        viewer.setLabelProvider(new LabelProvider());
        viewer.setInput(info);
        
        return viewer.getTable();
    }
    
    /**
     * Nine rows of run-time statistics. allowStaticStorageInitialization is unboxed for the yes or
     * no text, and size and staticStorageSize go through toString, so these three need values.
     * associatedSpaceSize goes through String.valueOf and shows the text null when unset.
     */
    private Control buildTabStatistics(Composite parent, ServiceProgramInfo info) {
        Table table = new Table(parent, SWT.H_SCROLL | SWT.V_SCROLL);
        table.setHeaderVisible(false);
        
        TableColumn nameColumn = new TableColumn(table, SWT.NONE);
        TableColumn valueColumn = new TableColumn(table, SWT.NONE);
        
        TableItem item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_stats_reinz, (info.allowStaticStorageInitialization ? Messages.common_yes : Messages.common_no)});
        
        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_stats_assspace, String.valueOf(info.associatedSpaceSize)});
        
        item = new TableItem(table, SWT.NONE);
        // A null String value leaves its cell blank, since TableItem.setText skips null entries of
        // the array.
        item.setText(new String[]{Messages.ui_dialog_srvpgm_stats_earliest, info.releaseEarliestRun});
                
        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_stats_createdfor, info.releaseCreatedFor});
                
        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_stats_createdon, info.releaseCreated});
                
        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_stats_domain, info.domain});
        
        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_stats_size, info.size.toString()});
        
        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_stats_state, info.state});
                
        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_stats_static, info.staticStorageSize.toString()});
                
        nameColumn.setWidth(300);
        valueColumn.setWidth(200);
        
        return table;
    }
    
    /**
     * Nine creation-attribute rows. The four Boolean flags are unboxed into the localized yes or
     * no text, and ccsid is converted with toString, so the retriever must set those five fields.
     */
    private Control buildTabCreationInfo(Composite parent, ServiceProgramInfo info) {
        Table table = new Table(parent, SWT.H_SCROLL | SWT.V_SCROLL);
        table.setHeaderVisible(false);
        
        TableColumn nameColumn = new TableColumn(table, SWT.NONE);
        TableColumn valueColumn = new TableColumn(table, SWT.NONE);
        
        TableItem item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_crtinfo_act, info.activationGroup});
        
        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_crtinfo_bound, (info.allowBoundServiceProgramLibraryUpdate ? Messages.common_yes : Messages.common_no)});
        
        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_crtinfo_update, (info.allowUpdate ? Messages.common_yes : Messages.common_no)});
        
        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_crtinfo_ccsid, info.ccsid.toString()});
        
        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_crtinfo_export, buildExportSourceInfo(info)});
        
        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_crtinfo_shared, (info.sharedActivationGroup ? Messages.common_yes : Messages.common_no)});
        
        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_crtinfo_storage, info.storageModel});
        
        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_crtinfo_adopt, (info.useAdoptedAuthority ? Messages.common_yes : Messages.common_no)});
        
        item = new TableItem(table, SWT.NONE);
        item.setText(new String[]{Messages.ui_dialog_srvpgm_crtinfo_user, info.userProfile});
        
        nameColumn.setWidth(300);
        valueColumn.setWidth(200);
        
        return table;
    }

    /**
     * Formats the export source as library/file,member, or returns an empty string when the member
     * is null, empty or blank, so the row shows nothing. A null library is shown as *LIBL.
     * Example: library null, file QSRVSRC and member MYSRV give *LIBL/QSRVSRC,MYSRV; with library
     * APPLIB the result is APPLIB/QSRVSRC,MYSRV.
     */
    private String buildExportSourceInfo(ServiceProgramInfo info) {
        if (StringUtils.isNotBlank(info.exportSourceMember)) {
            StringBuffer buffer = new StringBuffer();
            if (info.exportSourceLibrary == null)
                buffer.append("*LIBL/");
            else
                buffer.append(info.exportSourceLibrary + "/");
            
            buffer.append(info.exportSourceName);
            
            buffer.append(",");
            buffer.append(info.exportSourceMember);
            
            return buffer.toString();
        }
        else
            return "";
    }
}
