/*
 * Stand-in for Nebula PaperClips' TextPrint (not on Maven Central), written anew: text in one font,
 * wrapped at word boundaries (or inside a word too long for the line) to the width it gets, each
 * line aligned left, centred or right.
 */
package org.eclipse.nebula.paperclips.core.text;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.paperclips.core.Print;
import org.eclipse.nebula.paperclips.core.PrintContext;
import org.eclipse.nebula.paperclips.core.PrintRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;

/**
 * Measures, wraps and draws with the context's GC, giving one row per wrapped line, so a page
 * break can fall between any two lines.
 */
public class TextPrint implements Print {

    private static final int FLAGS = SWT.DRAW_TAB | SWT.DRAW_TRANSPARENT;

    private final String text;
    private final FontData fontData;
    private final int align;

    public TextPrint(String text, FontData fontData) {
        this(text, fontData, SWT.LEFT);
    }

    /** @param align SWT.LEFT, SWT.CENTER or SWT.RIGHT */
    public TextPrint(String text, FontData fontData, int align) {
        this.text = text == null ? "" : text;
        this.fontData = fontData;
        this.align = align;
    }

    private String[] lines() {
        return text.replace("\r", "").split("\n", -1);
    }

    @Override
    public int getPreferredWidth(PrintContext context) {
        GC gc = context.getGC();
        gc.setFont(context.getFont(fontData));
        int width = 0;
        for (String line : lines()) {
            width = Math.max(width, gc.textExtent(line, FLAGS).x);
        }
        return width;
    }

    @Override
    public List<PrintRow> layout(PrintContext context, int width) {
        GC gc = context.getGC();
        gc.setFont(context.getFont(fontData));
        int lineHeight = gc.getFontMetrics().getHeight();
        List<PrintRow> rows = new ArrayList<>();
        for (String line : lines()) {
            for (String part : wrap(gc, line, width)) {
                int extent = gc.textExtent(part, FLAGS).x;
                int dx = align == SWT.CENTER ? (width - extent) / 2 : align == SWT.RIGHT ? width - extent : 0;
                rows.add(new PrintRow() {
                    @Override
                    public int getHeight() {
                        return lineHeight;
                    }

                    @Override
                    public void paint(GC g, int x, int y) {
                        g.setFont(context.getFont(fontData));
                        g.drawText(part, x + Math.max(0, dx), y, FLAGS);
                    }
                });
            }
        }
        return rows;
    }

    private static List<String> wrap(GC gc, String line, int width) {
        List<String> parts = new ArrayList<>();
        String rest = line;
        while (width > 0 && rest.length() > 1 && gc.textExtent(rest, FLAGS).x > width) {
            // longest prefix that fits, at least one character
            int lo = 1;
            int hi = rest.length() - 1;
            while (lo < hi) {
                int mid = (lo + hi + 1) / 2;
                if (gc.textExtent(rest.substring(0, mid), FLAGS).x <= width) {
                    lo = mid;
                } else {
                    hi = mid - 1;
                }
            }
            int fit = lo;
            int space = rest.lastIndexOf(' ', fit);
            if (space > 0) {
                parts.add(rest.substring(0, space));
                rest = rest.substring(space + 1);
            } else {
                parts.add(rest.substring(0, fit));
                rest = rest.substring(fit);
            }
        }
        parts.add(rest);
        return parts;
    }
}
