/*
 * Stand-in for Nebula PaperClips' PaperClips entry point (not on Maven Central), written anew:
 * prints a job through SWT printing. A document that is not a PagePrint is paginated without
 * header and footer. A page range chosen in the print dialog is honoured.
 */
package org.eclipse.nebula.paperclips.core;

import java.util.List;

import org.eclipse.nebula.paperclips.core.page.PagePrint;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

public final class PaperClips {

    private PaperClips() {}

    /** Prints the job on the printer described by the data. Call on the UI thread. */
    public static void print(PrintJob job, PrinterData printerData) {
        Printer printer = new Printer(printerData);
        GC gc = null;
        PrintContext context = null;
        boolean started = false;
        try {
            if (!printer.startJob(job.getName())) {
                throw new SWTException(SWT.ERROR_IO, "The print job could not be started");
            }
            started = true;
            gc = new GC(printer);
            context = new PrintContext(printer, gc);
            Rectangle client = printer.getClientArea();
            Rectangle trim = printer.computeTrim(0, 0, 0, 0);
            int mx = context.toPixelsX(job.getMargins());
            int my = context.toPixelsY(job.getMargins());
            // the client area starts at the printable edge: -trim.x/-trim.y from the paper edge
            int left = Math.max(0, mx + trim.x);
            int top = Math.max(0, my + trim.y);
            int right = Math.min(client.width, client.width + trim.width + trim.x - mx);
            int bottom = Math.min(client.height, client.height + trim.height + trim.y - my);
            int width = Math.max(1, right - left);
            int height = Math.max(1, bottom - top);

            Print document = job.getDocument();
            PagePrint pages = document instanceof PagePrint ? (PagePrint) document : new PagePrint(document);
            List<PagePrint.Page> laidOut = pages.paginate(context, width, height);
            int first = 1;
            int last = laidOut.size();
            if (printerData.scope == PrinterData.PAGE_RANGE) {
                first = Math.max(first, printerData.startPage);
                last = Math.min(last, printerData.endPage);
            }
            for (int i = first; i <= last; i++) {
                if (printer.startPage()) {
                    gc.setForeground(printer.getSystemColor(SWT.COLOR_BLACK));
                    laidOut.get(i - 1).paint(gc, left, top);
                    printer.endPage();
                }
            }
            printer.endJob();
            started = false;
        } finally {
            if (started) {
                printer.cancelJob();
            }
            if (context != null) {
                context.dispose();
            }
            if (gc != null) {
                gc.dispose();
            }
            printer.dispose();
        }
    }
}
