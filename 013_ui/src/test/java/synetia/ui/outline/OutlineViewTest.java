/*
 * Builds editor parts whose object provides an outline page, keeping the page in a one-slot array
 * so the test can tell whether the same control is reused. One test shows the page in a view,
 * disposes that view's composite, then shows the page in a second view. It expects the page moved
 * under the new view's stack and on top. The other test gives the editor a widget, activates
 * another part and disposes the editor's widget. It expects the page disposed and the
 * not-available label on top.
 */
package synetia.ui.outline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import synetia.i18n.Messages;

import synetia.ui.api.IOutlinePageProvider;

import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * An editor builds its outline page once, under the Outline view shown first: the page outlives that view when it is
 * closed (or rebuilt by a reset), and the view shown next shows it for the active editor. The page
 * goes with its editor.
 */
class OutlineViewTest {

	/**
	 * getOutlinePage creates the label under the first parent it is given and returns that same
	 * control on every later call, whatever parent is passed.
	 */
	private static MPart editor(Control[] page) {
		MPart editor = MBasicFactory.INSTANCE.createPart();
		editor.setObject(new IOutlinePageProvider() {
			@Override
			public Control getOutlinePage(Composite parent) {
				if (page[0] == null)
					page[0] = new Label(parent, SWT.NONE);
				return page[0];
			}

			@Override
			public String getInputUri() {
				return "remotefile://ZGVtbw==/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE/HELLO.MBR";
			}
		});
		return editor;
	}

	@Test
	void pageOutlivesClosedView() {
		Shell shell = new Shell(Display.getDefault());
		try {
			Control[] page = new Control[1];
			MPart editor = editor(page);
			Composite closed = new Composite(shell, SWT.NONE);
			new OutlineView().createPartControl(closed, editor);
			// Disposing a composite disposes its descendants, so the surviving page shows that the
			// view had not left it under this composite.
			closed.dispose();
			assertFalse(page[0].isDisposed());

			Composite shown = new Composite(shell, SWT.NONE);
			new OutlineView().createPartControl(shown, editor);
			// The page sits in a stack composite that is a direct child of the view's composite.
			Composite stack = page[0].getParent();
			assertSame(shown, stack.getParent());
			assertSame(page[0], ((StackLayout) stack.getLayout()).topControl);
		} finally {
			shell.dispose();
		}
	}

	@Test
	void closedEditorLeavesNoOutline() {
		Shell shell = new Shell(Display.getDefault());
		try {
			Control[] page = new Control[1];
			MPart editor = editor(page);
			Composite editorWidget = new Composite(shell, SWT.NONE);
			// Disposing this widget is what signals that the editor closed.
			editor.setWidget(editorWidget);
			Composite parent = new Composite(shell, SWT.NONE);
			OutlineView view = new OutlineView();
			view.createPartControl(parent, editor);
			// another part becomes active, then the editor closes
			view.activePart(MBasicFactory.INSTANCE.createPart());
			editorWidget.dispose();

			assertTrue(page[0].isDisposed());
			// The stack is the first child the view created under its parent.
			Composite stack = (Composite) parent.getChildren()[0];
			assertEquals(Messages.ui_outline_not_available, ((Label) ((StackLayout) stack.getLayout()).topControl).getText());
		} finally {
			shell.dispose();
		}
	}
}
