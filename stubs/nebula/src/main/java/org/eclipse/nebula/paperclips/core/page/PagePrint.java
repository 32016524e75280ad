/*
 * Stand-in for Nebula PaperClips' PagePrint (not on Maven Central), written anew: splits a body
 * over pages, each with an optional header and footer made for that page and a gap (in points)
 * between them and the body.
 */
package org.eclipse.nebula.paperclips.core.page;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.paperclips.core.Print;
import org.eclipse.nebula.paperclips.core.PrintContext;
import org.eclipse.nebula.paperclips.core.PrintRow;
import org.eclipse.swt.graphics.GC;

public class PagePrint implements Print {

    /** One laid-out page. */
    public interface Page {
        void paint(GC gc, int x, int y);
    }

    private final Print body;
    private PageDecoration header;
    private PageDecoration footer;
    private int headerGap;
    private int footerGap;

    public PagePrint(Print body) {
        this.body = body;
    }

    public void setHeader(PageDecoration header) {
        this.header = header;
    }

    public void setFooter(PageDecoration footer) {
        this.footer = footer;
    }

    /** @param points space between header and body */
    public void setHeaderGap(int points) {
        this.headerGap = points;
    }

    /** @param points space between body and footer */
    public void setFooterGap(int points) {
        this.footerGap = points;
    }

    @Override
    public int getPreferredWidth(PrintContext context) {
        return body.getPreferredWidth(context);
    }

    @Override
    public List<PrintRow> layout(PrintContext context, int width) {
        return body.layout(context, width);
    }

    /**
     * Lays out the pages for a printable area of the given size (device pixels). A body row taller
     * than a page gets a page of its own and is cut at its bottom. There is always one page.
     */
    public List<Page> paginate(PrintContext context, int width, int height) {
        int headerHeight = decorationHeight(context, header, width, headerGap);
        int footerHeight = decorationHeight(context, footer, width, footerGap);
        int bodyHeight = Math.max(1, height - headerHeight - footerHeight);

        List<List<PrintRow>> pages = new ArrayList<>();
        List<PrintRow> current = new ArrayList<>();
        int used = 0;
        for (PrintRow row : body.layout(context, width)) {
            if (!current.isEmpty() && used + row.getHeight() > bodyHeight) {
                pages.add(current);
                current = new ArrayList<>();
                used = 0;
            }
            current.add(row);
            used += row.getHeight();
        }
        pages.add(current);

        int count = pages.size();
        List<Page> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            List<PrintRow> rows = pages.get(i);
            PageNumber number = pageNumber(i, count);
            result.add((gc, x, y) -> {
                paintDecoration(context, gc, header, number, width, x, y);
                gc.setClipping(x, y + headerHeight, width, bodyHeight);
                int rowY = y + headerHeight;
                for (PrintRow row : rows) {
                    row.paint(gc, x, rowY);
                    rowY += row.getHeight();
                }
                gc.setClipping((org.eclipse.swt.graphics.Rectangle) null);
                paintDecoration(context, gc, footer, number, width, x,
                        y + height - footerHeight + context.toPixelsY(footerGap));
            });
        }
        return result;
    }

    private static PageNumber pageNumber(int number, int count) {
        return new PageNumber() {
            @Override
            public int getPageNumber() {
                return number;
            }

            @Override
            public int getPageCount() {
                return count;
            }
        };
    }

    /** Height of the decoration (as made for the first page) plus its gap, 0 without one. */
    private static int decorationHeight(PrintContext context, PageDecoration decoration, int width, int gap) {
        Print print = decoration == null ? null : decoration.createPrint(pageNumber(0, 1));
        if (print == null) {
            return 0;
        }
        int h = context.toPixelsY(gap);
        for (PrintRow row : print.layout(context, width)) {
            h += row.getHeight();
        }
        return h;
    }

    private static void paintDecoration(PrintContext context, GC gc, PageDecoration decoration, PageNumber number,
            int width, int x, int y) {
        Print print = decoration == null ? null : decoration.createPrint(number);
        if (print == null) {
            return;
        }
        for (PrintRow row : print.layout(context, width)) {
            row.paint(gc, x, y);
            y += row.getHeight();
        }
    }
}
