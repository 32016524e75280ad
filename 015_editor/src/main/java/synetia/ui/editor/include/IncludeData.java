/*
 * Holds one include file's text together with its paths, connection and parse result; the loading
 * starter fills it in before and after a load job and hands it to the include service.
 */
package synetia.ui.editor.include;

public class IncludeData {

	public enum Type {
		Rpg,
		Cl
	}

	/**
	 * The unqualified IFS path of a QSYS member or streamfile
	 */
	private String unqualifiedIncludePath;

	/**
	 * The qualified IFS path of a QSYS member or streamfile
	 */
	private String qualifiedIncludePath; 

	/**
	 * Source code of the include file.
	 */
	private String data;

	/**
	 * Starts at zero and changes only through its setter; nothing here counts lines from the data.
	 */
	private int numberLines = 0;

	private String connectionName;

	/**
	 * Marked transient, so Java serialization skips the parse result and keeps only the text,
	 * paths, connection and type.
	 */
	private transient Object ast;

	private Type type;

	public String getUnqualifiedIncludePath() {
		return unqualifiedIncludePath;
	}

	public void setUnqualifiedIncludePath(String unqualifiedIncludePath) {
		this.unqualifiedIncludePath = unqualifiedIncludePath;
	}

	public String getQualifiedIncludePath() {
		return qualifiedIncludePath;
	}

	public void setQualifiedIncludePath(String qualifiedIncludePath) {
		this.qualifiedIncludePath = qualifiedIncludePath;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Returns -1 instead of 0 when no text is set, so callers can tell "no text yet" apart from an
	 * empty file.
	 */
	public int getDataLength() {
		if (data != null) {
			return data.length();
		}
		return -1;
	}

	public int getNumberLines() {
		return numberLines;
	}

	public void setNumberLines(int numberLines) {
		this.numberLines = numberLines;
	}

	public void setAst(Object ast) {
		this.ast = ast;
	}

	public Object getAst() {
		return ast;
	}

	public String getConnectionName() {
		return connectionName;
	}

	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

}
