/*
 * Bundle lifecycle hook that keeps the running activator in a static field and loads the syntax
 * highlighting settings from a properties resource inside the bundle on first request. start must
 * have run before the store is requested, because loading reads the bundle through the stored
 * context.
 */
package synetia.ui.editor.cl;

import java.io.IOException;
import java.net.URL;

import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	
	/**
	 * Set by start and cleared by stop, so getInstance returns null outside that window.
	 */
	private static Activator						instance;
	private PreferenceStore							syntaxHighlightPrefStore;
	private BundleContext							context;
	
	@Override
	public void start(BundleContext context) throws Exception {
		this.context = context;
		instance = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		instance = null;
		context = null;
	}
	
	public static Activator getInstance() {
		return instance;
	}

	/**
	 * Returns the pref. store containing the syntax highlighting settings. 
	 * If the store was not loaded before, it is loaded automatically here.
	 */
	public PreferenceStore getSyntaxHighlightingPreferenceStore() {
		if (syntaxHighlightPrefStore == null) {
			loadSyntaxHighlightingPreferenceStore();
		}
		return syntaxHighlightPrefStore;
	}
	
	private void loadSyntaxHighlightingPreferenceStore() {
		syntaxHighlightPrefStore = new PreferenceStore();
		try  {
			URL resource = context.getBundle().getResource("synetia/ui/editor/cl/text/syntax_highlighting.properties");
			syntaxHighlightPrefStore.load(resource.openStream());
		} catch (IOException ioe) {
			// An unreadable properties file is rethrown unchecked, so callers of the getter need
			// not handle IOException.
			throw new RuntimeException("Could not load properties for syntax highlighting.", ioe);
		}
		
	}
}
