package synetia.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A kind of source, the editors and open commands for it, and the name patterns (mappings, e.g.
 * "*.rpgle") of the members and stream files it covers.
 */
public class ContentType {

	private final String id;
	private final String name;
	private final String editorId;
	private final String commandId;
	/**
	 * The IFS editor and command ids are optional and stay null until set.
	 */
	private String ifsEditorId;
	private String ifsCommandId;
	private List<String> mappings = new ArrayList<String>();

	public ContentType(String pId, String pName, String pEditorId, String pCommandId) {
		this.id = pId;
		this.name = pName;
		this.editorId = pEditorId;
		this.commandId = pCommandId;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getEditorId() {
		return editorId;
	}

	public String getCommandId() {
		return commandId;
	}

	public String getIfsEditorId() {
		return ifsEditorId;
	}

	public void setIfsEditorId(String pIfsEditorId) {
		this.ifsEditorId = pIfsEditorId;
	}

	public String getIfsCommandId() {
		return ifsCommandId;
	}

	public void setIfsCommandId(String pIfsCommandId) {
		this.ifsCommandId = pIfsCommandId;
	}

	/**
	 * @return the mappings; the list can be changed
	 */
	public List<String> getMappings() {
		// The live list; changes to it change this content type.
		return mappings;
	}

	/**
	 * Replaces the mappings by a changeable copy of the given ones.
	 */
	public void setMappings(List<String> pMappings) {
		// Later changes to the given list do not reach this type; a null list throws
		// NullPointerException.
		this.mappings = new ArrayList<String>(pMappings);
	}
}
