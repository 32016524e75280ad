/*
 * Holds a list of line strings with start and end line numbers and a document region. Each setter
 * returns this, so a block is built in one chained expression. The class keeps no rule tying these
 * values together, and unset fields stay null or zero.
 */
package synetia.ui.editor.text;

import java.util.List;

import org.eclipse.jface.text.IRegion;

/**
 * Model for a virtual block of lines of a model text
 * 
 *
 */
public class TextBlock {
	private List<String> fLines;
	private int fStartLine;
	private int fEndLine;
	private IRegion fRegion;

	public TextBlock setLines(List<String> lines) {
		this.fLines = lines;
		return this;
	}

	public TextBlock setStartLine(int startLine) {
		this.fStartLine = startLine;
		return this;
	}

	public TextBlock setEndLine(int endLine) {
		this.fEndLine = endLine;
		return this;
	}
	
	public List<String> getLines() {
		return fLines;
	}
	
	public int getStartLine() {
		return fStartLine;
	}
	
	public int getEndLine() {
		return fEndLine;
	}

	public TextBlock setRegion(IRegion region) {
		this.fRegion = region;
		return this;
	}
	
	public IRegion getRegion() {
		return fRegion;
	}
	
}
