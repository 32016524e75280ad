package synetia.ui.pref;

import com.calnemex.common.ui.util.SslPreferencePage;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

import synetia.ui.pref.api.PreferenceNode;
import synetia.ui.pref.api.PreferencePage;

/**
 * Node for the SSL certificates page: hosts the JFace SslPreferencePage in the preferences dialog; OK
 * applies its adds and removes.
 */
public class SslPreferenceNode extends PreferenceNode {

	public SslPreferenceNode() {
		setId("synetia.ui.general.ssl"); //$NON-NLS-1$
		setParentId("synetia.ui.general"); //$NON-NLS-1$
		setName("SSL Certificates"); //$NON-NLS-1$
	}

	@Override
	public PreferencePage buildPage(Composite parent) {
		final SslPreferencePage sslPage = new SslPreferencePage();
		// The hosted page is initialized without a workbench, then created inside the wrapper once
		// the wrapper's layout is set.
		sslPage.init(null);
		PreferencePage page = new PreferencePage(parent, SWT.NONE) {
			@Override
			public boolean isValid() {
				// Validity and saving go to the hosted page. The store passed to save is not used,
				// as performOk applies the page's own changes.
				return sslPage.isValid();
			}

			@Override
			public void save(IEclipsePreferences store) {
				sslPage.performOk();
			}
		};
		// Lets the hosted page's control fill the whole wrapper.
		page.setLayout(new FillLayout());
		sslPage.createControl(page);
		return page;
	}
}
