package synetia.ui.pref.api;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;

/**
 * The {@link PreferencePage} is being used by the PreferenceDialog to
 * define the content area of the PreferenceDialog to composite an ui
 * for a set of preferences to edit.
 */
public abstract class PreferencePage extends Composite {
	public PreferencePage(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Checks if the preference page is valid
	 * 
	 * @return true if the page is valid
	 */
	public abstract boolean isValid();

	/**
	 * Saves the values of the selected preferences
	 * 
	 * @param store
	 *            store which the preference page should use to save the
	 *            selected configuration
	 */
	public abstract void save(final IEclipsePreferences store);

	/**
	 * This Operation is performed by the PreferenceDialog, when a
	 * {@link PreferencePage} has been built and will be displayed.
	 */
	public void preShow() {
	}

	/**
	 * Checks whether the preference page allows restore operations
	 */
	public boolean canRestore() {
		// Defaults to false, so restore is never offered unless a subclass overrides this.
		return false;
	}

	/**
	 * Called if the restore button is clicked when {@link #canRestore()}
	 * returned true.<br>
	 * Action should be performed to restore the settings of the underlying
	 * preference page.
	 */
	public void restore() {
	};

	/**
	 * the size a PreferencePage should be set has a default implementation that
	 * looks for a ScrolledComposite as a parent or grandparent and sets the
	 * size of it to the created page.<br/>
	 * Usually this needs to be overriden to set a size that sensefully depicts
	 * content.
	 */
	public void setSize() {
		// Only the parent and grandparent are checked; a ScrolledComposite any higher up is left
		// unchanged. The minimum size is the page's preferred size, which lets the scroller show
		// scrollbars. A page without a parent is assumed not to exist, and if the parent has no
		// parent of its own, the grandparent call throws.
		if (this.getParent() instanceof ScrolledComposite) {
			((ScrolledComposite) this.getParent()).setMinSize(this.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		} else if (this.getParent().getParent() instanceof ScrolledComposite) {
			((ScrolledComposite) this.getParent().getParent()).setMinSize(this.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
	};
}
