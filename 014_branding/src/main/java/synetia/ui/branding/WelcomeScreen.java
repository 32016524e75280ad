/*
 * Builds an Eclipse 4 welcome part. After injection, postConstruct lays out a styled title, a
 * prompt and a toolbar of five icon buttons. Each button's icon is chosen by its target string,
 * loaded from this bundle's icons folder, cached in fImages and disposed when the part is
 * destroyed. Selecting a button either runs the new-connection command through the command and
 * handler services or hands its target to the URL service.
 */
package synetia.ui.branding;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import synetia.i18n.Messages;
import synetia.services.api.IUrlService;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.log.LogService;

public class WelcomeScreen {

	private static final String LOCATION_WWW = "https://www.product-site.example"; //$NON-NLS-1$
	private static final String LOCATION_MAIL = "mailto:support@vendor-mail.example"; //$NON-NLS-1$
	private static final String LOCATION_USER_GUIDE = "https://www.product-site.example/docs/"; //$NON-NLS-1$
	private static final String LOCATION_VIDEOS = "https://www.product-site.example/index.php?content=videos"; //$NON-NLS-1$
	private static final String START_ANCHOR = "#start"; //$NON-NLS-1$

	@Inject
	private IStylingEngine engine;

	@Inject
	private LogService logger;

	@Inject
	private ECommandService commandService;

	@Inject
	private EHandlerService handlerService;

	@Inject
	private Display display;

	/**
	 * Holds one image per target string. Entries are added lazily in createImage and each one is
	 * disposed in dispose, because SWT images hold native resources that garbage collection does
	 * not free.
	 */
	private Map<String, Image> fImages = new HashMap<>();

	@Inject 
	private IUrlService urlService;

	@Inject
	public WelcomeScreen() {
	}

	@PostConstruct
	public void postConstruct(Composite parent) {

		// Sets 15 pixel margins on each side and 20 pixels between the title, the prompt and the
		// toolbar.
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 15;
		layout.marginWidth = 15;
		layout.verticalSpacing = 20;

		Composite mainComponent = new Composite(parent, SWT.NONE);
		mainComponent.setLayout(layout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);

		mainComponent.setLayoutData(gridData);
		// These ids let the styling engine match CSS rules to the container and its labels.
		engine.setId(mainComponent, "synetia-welcome");

		Label l = new Label(mainComponent, SWT.NONE);
		l.setText(Messages.welcome_header);
		engine.setId(l, "synetia-welcome-title");

		l = new Label(mainComponent, SWT.NONE);
	    l.setText("Choose one of the actions below:");
	    engine.setId(l, "synetia-welcome-quote");
	    
		// If an icon fails to load, the IOException is logged and the toolbar gets no centring
		// layout data. Buttons created before the failure stay in the toolbar.
		try {
			final Composite panel = buildButtonPanel(mainComponent);

			GridData layoutData = new GridData();
			layoutData.grabExcessHorizontalSpace = true;
			layoutData.horizontalAlignment = GridData.CENTER;
			panel.setLayoutData(layoutData);
		} catch (IOException ioe) {
			logger.log(LogService.LOG_ERROR, "Could not read image from bundle.", ioe);
		}

	}

	@PreDestroy
	private void dispose() {
		// Disposing every cached image covers every image this class creates, since createImage is
		// the only place that builds one.
		fImages.forEach((key, image) -> {
			image.dispose();
		});
	}

	private Composite buildButtonPanel(Composite parent) throws IOException {

		// Layout the button panel for some default spacing
		ToolBar panel = new ToolBar(parent, SWT.NONE);
		final RowLayout layout = new RowLayout();
		panel.setLayout(layout);

		// The order of these calls sets the left-to-right order of the buttons.
		createButton(panel, Messages.welcome_videos, LOCATION_VIDEOS);
		createButton(panel, Messages.welcome_newconn, START_ANCHOR);
		createButton(panel, Messages.welcome_website, LOCATION_WWW);
		createButton(panel, Messages.welcome_userguide, LOCATION_USER_GUIDE);
		createButton(panel, Messages.welcome_email, LOCATION_MAIL);

		return panel;
	}

	private void createButton(ToolBar panel, String pText, String pTarget) throws IOException {
		ToolItem button = new ToolItem(panel, SWT.FLAT);
		button.setToolTipText(pText);
		button.setImage(createImage(pTarget));
		button.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			// The new-connection button is recognised by its label text, not by its target, so
			// START_ANCHOR is never passed to the URL service.
			if (pText.equals(Messages.welcome_newconn))
				openConnectionWizard();
			else 
				urlService.open(pTarget);
		}));
	}

	private Image createImage(String pTarget) throws IOException {
		// A target that is requested more than once reuses the same Image, so each target costs
		// one native image.
		if (!fImages.containsKey(pTarget)) {
			// The map entry is stored only after the Image is built, so a load that throws leaves
			// nothing cached.
			Image image = new Image(display, getImageInputStream(pTarget));
			fImages.put(pTarget, image);
		}
		return fImages.get(pTarget);
	}

	private InputStream getImageInputStream(String type) throws IOException {

		String iconPath = null;
		// Maps each of the five target constants to an icon path; for example, START_ANCHOR gives
		// icons/add.png. Any other string gives null.
		if (type.equals(LOCATION_MAIL)) {
			iconPath = "icons/mail.png"; //$NON-NLS-1$
		} else if (type.equals(LOCATION_VIDEOS)) {
			iconPath = "icons/video.png"; //$NON-NLS-1$
		} else if (type.equals(LOCATION_USER_GUIDE)) {
			iconPath = "icons/information.png"; //$NON-NLS-1$
		} else if (type.equals(LOCATION_WWW)) {
			iconPath = "icons/web.png"; //$NON-NLS-1$
		} else if (type.equals(START_ANCHOR)) {
			iconPath = "icons/add.png"; //$NON-NLS-1$
		}

		if (iconPath == null) {
			return null;
		}

		// Looks up the path inside the bundle that loaded this class, so the icons must ship in
		// that bundle.
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		URL resource = bundle.getResource(iconPath);
		return resource.openStream();
	}

	private void openConnectionWizard() {

		// Builds the command from its id with no parameters. executeHandler then runs whichever
		// handler is active for that id.
		final ParameterizedCommand command = commandService.createCommand("synetia.ui.command.newConnection", //$NON-NLS-1$
				null);
		handlerService.executeHandler(command);
	}
}
