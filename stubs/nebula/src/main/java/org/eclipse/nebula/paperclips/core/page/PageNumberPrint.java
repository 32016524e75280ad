/*
 * Stand-in for Nebula PaperClips' PageNumberPrint (not on Maven Central), written anew: prints
 * "Page n of m" for a page.
 */
package org.eclipse.nebula.paperclips.core.page;

import java.util.List;

import org.eclipse.nebula.paperclips.core.Print;
import org.eclipse.nebula.paperclips.core.PrintContext;
import org.eclipse.nebula.paperclips.core.PrintRow;
import org.eclipse.nebula.paperclips.core.text.TextPrint;
import org.eclipse.swt.graphics.FontData;

public class PageNumberPrint implements Print {

    private final TextPrint text;

    public PageNumberPrint(PageNumber pageNumber, FontData fontData, int align) {
        this.text = new TextPrint("Page " + (pageNumber.getPageNumber() + 1) + " of " + pageNumber.getPageCount(),
                fontData, align);
    }

    @Override
    public int getPreferredWidth(PrintContext context) {
        return text.getPreferredWidth(context);
    }

    @Override
    public List<PrintRow> layout(PrintContext context, int width) {
        return text.layout(context, width);
    }
}
