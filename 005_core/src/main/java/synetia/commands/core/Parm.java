/*
 * Describes one parameter of a command, filled by XStream from a Parm element. Scalar attributes
 * land in the annotated fields, while Qual, PmtCtl and ChoicePgmValues children are collected into
 * lists, and single SpcVal and Values children each become one object. Getters turn YES flags into
 * booleans, parse the length text into an int, and wrap the single child objects as lists, so
 * callers read them the same way as the repeated ones.
 */
package synetia.commands.core;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Parm {
	@XStreamAsAttribute
	@XStreamAlias("Kwd")
	private String keyWord;

	@XStreamAsAttribute
	@XStreamAlias("KeyParm")
	private String keyParm;

	@XStreamAsAttribute
	@XStreamAlias("AlwVar")
	private String allowVariables;

	@XStreamAsAttribute
	@XStreamAlias("Dft")
	private String defaultValue;

	@XStreamAsAttribute
	@XStreamAlias("AlwUnprt")
	private String allowUnprintable;

	@XStreamAsAttribute
	@XStreamAlias("Expr")
	private String allowExpression;

	@XStreamAsAttribute
	@XStreamAlias("Full")
	private String fullFieldRequired;

	@XStreamAsAttribute
	@XStreamAlias("Choice")
	private String choice;

	@XStreamAsAttribute
	@XStreamAlias("ChoicePgm")
	private String choiceProgram;

	@XStreamAsAttribute
	@XStreamAlias("ChoiceLib")
	private String choiceProgramLibrary;

	/**
	 * Len is kept as its text, "10", or "7.0" (digits.decimals) for a decimal parameter;
	 * getLenght returns the number before any '.'.
	 */
	@XStreamAsAttribute
	@XStreamAlias("Len")
	private String length;

	/**
	 * Min, Max and PosNbr are parsed as ints, and an absent attribute leaves the field at 0.
	 */
	@XStreamAsAttribute
	@XStreamAlias("Min")
	private int minimum;

	@XStreamAsAttribute
	@XStreamAlias("Max")
	private int maximum;

	@XStreamAsAttribute
	@XStreamAlias("Prompt")
	private String prompt;

	@XStreamAsAttribute
	@XStreamAlias("Rstd")
	private String restricted;

	@XStreamAsAttribute
	@XStreamAlias("PosNbr")
	private int position;

	@XStreamAsAttribute
	@XStreamAlias("DspInput")
	private String displayInput;

	/**
	 * This is not an attribute: it is read from the text of a ChoicePgmText child element and
	 * converted to a boolean.
	 */
	@XStreamAlias("ChoicePgmText")
	private boolean hasChoiceProgram;

	@XStreamImplicit(itemFieldName = "ChoicePgmValues")
	private List<Value> choiceProgramValues;

	@XStreamImplicit(itemFieldName = "Qual")
	private List<Qual> quals;
	
	@XStreamImplicit(itemFieldName = "PmtCtl")
	private List<PmtCtl> promptControl;
	
	/**
	 * Holds one SpcVal child only. getSpecialValues exposes it as a list of zero or one entries.
	 */
	@XStreamAlias("SpcVal")
	SpcVal specialValue;
	
	@XStreamAlias("Values")
	Values values;

	/**
	 * True only for the exact upper-case text YES; null, NO or yes all give false. The next two
	 * getters follow the same rule.
	 */
	public boolean getAllowExpression() {
		return "YES".equals(allowExpression);
	}

	public boolean getAllowUnprintable() {
		return "YES".equals(allowUnprintable);
	}

	public boolean getAllowVariables() {
		return "YES".equals(allowVariables);
	}

	public String getChoices() {
		return choice;
	}

	public String getChoiceProgram() {
		return choiceProgram;
	}

	public String getChoiceProgramLibrary() {
		return choiceProgramLibrary;
	}

	public List<Value> getChoiceProgramValues() {
		return choiceProgramValues;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getDisplayInput() {
		return displayInput;
	}

	public String getFullFieldRequired() {
		return fullFieldRequired;
	}

	public String getKeyParm() {
		return keyParm;
	}

	public String getKeyWord() {
		return keyWord;
	}

	/**
	 * Takes the part before the first '.', so "7.0" gives 7 and "10" gives 10. Null gives 0, and
	 * non-numeric text throws NumberFormatException.
	 */
	public int getLenght() {
		return length == null ? 0 : Integer.parseInt(length.split("\\.")[0]);
	}

	public int getMaximum() {
		return maximum;
	}

	public int getMinimum() {
		return minimum;
	}

	public int getPosition() {
		return position;
	}

	public String getPrompt() {
		return prompt;
	}
	
	public List<PmtCtl> getPromptControl(){
		return promptControl;
	}
	
	public List<Qual> getQuals() {
		return quals;
	}

	public String getRestricted() {
		return restricted;
	}
	
	/**
	 * Returns either an immutable empty list or a fixed-size one-element list, so callers cannot
	 * add to either one.
	 */
	public List<SpcVal> getSpecialValues(){
		if(specialValue==null)
			return Collections.emptyList();
		return Arrays.asList(specialValue);
	}
	
	/**
	 * Wraps the single Values child the same way getSpecialValues does.
	 */
	public List<Values> getValues(){
		if(values==null)
			return Collections.emptyList();
		return Arrays.asList(values);
	}
	

	@Override
	public String toString() {
		return "Parm [keyWord=" + keyWord + ", prompt=" + prompt + ", restricted=" + restricted + ", hasChoiceProgram=" + hasChoiceProgram + ", choiceProgramValues=" + choiceProgramValues + ", quals=" + quals + "]";
	}

}
