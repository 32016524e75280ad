/*
 * Wizard page collecting the data for a new source file: connection, library, file name, record
 * length and description. The connection list is fixed at construction time to the connections
 * that are connected at that moment. Choosing a connection reloads the library combo from the
 * workspace store. The getters read the widgets directly, so they work only after createControl
 * has built them. A connection and library passed to the constructor are preselected when the
 * connection is connected.
 */
package synetia.ui.explorer.wizard;

import java.util.LinkedList;
import java.util.List;

import synetia.common.listener.NumericVerifyListener;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Add a source file to the synetia workspace.
 */
public class SourceFileWizardPage extends WizardPage
{
   private Text txtFileName   = null;
   private Combo cmbLibraryName = null;
   private Combo cmbConnection  = null;
   private Text txtDescription = null;
   private Text txtSourceLength = null;
   private IWorkspaceStore workspaceStore;
   private IConnectionManager connectionManager;

   /**
    * Snapshot taken at construction; a connection that connects later does not appear until a new
    * page is built.
    */
   private String[] connectionNames;

   /**
    * Optional preselection values; either may be null.
    */
   private IConnection connection;
   private IRemoteObject library;


   /**
    * Call superclass constructor and set page title
    */
   public SourceFileWizardPage(IWorkspaceStore workspaceStore, IConnectionManager connectionManager, IConnection connection, IRemoteObject library)
   {
      super(Messages.ui_wizard_srcf_title);
      this.workspaceStore = workspaceStore;
      this.connectionManager = connectionManager;
      this.connection = connection;
      this.library = library;

      setTitle (Messages.ui_wizard_srcf_title);
      setDescription (Messages.ui_wizard_srcf_desc);

      List<String> names = new LinkedList<String>();
      // Only connections that are connected are offered.
      for (IConnection conn : connectionManager.list()){
          if (conn.isConnected()){
              names.add(conn.getName());
          }
      }
      connectionNames = names.toArray(new String[names.size()]);
   }


