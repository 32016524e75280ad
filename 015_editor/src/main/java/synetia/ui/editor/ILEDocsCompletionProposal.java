package synetia.ui.editor;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension4;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension6;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * A completion proposal for a single ILEDocs tag; inserting it replaces the word being typed and
 * appends a blank.
 */
@SuppressWarnings("restriction")
public class ILEDocsCompletionProposal implements ICompletionProposal, ICompletionProposalExtension, ICompletionProposalExtension4, ICompletionProposalExtension6
{
	protected final String tag;

	/**
	 * Shared by all instances and filled by the first one constructed, which must run on a thread
	 * with a current Display.
	 */
	private static ImageRegistry imageRegistry = null;
	/**
	 * Stays at -1 until the proposal has been applied; while it is -1, getSelection returns null.
	 */
	private int newSelectedOffset = -1;

	public ILEDocsCompletionProposal(String tag)
	{
		this.tag = tag;

		if (imageRegistry == null)
		{
			imageRegistry = new ImageRegistry();

			// get the image
			Image image = new Image(Display.getCurrent(), getClass().getResourceAsStream("/icons/iledocs.gif")); //$NON-NLS-1$

			// put the image into the image registry
			imageRegistry.put("iledocs", image); //$NON-NLS-1$
		}
	}

	/*
	 * @see ICompletionProposal#apply(IDocument)
	 */
	public void apply(IDocument document)
	{
	}

	/*
	 * @see ICompletionProposal#getAdditionalProposalInfo()
	 */
	public String getAdditionalProposalInfo()
	{
		return null;
	}

	/*
	 * @see ICompletionProposal#getContextInformation()
	 */
	public IContextInformation getContextInformation()
	{
		return null;
	}

	/*
	 * @see ICompletionProposal#getDisplayString()
	 */
	public String getDisplayString()
	{
		return tag;
	}

	/*
	 * @see ICompletionProposal#getImage
	 */
	public Image getImage()
	{
		return imageRegistry.get("iledocs"); //$NON-NLS-1$
	}

	/*
	 * @see ICompletionProposal#getSelection(IDocument)
	 */
	public Point getSelection(IDocument document)
	{
		if (newSelectedOffset == -1)
			return null;
		return new Point(newSelectedOffset, 0);
	}

	/*
	 * @see ICompletionProposalExtension#isAutoInsertable()
	 */
	public boolean isAutoInsertable()
	{
		return false;
	}

	/*
	 * @see ICompletionProposalExtension#apply(IDocument, char)
	 */
	public void apply(IDocument document, char trigger, int offset)
	{
		// Works out the partial word before the caret, so "@pa" becomes "@param " with the caret
		// after the blank.
		String currentValue = computeCurrentValue(document, offset);
		if (currentValue != null)
		{
			try
			{
				document.replace(offset - currentValue.length(), currentValue.length(), tag + ' ');
				// Moves the caret past the inserted tag and its blank: start 10, typed "@pa", tag
				// "@param" gives 10+6+1=17.
				newSelectedOffset = offset - currentValue.length() + tag.length() + 1;
			}
			catch (BadLocationException x)
			{
				// ignore
			}
		}
	}

	/*
	 * @see ICompletionProposalExtension#getContextInformationPosition()
	 */
	public int getContextInformationPosition()
	{
		return -1;
	}

	/*
	 * @see ICompletionProposalExtension#getTriggerCharacters()
	 */
	public char[] getTriggerCharacters()
	{
		return new char[0];
	}

	/*
	 * @see ICompletionProposalExtension#isValidFor(IDocument, int)
	 */
	public boolean isValidFor(IDocument document, int offset)
	{
		/*
		 * The following algorithm assumes that the tag words are terminated by blanks or '*' such as the start of a block of comments
		 */
		String currentValue = computeCurrentValue(document, offset);
		// When no word start can be found, every tag is treated as a match.
		if (currentValue == null)
			return true;

		// The match is a case-sensitive prefix test against the full tag, including its prefix
		// character.
		return tag.startsWith(currentValue);
	}

	public StyledString getStyledDisplayString()
	{
		return new StyledString(tag);
	}

	/**
	 * Returns the text from the last blank or '*' up to the offset, the whole line prefix if there
	 * is neither, or null on a bad location.
	 */
	protected String computeCurrentValue(IDocument document, int offset)
	{
		String currentValue = null;
		try
		{
			int lineNumber = document.getLineOfOffset(offset);
			int lineOffset = document.getLineOffset(lineNumber);
			String line = document.get(lineOffset, offset - lineOffset);

			/*
			 * search the beginning of the tag word which is either the start of the line or the first blank or the last '*'
			 */
			int pos = line.length() - 1;
			while (pos >= 0)
			{
				char ch = line.charAt(pos);
				switch (ch)
				{
				case ' ':
				case '*':
					int valueOffset = pos + 1;
					// An empty string means the caret sits right after a delimiter, and it matches
					// every tag.
					return line.length() > valueOffset ? line.substring(valueOffset) : ""; //$NON-NLS-1$
				}
				--pos;
			}

			/*
			 * check if we have reached the beginning of the line
			 */
			if (lineOffset == (offset - line.length()))
				return line;
		}
		catch (BadLocationException x)
		{
		}
		return currentValue;
	}
}
