package synetia.ui.editor.cl.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import synetia.common.debug.Debug;
import synetia.connection.api.IConnectionManager;
import synetia.ui.api.IFindReplaceSupport;
import synetia.ui.editor.ISourceCodeReceiver;
import synetia.ui.editor.cl.IClEditor;
import synetia.ui.editor.debug.Option;
import synetia.ui.editor.text.TextBlock;
import synetia.ui.util.Prompter;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.graphics.Point;

public class CommandPromptHandler {

	/**
	 * Read from system properties at class load, so a non-numeric value makes Integer.valueOf
	 * throw there.
	 */
	private static final int INDENT = Integer.valueOf(System.getProperty("synetia.cl.indent", "13"));
	/**
	 * Subtracted from the record length to get the usable width, e.g. 80 - 11 = 69 with the
	 * defaults.
	 */
	private static final int MARGIN = Integer.valueOf(System.getProperty("synetia.cl.margin", "11"));

	private static final String EMPTYSTRING = "";
	private static final String SPACE = " ";
	private static final String CONTINUATION = "+";


	/**
	 * Console demo that wraps a sample command with label HELLO: at record length 80 and prints
	 * the lines; the TextBlock only supplies line numbers.
	 */
	public static void main(String[] args) {
		parseCommand(" OMQCHGFI ACTC(*ADD) APPL(&APPL) FIX(&FIXNUMBER) FIXT(&FIXNUMBER) RLS(&FIXNUMBER) PTH(&FIXNUMBER) PRIC(&FIXNUMBER) PGMR(&FIXNUMBER) ESDT('&FIX') EDDT('&FIX') ECDT('&FIX') EHR(&FIXNUMBER) SHFD('this is a     very long text and it contains all sorts') FREE(&FIXNUMBER) EOPI(*NO) MSGI(*NO)");
		TextBlock b = new TextBlock().setEndLine(1).setStartLine(2).setRegion(new Region(1, 100));
		TextBlock insertBlock = formatCommand("OMQCHGFI ACTC(*ADD) APPL(&APPL) FIX(&FIXNUMBER) FIXT(&FIXNUMBER) RLS(&FIXNUMBER) PTH(&FIXNUMBER) PRIC(&FIXNUMBER) PGMR(&FIXNUMBER) ESDT('&FIX') EDDT('&FIX') ECDT('&FIX') EHR(&FIXNUMBER) SHFD('      very long text and it containss all sorts  ;') FREE(&FIXNUMBER) EOPI(*NO) MSGI(*NO)", "HELLO:" , "/* comment */", 80, b);
		for(String line : insertBlock.getLines()) {
			System.out.println(line);
		}
		
	}


	private Debug logger = Debug.getInstance();

	@Inject
	IConnectionManager fConManager;


	private static Pattern fCommentPattern = Pattern.compile(".*?(\\s*\\/\\*.*\\*\\/\\s*)$");
	/**
	 * Group 1 is a letter plus up to nine letters, digits, @, $, # or _, a colon, and the blanks
	 * around them, e.g. "LOOP: CHGVAR" gives "LOOP: ".
	 */
	private static Pattern fLabelPattern = Pattern.compile("^(\\s*[A-Za-z][A-Za-z0-9\\@\\$\\#\\_]{0,9}\\:\\s*)[^\\s]*.*$");



	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		// getInterfaces lists only interfaces declared on the object's own class, so IClEditor
		// reached through a superclass is not found.
		for (Class<?> clazz: part.getObject().getClass().getInterfaces()) {
			if (clazz == IClEditor.class) {
				return true;
			}
		}

