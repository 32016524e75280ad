/*
 * Prints the content of the active part when that part's object implements IPrintable, with the
 * layout done by the Nebula PaperClips library. Three preferences switch line numbers, a title
 * header and a page-number footer, and each of them is on by default. The user picks a printer in
 * the standard print dialog. preparePrint then turns the text into a paged grid, and PaperClips
 * sends it to the printer.
 */
package synetia.ui.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.common.ui.SWTFontUtils;
import synetia.ui.api.IPrintable;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.nebula.paperclips.core.EmptyPrint;
import org.eclipse.nebula.paperclips.core.PaperClips;
import org.eclipse.nebula.paperclips.core.Print;
import org.eclipse.nebula.paperclips.core.PrintJob;
import org.eclipse.nebula.paperclips.core.grid.DefaultGridLook;
import org.eclipse.nebula.paperclips.core.grid.GridLook;
import org.eclipse.nebula.paperclips.core.grid.GridPrint;
import org.eclipse.nebula.paperclips.core.page.PageDecoration;
import org.eclipse.nebula.paperclips.core.page.PageNumber;
import org.eclipse.nebula.paperclips.core.page.PageNumberPrint;
import org.eclipse.nebula.paperclips.core.page.PagePrint;
import org.eclipse.nebula.paperclips.core.text.TextPrint;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Shell;

/**
 * Handler implementation for printing source members ({@link IPrintable}).
 */
public class PrintHandler
{
  @Inject
  private Logger logger;

  @CanExecute
  public boolean canExecute(@Named(IServiceConstants.ACTIVE_PART) @Optional MPart part)
  {
    // Printing is disabled when there is no active part or when its object cannot supply printable
    // content.
    return (part == null) ? false : part.getObject() instanceof IPrintable;
  }

  @Execute
  public void execute(
      @Named(IServiceConstants.ACTIVE_PART) MPart part,
      @Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
      @Preference(nodePath = "synetia.application") IEclipsePreferences applicationPreferences)
  {
    IPrintable printable = (IPrintable) part.getObject();
    // Each of the three preferences counts as true when it is not set.
    boolean printLineNumbers = applicationPreferences.getBoolean("synetia.ui.print.linenumbers", true); //$NON-NLS-1$
    boolean printHeader = applicationPreferences.getBoolean("synetia.ui.print.header", true); //$NON-NLS-1$
    boolean printFooter = applicationPreferences.getBoolean("synetia.ui.print.footer", true); //$NON-NLS-1$

    PrintDialog printDialog = new PrintDialog(shell, SWT.NULL);
    // A null result means the dialog was cancelled, so nothing is printed.
    PrinterData printerData = printDialog.open();
    if (printerData != null)
    {
      String title = printable.getTitle();
      Print print = preparePrint(printable.getContent(), title, printLineNumbers, printHeader, printFooter);
      PrintJob printJob = new PrintJob(title, print);

      // setMargins returns the job, so the result is kept; the same margin of 40 applies to all
      // four sides.
      printJob = printJob.setMargins(40);

      try
      {
        // print
        PaperClips.print(printJob, printerData);
      }
      catch (Throwable e)
      {
        // Any failure while printing is only logged; the user gets no message.
        logger.error(e);
      }
    }
  }

  private Print preparePrint(String content, final String headerTitle, boolean printLineNumbers, boolean printHeader,
      boolean printFooter)
  {
    // All text uses the first FontData of the monospaced font, so source columns stay aligned.
    Font monospacedFont = SWTFontUtils.getMonospacedFont();
    final FontData[] printFontData = monospacedFont.getFontData();

    // String.split drops trailing empty strings, so blank lines at the end of the content are
    // neither printed nor numbered.
    String[] lines = content.split("\n"); //$NON-NLS-1$

    GridPrint linePrints = null;
    if (printLineNumbers)
    {
      // Three columns: the line number at preferred width, a left-aligned gap 10 wide, and the
      // text taking the rest. Each line adds exactly three cells, giving one grid row per source
      // line, numbered from 1.
      linePrints = new GridPrint("p, l:10, d:g"); //$NON-NLS-1$
      for (int i = 1; i <= lines.length; i++)
      {
        linePrints.add(new TextPrint(String.valueOf(i), printFontData[0]));
        // This cell fills the gap column, one font height tall.
        linePrints.add(new EmptyPrint(1, printFontData[0].getHeight())); // empty gap
        linePrints.add(new TextPrint(lines[i - 1], printFontData[0]));
      }
    }
    else
    {
      // Without numbers there is a single growing column and one cell per line.
      linePrints = new GridPrint("d:g"); //$NON-NLS-1$
      for (int i = 0; i < lines.length; i++)
      {
        linePrints.add(new TextPrint(lines[i], printFontData[0]));
      }
    }

    // The header repeats the title, centered, on every page; createPrint is called once per page,
    // and the header ignores the page number it is given.
    PageDecoration header = new PageDecoration()
    {
      // Cell spacing is 5 horizontally and 2 vertically.
      private final GridLook footerLook = new DefaultGridLook(5, 2);

      @Override
      public Print createPrint(PageNumber pageNumber)
      {
        GridPrint footer = new GridPrint("c:d:g", footerLook); //$NON-NLS-1$
        footer.add(new TextPrint(headerTitle, printFontData[0], SWT.CENTER));
        return footer;
      }
    };

    PageDecoration footer = new PageDecoration()
    {
      private final GridLook footerLook = new DefaultGridLook(5, 2);

      @Override
      public Print createPrint(PageNumber pageNumber)
      {
        GridPrint footer = new GridPrint("c:d:g", footerLook); //$NON-NLS-1$
        // The footer renders the current page number, centered.
        footer.add(new PageNumberPrint(pageNumber, printFontData[0], SWT.CENTER));
        return footer;
      }
    };

    // PagePrint splits the grid across pages. Header and footer are attached only when their
    // preference is on, each 10 away from the body.
    PagePrint pagePrint = new PagePrint(linePrints);

    if (printHeader)
    {
      pagePrint.setHeader(header);
      pagePrint.setHeaderGap(10);
    }

    if (printFooter)
    {
      pagePrint.setFooter(footer);
      pagePrint.setFooterGap(10);
    }

    return pagePrint;
  }

}
