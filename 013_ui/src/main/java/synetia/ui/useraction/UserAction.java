package synetia.ui.useraction;

import java.text.MessageFormat;

/**
 * Pojo for the user actions.
 */
public class UserAction {

	private String name;

	private String description;

	private String command;

	/**
	 * A new action runs interactively and without prompting unless these are set.
	 */
	private boolean batch = false;
	private boolean prompt = false;

	/**
	 * Every scope starts enabled, so a new action applies to any selection until the dialog clears
	 * a scope.
	 */
	private boolean validForAll = true;
	private boolean validForLibrary = true;
	private boolean validForObject = true;
	private boolean validForMember = true;
	private boolean validForIFS = true;

	/**
	 * @return the command
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the batch
	 */
	public boolean isBatch() {
		return batch;
	}

	public boolean isPrompt() {
		return prompt;
	}

	/**
	 * @return the validForAll
	 */
	public boolean isValidForAll() {
		return validForAll;
	}

	/**
	 * @return the validForIFS
	 */
	public boolean isValidForIFS() {
		return validForIFS;
	}

	/**
	 * @return the validForLibrary
	 */
	public boolean isValidForLibrary() {
		return validForLibrary;
	}

	/**
	 * @return the validForMember
	 */
	public boolean isValidForMember() {
		return validForMember;
	}

	/**
	 * @return the validForObject
	 */
	public boolean isValidForObject() {
		return validForObject;
	}

	/**
	 * @param batch
	 *            the batch to set
	 */
	public void setBatch(boolean batch) {
		this.batch = batch;
	}

	/**
	 * @param command
	 *            the command to set
	 */
	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	public void setPrompt(boolean prompt) {
		this.prompt = prompt;
	}

	/**
	 * @param pValidForAll
	 *            the validForAll to set
	 */
	public void setValidForAll(boolean pValidForAll) {
		this.validForAll = pValidForAll;
	}

	/**
	 * @param pValidForIFS
	 *            the validForIFS to set
	 */
	public void setValidForIFS(boolean pValidForIFS) {
		this.validForIFS = pValidForIFS;
	}

	/**
	 * @param pValidForLibrary
	 *            the validForLibrary to set
	 */
	public void setValidForLibrary(boolean pValidForLibrary) {
		this.validForLibrary = pValidForLibrary;
	}

	/**
	 * @param pValidForMember
	 *            the validForMember to set
	 */
	public void setValidForMember(boolean pValidForMember) {
		this.validForMember = pValidForMember;
	}

	/**
	 * @param pValidForObject
	 *            the validForObject to set
	 */
	public void setValidForObject(boolean pValidForObject) {
		this.validForObject = pValidForObject;
	}

	/**
	 * Used as the label in lists, e.g. name "Compile" and description "Build it" give "Compile -
	 * Build it"; a null description shows as "null".
	 */
	@Override
	public String toString() {
		return MessageFormat.format("{0} - {1}", name, getDescription()); //$NON-NLS-1$
	}
}
