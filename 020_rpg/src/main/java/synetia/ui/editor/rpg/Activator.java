/*
 * OSGi bundle activator that keeps a static reference to itself between start and stop and lazily
 * builds two shared resources on first request. One is an image registry filled from icons bundled
 * on the classpath. The other is a preference store loaded from a syntax-highlighting properties
 * file inside the bundle.
 */
package synetia.ui.editor.rpg;

import java.io.IOException;
import java.net.URL;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public static enum Images {

		iledocs, template, bif;

	}

	/**
	 * Set in start and cleared in stop, so getDefault returns null before the bundle starts and
	 * after it stops.
	 */
	private static Activator instance;
	private ImageRegistry imageRegistry;
	private PreferenceStore syntaxHighlightPrefStore;
	private BundleContext context;

	public void start(BundleContext context) throws Exception {
		this.context = context;
		instance = this;
	}

	public void stop(BundleContext context) throws Exception {
		instance = null;
		context = null;
	}

	/**
	 * Images are keyed by enum constant name, so callers look them up with Images.x.name(); note
	 * that the bif key holds opcode.gif.
	 */
	private ImageRegistry buildImageRegistry() {
		ImageRegistry imageRegistry = new ImageRegistry();
		imageRegistry.put(Images.iledocs.name(),
				new Image(Display.getCurrent(), this.getClass()
						.getResourceAsStream("/icons/iledocs.gif")));
		imageRegistry.put(Images.template.name(),
				new Image(Display.getCurrent(), this.getClass()
						.getResourceAsStream("/icons/template.gif")));
		imageRegistry.put(Images.bif.name(),
				new Image(Display.getCurrent(), this.getClass()
						.getResourceAsStream("/icons/opcode.gif")));
		return imageRegistry;
	}

	public static Activator getDefault() {
		return instance;
	}

	/**
	 * Built on the first call and cached afterwards; that first call must run on the UI thread,
	 * because Display.getCurrent() is only non-null there.
	 */
	public ImageRegistry getImageRegistry() {
		if (imageRegistry == null) {
			imageRegistry = buildImageRegistry();
		}
		return imageRegistry;
	}

	/**
	 * Created once and cached; it reads through the stored bundle context, so start must have run
	 * first.
	 */
	public PreferenceStore getSyntaxHighlightingPreferenceStore() {
		if (syntaxHighlightPrefStore == null) {
			syntaxHighlightPrefStore = new PreferenceStore();
			try {
				URL resource = context
						.getBundle()
						.getResource(
								"synetia/ui/editor/rpg/text/syntax_highlighting.properties");
				// A missing resource leaves the store empty instead of failing; read errors are
				// rethrown as unchecked exceptions.
				if (resource != null) {
					syntaxHighlightPrefStore.load(resource.openStream());
				}
			} catch (IOException ioe) {
				throw new RuntimeException(
						"Could not load properties for syntax highlighting.",
						ioe);
			} catch (NullPointerException npe) {
				throw new RuntimeException(
						"No opcode properties in properties file.", npe);
			}
		}
		return syntaxHighlightPrefStore;
	}

}
