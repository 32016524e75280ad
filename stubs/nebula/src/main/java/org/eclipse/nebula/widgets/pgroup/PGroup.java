/*
 * Stand-in for Nebula's PGroup widget (not on Maven Central), written anew: a composite with a
 * titled header (text, image, line) that collapses and expands its children when the header is
 * clicked.
 */
package org.eclipse.nebula.widgets.pgroup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PGroup extends Canvas {

    private SimpleGroupStrategy strategy = new SimpleGroupStrategy(this);
    private boolean toggleShown = true;
    private String text = ""; //$NON-NLS-1$
    private Image image;
    private int imagePosition = SWT.LEFT;
    private int linePosition = SWT.CENTER;
    private boolean expanded = true;

    public PGroup(Composite parent, int style) {
        super(parent, style | SWT.DOUBLE_BUFFERED);
        addListener(SWT.Paint, e -> strategy.paint(e.gc));
        addListener(SWT.Resize, e -> redraw());
        addListener(SWT.MouseUp, e -> {
            if (e.button == 1 && e.y < strategy.getHeaderHeight()) {
                setExpanded(!expanded);
            }
        });
    }

    public void setStrategy(SimpleGroupStrategy strategy) {
        this.strategy = strategy == null ? new SimpleGroupStrategy(this) : strategy;
        relayout();
    }

    /**
     * Null hides the expand sign (the header still toggles on click); this stand-in draws its own
     * sign for any other renderer.
     */
    public void setToggleRenderer(Object toggleRenderer) {
        this.toggleShown = toggleRenderer != null;
        redraw();
    }

    boolean isToggleShown() {
        return toggleShown;
    }

    /** SWT.BOTTOM draws the line under the header, SWT.CENTER after the title. */
    public void setLinePosition(int linePosition) {
        this.linePosition = linePosition;
        redraw();
    }

    public int getLinePosition() {
        return linePosition;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text; //$NON-NLS-1$
        redraw();
    }

    public String getText() {
        return text;
    }

    public void setImage(Image image) {
        this.image = image;
        relayout();
    }

    public Image getImage() {
        return image;
    }

    /** SWT.LEFT (before the title) or SWT.RIGHT (at the right end). */
    public void setImagePosition(int imagePosition) {
        this.imagePosition = imagePosition;
        redraw();
    }

    public int getImagePosition() {
        return imagePosition;
    }

    /**
     * Unlike Nebula's PGroup, which notifies its expand listeners on expanding or collapsing, this
     * stub sends no event.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        for (Control child : getChildren()) {
            child.setVisible(expanded);
        }
        relayout();
        Composite parent = getParent();
        if (parent != null) {
            parent.layout(true);
        }
    }

    public boolean getExpanded() {
        return expanded;
    }

    @Override
    public Rectangle getClientArea() {
        Rectangle area = super.getClientArea();
        int header = strategy.getHeaderHeight();
        return new Rectangle(area.x, area.y + header, area.width, expanded ? Math.max(0, area.height - header) : 0);
    }

    @Override
    public Rectangle computeTrim(int x, int y, int width, int height) {
        int header = strategy.getHeaderHeight();
        Rectangle trim = super.computeTrim(x, y, width, expanded ? height : 0);
        return new Rectangle(trim.x, trim.y - header, trim.width, trim.height + header);
    }

    private void relayout() {
        layout(true);
        redraw();
    }
}
