package synetia.ui.outline;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import synetia.i18n.Messages;
import synetia.ui.api.IOutlinePageProvider;

/**
 * The outline part (synetia.ui.outline): shows the outline page of the active editor that provides
 * one. Each editor builds its page once under this part's stack, so switching editors only brings
 * the editor's page to the top; other parts leave the shown page in place. The pages outlive this
 * part: when it is closed (or rebuilt by a reset) they are kept in a hidden shell, and the part shown
 * next takes each back into its stack. A page goes with its editor: it is disposed when the editor
 * closes, and the part then shows no outline.
 */
public class OutlineView {

	/**
	 * Static, so the pages parked in it outlive any one instance of the part. It is shared by all
	 * instances and created again once disposed.
	 */
	private static Shell keeper;

	private Composite stack;
	private StackLayout layout;
	private Label none;

	@PostConstruct
	public void createPartControl(Composite parent, @Optional @Named(IServiceConstants.ACTIVE_PART) MPart part) {
		stack = new Composite(parent, SWT.NONE);
		layout = new StackLayout();
		stack.setLayout(layout);
		none = new Label(stack, SWT.WRAP);
		none.setText(Messages.ui_outline_not_available);
		layout.topControl = none;
		// Must exist before the dispose listener below can park pages in it.
		if (keeper == null || keeper.isDisposed())
			keeper = new Shell(parent.getDisplay());
		// The dispose event comes before the stack's children are disposed.
		stack.addListener(SWT.Dispose, e -> {
			// The none label is left to be disposed with the stack; every other child is an
			// editor's page and moves to the keeper.
			for (Control page : stack.getChildren())
				if (page != none && !keeper.isDisposed())
					page.setParent(keeper);
		});
		// Shown again, the part starts with the page of the editor that was active.
		activePart(part);
	}

	@Inject
	@Optional
	public void activePart(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		// Injection can run before createPartControl or after the part is disposed; either way
		// there is nothing to update.
		if (stack == null || stack.isDisposed())
			return;
		// A part that provides no outline keeps the page that is shown.
		Control top = layout.topControl;
		if (part != null && part.getObject() instanceof IOutlinePageProvider) {
			top = ((IOutlinePageProvider) part.getObject()).getOutlinePage(stack);
			// The page is marked with the stack it is followed for, so activating the same editor
			// again adds no second dispose listener.
			if (top.getData(OutlineView.class.getName()) != stack && part.getWidget() instanceof Control editor)
				follow(editor, top);
		}
		// A page built under an earlier stack, or parked in the keeper, is moved back under this
		// stack.
		if (top != null && !top.isDisposed() && top.getParent() != stack)
			top.setParent(stack);
		// A page that is disposed meanwhile is not shown.
		layout.topControl = top == null || top.isDisposed() ? none : top;
		stack.layout(true);
	}

	private void follow(Control editor, Control page) {
		page.setData(OutlineView.class.getName(), stack);
		editor.addListener(SWT.Dispose, e -> {
			// The none label replaces the page only if it is on top; the page is disposed either
			// way.
			if (!stack.isDisposed() && layout.topControl == page) {
				layout.topControl = none;
				stack.layout(true);
			}
			page.dispose();
		});
	}
}