		logger.debug(Option.editors, "Prompting only works for CL");
		return false;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {

		ISourceCodeReceiver receiver = (ISourceCodeReceiver) part.getObject();
		IFindReplaceSupport findReplaceSupportingObject = (IFindReplaceSupport)part.getObject();
		IDocument document = findReplaceSupportingObject.getDocument();

		int startOffset = 0;

		Point selectedRange = findReplaceSupportingObject.getViewer().getSelectedRange();

		try {
			if (selectedRange == null || selectedRange.x < 0) {
				return;
			}

			startOffset = selectedRange.x;

			int lineNumber = document.getLineOfOffset(startOffset);

			TextBlock oldBlock = getBlock(document, lineNumber);
			List<String> lines = oldBlock.getLines();

			String command = unifyCommand(lines);
			String label = getLabel(command);
			String comment = getComment(command);

			// The label is a prefix of the trimmed string, so its first literal occurrence is the
			// one removed; Pattern.quote stops a $ in it from acting as regex syntax.
			command = command.replaceFirst(Pattern.quote(label), EMPTYSTRING);

			if (command.trim().isEmpty() == true) {
				return;
			}

			/* remove comment */
			command = command.substring(0, command.length() - comment.length());


			// The connection name is kept in the part's persisted state; a null prompt result
			// leaves the document unchanged.
			String connectionName = part.getPersistedState().get("synetia.editor.connection");
			String prompt = Prompter.prompt(fConManager.get(connectionName), command);

			if(prompt == null) {
				return;
			}else {
				logger.debug(Option.editors, MessageFormat.format("Parsing label: {0} command: {1} comment: {2}", label, prompt, comment));
			}

			TextBlock insertBlock = formatCommand(prompt.trim(), label.trim(), comment.trim(), receiver.getRecordLength(), oldBlock);

			// Lines are joined with \n and no delimiter after the last, so the text after the old
			// region keeps its own line break.
			if (insertBlock.getLines().size() == 1) {
				document.replace(oldBlock.getRegion().getOffset(), oldBlock.getRegion().getLength(), insertBlock.getLines().get(0));
			} else {
				String newText = EMPTYSTRING;
				lines = insertBlock.getLines();
				for (int i = 0; i < lines.size(); i++) {
					String line = lines.get(i);
					newText += line + (i == lines.size() - 1 ? EMPTYSTRING : "\n");
				}
				document.replace(oldBlock.getRegion().getOffset(), oldBlock.getRegion().getLength(), newText);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}



	/**
	 * Wraps a prompted command to pRecordLength - MARGIN columns. The first line puts the label
	 * and command name at column INDENT, continuation lines are indented by INDENT * 2 and end
	 * with '+', and the comment is placed as one more token.
	 */
	private static TextBlock formatCommand(String command, String label, String comment, int pRecordLength, TextBlock pOldBlock) {

		int recordLen = pRecordLength - MARGIN;
		List<String> tokens = parseCommand(command);
		// The empty string is the end sentinel, so tokens.get(i + 1) stays in range; an empty
		// comment ends the loop one token early.
		tokens.add(comment);
		tokens.add(EMPTYSTRING);

		List<String> lines = new ArrayList<>();

		/* create indent */
		String line = label.isEmpty() == true ? EMPTYSTRING : SPACE + label.toUpperCase();
		// With INDENT 13 and label "HELLO:", " HELLO:" (7 characters) gets 13 - 7 = 6 blanks, so
		// the command starts where it would without a label.
		int indent = INDENT - (label.isEmpty() == true ? 0 : label.length() + 1);
		line += " ".repeat((indent > 0) ? indent : 1);

		for (int i = 0; i < tokens.size(); i++) {

			line += tokens.get(i);

			if (i == 0 && tokens.size() > 2) {
				// Pads the command name to 11 columns when parameters follow; a name of 11
				// characters or more gets a single space.
				line += " ".repeat(Math.max(11 - tokens.get(0).length(), 1));
			} else {
				line += SPACE;
			}

			// A token pushing the line past recordLen is cut there; a blank at the cut is taken
			// too. The rest moves to a new line starting at split.length() - 1, because split has
			// the '+' added.
			if (line.length() > recordLen) {
				String split = line.substring(0, recordLen);
				if (split.endsWith(SPACE) == false) {
					if (line.substring(recordLen, recordLen + 1).endsWith(SPACE)) {
						split = line.substring(0, recordLen + 1);
					}
				}

				split += CONTINUATION;

				lines.add(split.stripTrailing());
				line = " ".repeat(INDENT * 2) + line.substring(split.length() - 1, line.length());
			} else if ((line.length() + tokens.get(i + 1).length() + 1) > recordLen) {

				// Reached when the line fits but the next token would not; the line is closed,
				// with a '+' unless the next token is the sentinel.
				if (line.endsWith(")")) {
					if (tokens.get(i + 1).equals(EMPTYSTRING) == false) {
						line += " " + CONTINUATION;
					}
				} else {
					if (tokens.get(i + 1).equals(EMPTYSTRING) == false) {
						line += CONTINUATION;
					}
				}

				lines.add(line.stripTrailing());
				line = " ".repeat(INDENT * 2);
			}

			if (tokens.get(i + 1).equals(EMPTYSTRING)) {
				lines.add(line.stripTrailing());
				break;
			}


		}

		TextBlock result = new TextBlock();
		result.setLines(lines).setStartLine(pOldBlock.getStartLine()).setEndLine(pOldBlock.getEndLine());

		return result;

	}


	/**
	 * Splits on single whitespace; later pieces are joined with a blank until one ends with ')',
	 * so SHFD('a  b') splits into "SHFD('a", "", "b')" and is rebuilt unchanged. Pieces left
	 * without a ')' form one last trimmed token.
	 */
	private static List<String> parseCommand(String pCommand) {

		List<String> tokens = new ArrayList<>();

		String[] split = pCommand.trim().split("\\s");
		tokens.add(split[0]);

		String token = EMPTYSTRING;

		for (int i = 1; i < split.length; i++) {
			token += split[i];
			if (token.endsWith(")")) {
				tokens.add(token);
				token = EMPTYSTRING;
			} else {
				token += SPACE;
			}
		}

		if (token.trim().isEmpty() == false) {
			tokens.add(token.trim());
		}

		return tokens;
	}


	private String getLabel(String pCommand) {

		String command = pCommand;

		Matcher m = fLabelPattern.matcher(command);

		if (m.matches()) {
			return m.group(1);
		}

		return EMPTYSTRING;

	}

	private String getComment(String pCommand) {

		String command = pCommand;

		Matcher m = fCommentPattern.matcher(command);

		if (m.matches()) {
			return m.group(1);
		}

		return EMPTYSTRING;

	}


	/**
	 * "CHGVAR VAR(&A) +" then "   VALUE(1)" gives "CHGVAR VAR(&A)  VALUE(1)"; a '+' right after
	 * text joins with no gap, so "AB+" and "  CD" give "ABCD".
	 */
	private String unifyCommand(List<String> lines) {
		String result = EMPTYSTRING;

		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (i == 0) {
				if (line.trim().endsWith(" +")) {
					result += line.substring(0, line.stripTrailing().length() - 1) + " ";
				} else if (line.trim().endsWith("+")) {
					result += line.substring(0, line.stripTrailing().length() - 1);
				} else {
					result += line;
				}
			} else {
				if (line.trim().endsWith(" +")) {
					result += line.trim().substring(0, line.trim().length() - 1) + " ";
				} else if (line.trim().endsWith("+")) {
					result += line.trim().substring(0, line.trim().length() - 1);
				} else {
					result += line.stripLeading();
				}
			}
		}
		return result.trim();
	}


	/**
	 * Walks upward from the line above while lines end with '+', then reads downward from the
	 * first line while they do, stopping at the document end.
	 */
	private TextBlock getBlock(IDocument document, int lineNumber) throws BadLocationException {

		TextBlock result = new TextBlock();
		List<String> lines = new ArrayList<>();

		result.setLines(lines);


		int firstLineNumber = lineNumber;

		String line = null;
		while (firstLineNumber > 0) {
			firstLineNumber--;
			IRegion firstLineRegion = document.getLineInformation(firstLineNumber);

			line = document.get(firstLineRegion.getOffset(), firstLineRegion.getLength());
			if (line.trim().endsWith(CONTINUATION) == false) {
				firstLineNumber += 1;
				result.setStartLine(firstLineNumber);
				break;
			}
		}

		IRegion startRegion = document.getLineInformation(firstLineNumber);
		IRegion workRegion = null;

		line = document.get(startRegion.getOffset(), startRegion.getLength());
		lines.add(line);

		while (line.trim().endsWith(CONTINUATION)) {
			try {
				firstLineNumber++;
				workRegion = document.getLineInformation(firstLineNumber);
				line = document.get(workRegion.getOffset(), workRegion.getLength());
				lines.add(line);
			} catch (BadLocationException e) {
				break;
			}
		}

		// Still null when the first line has no '+', so the block is that line alone.
		if (workRegion == null) {
			workRegion = startRegion;
		}

		// First line at offset 100 and last line at 180 with length 40 give Region(100, 120),
		// without the last delimiter.
		workRegion = new Region(startRegion.getOffset(),
				workRegion.getOffset() + workRegion.getLength() - startRegion.getOffset());
		result.setRegion(workRegion);
		result.setEndLine(result.getStartLine() + lines.size() - 1);
		return result;
	}

}
