/*
 * Bundle activator that keeps a static shared instance and lazily builds the editor's resources on
 * first request. These resources are an image registry, the template context types, a template
 * store and a syntax-highlighting preference store. The template store is backed by a preference
 * file in the bundle's state location and needs the context-type registry and that file, both of
 * which `getTemplateStore` builds on demand. `start` must run before `getDefault` or
 * `getSyntaxHighlightingPreferenceStore` is used, because it stores the instance and the bundle
 * context. `stop` saves the template preference file when it was opened.
 */
package synetia.ui.editor;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.GlobalTemplateVariables;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator implements BundleActivator {

    // The shared instance
    private static Activator instance;

    // Unique id of the context type for templates
    public static final String CONTEXT_TYPE_RPG_FIXED = "synetia.ui.editor.contextType.rpg.fixed";
    /**
     * Each of these ids becomes one template context type in `buildContextTypeRegistry`.
     */
    public static final String CONTEXT_TYPE_RPG_FREE = "synetia.ui.editor.contextType.rpg.free";
    public static final String CONTEXT_TYPE_ILEDOCS = "synetia.ui.editor.contextType.iledocs";
    public static final String CONTEXT_TYPE_DEFAULT = "synetia.ui.editor.contextType.default";

    /**
     * The constant names serve as keys in the image registry.
     */
    public enum Images {
        iledocs, template, prototype, bif;
    }

    private ImageRegistry imageRegistry;
    /**
     * Built on the first call to `getTemplateStore`.
     */
    private TemplateStore templateStore =  null;
    private ContextTypeRegistry contextTypeRegistry = null;
    /**
     * Backs the template store; it is saved in `stop` so that template edits persist.
     */
    private PreferenceStore preferenceStore;

    private PreferenceStore syntaxHighlightPrefStore;

    private BundleContext context;

    @Override
    public void start(BundleContext context) throws Exception {
        this.context = context;
        // Publishes this instance through `getDefault`.
        instance = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        if(preferenceStore != null) {
            // Saved only if `getPreferenceStore` ran during this session.
            preferenceStore.save();
        }

        // After this, `getDefault` returns null.
        instance = null;
        context = null;
    }

    private TemplateStore buildTemplateStore() throws IOException {
        // Templates are kept in the preference store under this key.
        TemplateStore templateStore = new TemplateStore(getContextTypeRegistry(), getPreferenceStore(), "synetia.ui.editor.templates");

        // Read errors propagate to `getTemplateStore`, which rethrows them unchecked.
        templateStore.load();

        return templateStore;
    }

    private IPreferenceStore getPreferenceStore() {
        if(preferenceStore == null) {
            Bundle bundle = Platform.getBundle("synetia.ui.editor");
            IPath bundleStateLocation = Platform.getStateLocation(bundle);
            File prefStoreFile = bundleStateLocation.append("preference-store.pref").toFile();

            try {
                // Creating the file first lets `load` succeed on the first run, when no file
                // exists yet.
                if(!prefStoreFile.exists()) {
                    prefStoreFile.createNewFile();
                }

                preferenceStore = new PreferenceStore(prefStoreFile.getAbsolutePath());
                // An `IOException` from creating the file leaves the field null, so the next call
                // retries; one from `load` keeps the store assigned but empty.
                preferenceStore.load();
            } catch (IOException e) {
            }
        }

        return preferenceStore;
    }

    public ContextTypeRegistry buildContextTypeRegistry() {
        ContextTypeRegistry contextTypeReg = new ContextTypeRegistry();
        contextTypeReg.addContextType(buildTemplateContextType(CONTEXT_TYPE_RPG_FREE, "RPG free format"));
        contextTypeReg.addContextType(buildTemplateContextType(CONTEXT_TYPE_RPG_FIXED, "RPG fixed format"));
        contextTypeReg.addContextType(buildTemplateContextType(CONTEXT_TYPE_ILEDOCS, "ILEDocs"));
        contextTypeReg.addContextType(buildTemplateContextType(CONTEXT_TYPE_DEFAULT, "Default"));

        return contextTypeReg;
    }

    public TemplateContextType buildTemplateContextType(String id, String name) {
        TemplateContextType ct = new TemplateContextType(id, name);
        // Every context type resolves the user, date, time and cursor variables.
        ct.addResolver(new GlobalTemplateVariables.User());
        ct.addResolver(new GlobalTemplateVariables.Date());
        ct.addResolver(new GlobalTemplateVariables.Time());
        ct.addResolver(new GlobalTemplateVariables.Cursor());

        return ct;
    }

    private ImageRegistry buildImageRegistry() {
        ImageRegistry imageRegistry = new ImageRegistry();
        // Uses the display of the calling thread, so the first call to `getImageRegistry` should
        // come from the UI thread.
        imageRegistry.put(Images.iledocs.name(), new Image(Display.getCurrent(), this.getClass().getResourceAsStream("/icons/iledocs.gif")));
        imageRegistry.put(Images.template.name(), new Image(Display.getCurrent(), this.getClass().getResourceAsStream("/icons/template.gif")));
        imageRegistry.put(Images.bif.name(), new Image(Display.getCurrent(), this.getClass().getResourceAsStream("/icons/opcode.gif")));

        return imageRegistry;
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static Activator getDefault() {
        return instance;
    }

    public ImageRegistry getImageRegistry() {
        if(imageRegistry == null) {
            imageRegistry = buildImageRegistry();
        }

        return imageRegistry;
    }

    public TemplateStore getTemplateStore() {
        if(templateStore == null) {
            try {
                templateStore = buildTemplateStore();
            } catch (IOException e) {
                // Wrapped so that callers need not handle the checked exception.
                throw new RuntimeException(e);
            }
        }

        return templateStore;
    }

    public ContextTypeRegistry getContextTypeRegistry() {
        if(contextTypeRegistry == null) {
            contextTypeRegistry = buildContextTypeRegistry();
        }

        return contextTypeRegistry;
    }

    public PreferenceStore getSyntaxHighlightingPreferenceStore() {
        if(syntaxHighlightPrefStore == null) {
            syntaxHighlightPrefStore = new PreferenceStore();
            try {
                // Relies on the bundle context stored in `start`.
                URL resource = context.getBundle().getResource("synetia/ui/editor/text/syntax_highlighting.properties");

                // A missing properties file leaves the store empty without an error.
                if(resource != null) {
                    syntaxHighlightPrefStore.load(resource.openStream());
                }
            } catch (IOException ioe) {
                throw new RuntimeException("Could not load properties for syntax highlighting.", ioe);
            } catch (NullPointerException npe) {
                throw new RuntimeException("No opcode properties in properties file.", npe);
            }
        }

        return syntaxHighlightPrefStore;
    }

}
