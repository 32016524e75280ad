/*
 * Keeps the editor's format line in step with the current selection. updateFormatLine takes the
 * start line of the text selection and classifies it by characters at fixed columns. It then asks
 * FormatLineProvider for the format of that line type and passes along the selection's offset
 * within the line. Telling file-level lines apart from record entry lines needs the line of the
 * first record format. That line comes from the Ast cached from the latest reconciled event for
 * this inputUri.
 */
package synetia.ui.editor.dds;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;

import synetia.common.model.LineType;
import synetia.ui.editor.FormatLine;
import synetia.ui.editor.FormatLineListener;
import synetia.ui.editor.FormatLineProvider;
import synetia.ui.editor.ISourceViewerExtension;
import synetia.ui.editor.dds.ast.Ast;
import synetia.ui.editor.dds.ast.RecordFormat;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.text.AbstractDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.osgi.service.event.Event;
import org.osgi.service.log.LogService;

public class DdsFormatLineListener extends FormatLineListener
{
    @Inject private LogService logger;
    @Inject private FormatLineProvider formatLineProvider;
    @Inject @Named("inputUri") private String inputUri;

    private ISourceViewerExtension editorExtension;
    private FormatLine formatLine;
    private Ast ast;

    @Inject
    public DdsFormatLineListener(ISourceViewerExtension editorExtension, FormatLine formatLine)
    {
        this.editorExtension = editorExtension;
        this.formatLine = formatLine;
    }


    public void updateFormatLine()
    {
        // The format line is not visible we can make it visible
        if (!formatLine.isVisible())
        {
            // The format line is made visible on every call, even when no selection is available
            // and the method returns early below.
            formatLine.setVisible(true);
        }

        if (editorExtension.getSelectionProvider() == null || editorExtension.getSelectionProvider().getSelection() == null)
        {
            return;
        }

        // Get the selection from the selection provider
        ISelection selection = editorExtension.getSelectionProvider().getSelection();

        if (selection instanceof ITextSelection)
        {
            ITextSelection textSelection = (ITextSelection)selection;
            AbstractDocument document = (AbstractDocument)editorExtension.getDocument();

            try
            {
                int lineOffset = document.getLineOffset(textSelection.getStartLine());
                // This is the column inside the line. For example, a line starting at document
                // offset 400 with the selection at 406 gives a relativePosition of 6.
                int relativePosition = textSelection.getOffset() - lineOffset;

                formatLine.updateFormatLabel(formatLineProvider.getFormatLine(determineLineType(document, textSelection.getStartLine())), relativePosition);

            } catch (Exception e) {
                // Any failure here, including a bad line index or the document cast, is logged,
                // and no label update happens for this call.
                logger.log(LogService.LOG_ERROR, "Could not update formate line for line " + textSelection.getStartLine(), e);
            }
        }
    }

    private LineType determineLineType(AbstractDocument document, int lineNumber) throws Exception
    {
        IRegion lineInformation = document.getLineInformation(lineNumber);

        //
        // If the line length is less then 7 then just say it is empty
        //
        if (lineInformation.getLength() < 7)
        {
            return LineType.Empty;
        }

        // Indexes are zero-based, so 5 is the sixth column, 6 the seventh and 16 the seventeenth.
        // The checks run in order, so a '*' in the seventh column makes the line a comment
        // whatever else it holds. A line of 7 to 16 characters can never be classed as a record
        // line.
        String line = document.get(lineInformation.getOffset(), lineInformation.getLength());

        //
        // Line is a comment
        //
        if (line.charAt(6) == '*')
        {
            return LineType.Comment;
        }
        //
        // It a record format statement
        //
        else if (line.length() >= 17 && (line.charAt(16) == 'R' || line.charAt(16) == 'r'))
        {
            return LineType.Record;
        }
        //
        // It is a file level or record entry line
        //
        else if (line.charAt(5) == 'A' || line.charAt(5) == 'a')
        {
            int firstRecordLine = determineFirstRecordLine();

            return (firstRecordLine < lineNumber) ? LineType.RecordEntry : LineType.FileLevel;

        } else {
            return LineType.Empty;
        }
    }


    private int determineFirstRecordLine()
    {
        if (this.ast == null)
        {
            return Integer.MAX_VALUE;
        }

        List<RecordFormat> recordFormats = ast.listRecordFormats();
        if (recordFormats.isEmpty())
        {
            return Integer.MAX_VALUE;
        }

        // Takes the smallest line number across all formats rather than relying on the order of
        // the list.
        int firstRecordFormatLine = Integer.MAX_VALUE;

        for (RecordFormat recordFormat : recordFormats)
        {
            if (recordFormat.line < firstRecordFormatLine)
            {
                firstRecordFormatLine = recordFormat.line;
            }
        }

        return firstRecordFormatLine;
    }


    @Inject @Optional
    public void notifiedAstRebuild(@UIEventTopic("synetia/editor/reconciled") Event event)
    {
        String astInputUri = event.getProperty("inputUri").toString();
        Object eventData =event.getProperty(IEventBroker.DATA);

        if (inputUri.equals(astInputUri))
        {
            this.ast = (eventData != null && eventData instanceof Ast) ? (Ast)eventData : null;
        }
    }

}
