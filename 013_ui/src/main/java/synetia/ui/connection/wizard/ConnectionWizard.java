/*
 * Wizard that creates a new connection from three pages: server and name settings, listed and
 * object libraries, and custom library list options. On finish it rejects an empty host name, an
 * empty connection name or a name the connection manager already knows. It then creates the
 * connection, copies the page values onto it and saves it with update. Pages are added only when
 * exactly one product is registered, and Finish is enabled only once the libraries page has been
 * shown.
 */
package synetia.ui.connection.wizard;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;

import synetia.common.IProductRegistry;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;

import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.services.help.EHelpService;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.osgi.service.log.LogService;

@SuppressWarnings("restriction")
public class ConnectionWizard extends Wizard implements IWizard {

	public static final String ID = "synetia.ui.wizard.connection";

	@Inject
	private IConnectionManager connectionManager;

	@Inject
	private LogService logger;

	@Inject
	private IResourcePool imagePool;
	
	@Inject
	EHelpService fHelpService;

	@Inject
	IProductRegistry fProductRegistry;

	/**
	 * Null until addPages creates them, and performFinish uses them without null checks.
	 */
	private ConnectionWizardPage wizPageConn = null;
	private ConnectionLibrariesWizardPage wizPageLibraries = null;
	private ConnectionCustomLibraryListWizardPage wizPageCustomLibraries = null;

	public ConnectionWizard() {
		setWindowTitle(Messages.ui_conn_wiz_title);
		setDefaultPageImageDescriptor(
				ImageDescriptor.createFromURL(this.getClass().getResource("/icons/server-wizard.png")));
	}

	@PostConstruct
	public void postConstruct() {
	}

	/**
	 * Creates a new image from a classpath icon for every decorated control and disposes it when
	 * that control is disposed, so each decoration owns its image.
	 */
	public static ControlDecoration addDecorator(Control control, String text) {
		ControlDecoration deco = new ControlDecoration(control, SWT.TOP | SWT.LEFT);
		InputStream in = ConnectionWizard.class.getResourceAsStream("/icons/information.gif");
		final Image image = new Image(control.getDisplay(), in);
		deco.setImage(image);
		control.addDisposeListener(e -> image.dispose());
		deco.setDescriptionText(text);
		deco.setShowOnlyOnFocus(false);
		return deco;
	}

	@Override
	public boolean performFinish() {
		boolean retVal = true;

		// Checks run in order and stop at the first failure; the error shows on whichever page is
		// current, which need not be the page holding the field.
		if (wizPageConn.getServername().equals("")) {
			((WizardPage) getContainer().getCurrentPage()).setErrorMessage(Messages.ui_conn_wiz_error_nohost);
			retVal = false;
		} else if (wizPageConn.getConnectionName().equals("")) {
			((WizardPage) getContainer().getCurrentPage()).setErrorMessage(Messages.ui_conn_wiz_error_noconn);
			retVal = false;
		} else if (connectionManager.get(wizPageConn.getConnectionName()) != null) {
			((WizardPage) getContainer().getCurrentPage()).setErrorMessage(Messages.ui_conn_wiz_error_duplicate);
			retVal = false;
		}

		if (retVal) {
			if (retVal) {
				IConnection connection = null;
				try {
					// A null result or any exception sets a general error on the connection page
					// and returns false, keeping the wizard open.
					connection = connectionManager.create(wizPageConn.getConnectionName(), wizPageConn.getServername(),
							wizPageConn.isSecure());
					if (connection == null) {
						wizPageConn.setErrorMessage(Messages.ui_conn_wiz_error);
						retVal = false;
					} else {
						connection.setUsername(wizPageConn.getUsername());
						// Listed libraries go into a set, so duplicates collapse, while custom
						// libraries keep their order and duplicates in a LinkedList.
						connection.setListedLibraries(new HashSet<>(wizPageLibraries.getListedLibraries()));
						connection.setReplaceUserLibraryList(wizPageCustomLibraries.replaceLibraries());
						connection.setCustomUserLibraries(
								new LinkedList<>(wizPageCustomLibraries.getCustomLibraries()));
						connection.setShowLibraryList(wizPageCustomLibraries.showLibraryList());
						connection.setJobDescription(wizPageCustomLibraries.getJobDescription());
						connection.setObjectLibrary(wizPageLibraries.getObjectLibrary());
						// update saves the settings applied after create.
						connectionManager.update(connection);
					}
				} catch (Exception e) {
					logger.log(LogService.LOG_ERROR, "Could not create server connection.", e);
					wizPageConn.setErrorMessage(Messages.ui_conn_wiz_error);
					retVal = false;
				}
			}
		}
		return retVal;
	}

	@Override
	public boolean canFinish() {
		// Before addPages the libraries page is null and Finish is allowed; once it is added,
		// Finish stays disabled until that page has been visible at least once.
		return wizPageLibraries != null ? wizPageLibraries.isSeen() : true;
	}

	@Override
	public void addPages() {
		// With zero or several registered products no pages are added.
		if (fProductRegistry.listRegisteredProducts().size() != 1) {
			return;
		}

		wizPageConn = new ConnectionWizardPage(fHelpService);
		addPage(wizPageConn);
		wizPageLibraries = new ConnectionLibrariesWizardPage(fHelpService);
		addPage(wizPageLibraries);
		wizPageCustomLibraries = new ConnectionCustomLibraryListWizardPage(imagePool, fHelpService);
		addPage(wizPageCustomLibraries);
	}

}
