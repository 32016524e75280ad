/*
 * Stand-in for Nebula's FloatingText widget (not on Maven Central), written anew: a text field
 * whose hint (the Text's message) floats as a small label above it once something is typed.
 */
package org.eclipse.nebula.widgets.floatingtext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FloatingText extends Composite {

    private final Label label;
    private final Text text;

    /** @param style the style of the text field, e.g. SWT.BORDER */
    public FloatingText(Composite parent, int style) {
        super(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 1;
        setLayout(layout);

        label = new Label(this, SWT.NONE);
        FontData[] fontData = label.getFont().getFontData();
        for (FontData fd : fontData) {
            fd.setHeight(Math.max(6, fd.getHeight() * 4 / 5));
        }
        Font small = new Font(getDisplay(), fontData);
        label.setFont(small);
        label.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        text = new Text(this, style);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        text.addListener(SWT.Modify, e -> updateLabel());
        addListener(SWT.Dispose, e -> small.dispose());
    }

    /** The text field itself. */
    public Text getText() {
        return text;
    }

    /** Shows the hint above the field while the field holds text (the space is always kept). */
    private void updateLabel() {
        String hint = text.getMessage();
        label.setText(text.getText().isEmpty() || hint == null ? "" : hint); //$NON-NLS-1$
    }
}