   public void createControl(Composite parent)
   {
      // create composite and layout
      Composite controls = new Composite(parent, SWT.NONE);
      // Layout scheme: 15 pixel margins, each label placed 25 pixels below the previous label, and
      // each input vertically centred on its label.
      FormLayout parentLayout = new FormLayout();
      parentLayout.marginHeight = 15;
      parentLayout.marginWidth  = 15;
      controls.setLayout (parentLayout);

      // create UI elements for the wizard page
      FormData formData = new FormData();

      // --> connection
      Label lblConnection = new Label (controls, SWT.NONE);
      lblConnection.setText(Messages.ui_wizard_srcf_conn);
      // The first label gets an empty FormData, so it sits at the top-left margin and anchors
      // every other row.
      lblConnection.setLayoutData(formData);
      lblConnection.pack();

      formData = new FormData();
      // Every later input aligns its left edge to this combo, so this 50 pixel offset sets the
      // input column for the whole page.
      formData.left = new FormAttachment(lblConnection, 50);
      formData.bottom = new FormAttachment(lblConnection, 0, SWT.CENTER);

      // Read-only, so only listed names can be chosen; its text stays empty until a choice is
      // made.
      cmbConnection = new Combo (controls, SWT.READ_ONLY);
      cmbConnection.setLayoutData(formData);
      cmbConnection.setItems(connectionNames);
      cmbConnection.addSelectionListener(new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e){
              //load all libraries for the selected connection.
              IConnection connection = connectionManager.get(cmbConnection.getText());
              // Replaces the library list and selects its first entry, discarding any earlier
              // library choice.
              updateLibrariesSelection(connection);
          };
      });
      cmbConnection.pack();


      // --> libraries
      formData = new FormData();
      formData.top = new FormAttachment (lblConnection, 25);

      Label lblLibraryName = new Label (controls, SWT.NONE);
      lblLibraryName.setText(Messages.ui_wizard_srcf_lib);
      lblLibraryName.setLayoutData(formData);
      lblLibraryName.pack();

      formData = new FormData();
      formData.left = new FormAttachment(cmbConnection, 0, SWT.LEFT);
      // Attached at 100 percent, so the combo stretches to the right edge of the page.
      formData.right = new FormAttachment (100, 0);
      formData.bottom = new FormAttachment(lblLibraryName, 0, SWT.CENTER);

      cmbLibraryName = new Combo (controls, SWT.READ_ONLY);
      cmbLibraryName.setLayoutData(formData);
      cmbLibraryName.pack();

      // --> Input file name
      formData = new FormData();
      formData.top = new FormAttachment (lblLibraryName, 25);

      Label lblSourceFileName = new Label (controls, SWT.NONE);
      lblSourceFileName.setText(Messages.ui_wizard_srcf_name);
      lblSourceFileName.setLayoutData(formData);
      lblSourceFileName.pack();

      formData = new FormData();
      formData.left = new FormAttachment(cmbConnection, 0, SWT.LEFT);
      formData.bottom = new FormAttachment (lblSourceFileName, 0, SWT.CENTER);
      formData.right = new FormAttachment (100, 0);
      txtFileName = new Text (controls, SWT.BORDER);
      txtFileName.setLayoutData(formData);
      // At most 10 characters can be typed.
      txtFileName.setTextLimit(10); // restrict number of possible characters
      txtFileName.pack();

      // --> Input Source File Length
      formData = new FormData();
      formData.top = new FormAttachment (lblSourceFileName, 25);

      Label lblSourceFileLength = new Label (controls, SWT.NONE);
      lblSourceFileLength.setText(Messages.ui_wizard_srcf_length);
      lblSourceFileLength.setLayoutData(formData);
      lblSourceFileLength.pack();

      formData = new FormData();
      formData.left = new FormAttachment(cmbConnection, 0, SWT.LEFT);
      formData.bottom = new FormAttachment (lblSourceFileLength, 0, SWT.CENTER);
      formData.right = new FormAttachment (100, 0);
      txtSourceLength = new Text (controls, SWT.BORDER);
      txtSourceLength.setLayoutData(formData);
      // Same value as the fallback used in getSourceLength.
      txtSourceLength.setText("112");
      // Keystroke filtering is left to the listener; getSourceLength still falls back when the
      // text does not parse.
      txtSourceLength.addVerifyListener(new NumericVerifyListener());
      txtSourceLength.pack();

      // --> Input file description
      formData = new FormData();
      formData.top = new FormAttachment (lblSourceFileLength, 25);

      Label lblDescription = new Label (controls, SWT.NONE);
      lblDescription.setText(Messages.ui_wizard_srcf_description);
      lblDescription.setLayoutData(formData);
      lblDescription.pack();

      formData = new FormData();
      formData.left = new FormAttachment(cmbConnection, 0, SWT.LEFT);
      formData.bottom = new FormAttachment (lblDescription, 0, SWT.CENTER);
      formData.right = new FormAttachment (100, 0);
      txtDescription = new Text (controls, SWT.BORDER);
      txtDescription.setLayoutData(formData);
      txtDescription.setTextLimit(50);
      txtDescription.pack();

      // The control is set before preselection, and it runs only once every widget exists.
      setControl (controls);

      //all fields initiated and enabled. Now try to select the combo values.
      if (connection != null && connection.isConnected()){
          // indexOf gives -1 for a name missing from the snapshot, and SWT ignores select(-1);
          // libraries are still loaded for that connection.
          cmbConnection.select(cmbConnection.indexOf(connection.getName()));
          updateLibrariesSelection(connection);
          if (library != null){
              // Overrides the default first-library selection; a name not in the list gives -1, so
              // the first entry stays selected.
              cmbLibraryName.select(cmbLibraryName.indexOf(library.getName()));
          }
      }
   }

   /**
    * A null list empties the combo; an empty list sets no items, and select(0) is then ignored.
    */
   private void updateLibrariesSelection(IConnection connection){
     //load all libraries for the selected connection.
     List<IRemoteObject> libraries = workspaceStore.getLibraries(connection);
     if (libraries != null){
         String[] libraryNames = new String[libraries.size()];
         for (int i = 0; i < libraries.size(); i++) {
             libraryNames[i] = libraries.get(i).getName();
         }
         cmbLibraryName.setItems(libraryNames);
         // With at least one library, getLibraryName is never empty after a connection is chosen.
         cmbLibraryName.select(0);
     } else {
         cmbLibraryName.removeAll();
     }
   }

 /*****************************************************
  * Query methods to extract data from wizard
  *****************************************************/
   /**
    * @return String - Name of the selected connection
    */
   public String getConnectionName()
   {
      // Empty string until a connection is chosen.
      return cmbConnection.getText();
   } // getConnectionName

   /**
    * @return String - Name of library containing source file
    */
   public String getLibraryName()
   {
      return cmbLibraryName.getText();
   } // getLibraryName

   /**
    * @return String:  Name of source file to be created.
    */
   public String getSourceFileName()
   {
      // Uppercased but not trimmed, e.g. "qrpglesrc" becomes "QRPGLESRC".
      return this.txtFileName.getText().toUpperCase();
   } // getSourceFileName


   public String getDescriptionText()
   {
      return this.txtDescription.getText();
   } // getDescriptionText

   public int getSourceLength()
   {
       //initial value
       int length = 112;

       try{
           // Empty or out-of-range text such as "" or "99999999999" fails to parse; each such call
           // shows a warning and returns 112.
           length = Integer.parseInt(this.txtSourceLength.getText());
       }catch(Exception e){
           Notifier.warn(Messages.ui_wizard_srcf_title, Messages.ui_wizard_srcf_error_len);
       }

      return length;
   } // getSourceLength
}
