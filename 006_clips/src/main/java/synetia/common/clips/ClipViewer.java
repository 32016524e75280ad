package synetia.common.clips;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A resizable window with an embedded browser that plays a clip, used when the workbench has no
 * browser support.
 */
public class ClipViewer extends Window {

	private Browser browser;

	public ClipViewer(Shell parentShell) {
		super(parentShell);
		// SHELL_TRIM gives a title bar with close, minimize and maximize, and makes the window
		// resizable.
		setShellStyle(SWT.SHELL_TRIM);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Clip");
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		// FillLayout lets the single browser child take the whole container.
		container.setLayout(new FillLayout());
		// the shell's GridLayout (Window) would keep the browser at its 64x64 preferred size
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		browser = new Browser(container, SWT.NONE);
		return container;
	}

	@Override
	protected Point getInitialSize() {
		// Size before the user resizes; the browser's own preferred size plays no part.
		return new Point(800, 500);
	}

	/**
	 * Shows the page of the URL; the window must be open.
	 */
	public void setURL(String url) {
		browser.setUrl(url);
	}
}
