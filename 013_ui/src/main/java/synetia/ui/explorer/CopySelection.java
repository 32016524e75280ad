/*
 * Plain mutable holder that pairs a connection name and remote object type with the list of value
 * strings that were copied; toString shows all three for logging.
 */
package synetia.ui.explorer;

import java.util.List;

import synetia.common.model.IRemoteObject;

/**
 * Holds a copied selection (e.g. the copy buffer).
 */
public class CopySelection {

	private String connectionName;
	private List<String> values;
	private IRemoteObject.Type type;
	
	/**
	 * All fields stay null until the setters are called.
	 */
	public CopySelection() {
		super();
	}
	
	/**
	 * Keeps the given list reference itself, so later changes to that list show through getValues.
	 */
	public CopySelection(String connectionName, IRemoteObject.Type type, List<String> values) {
		super();
		this.connectionName = connectionName;
		this.setType(type);
		this.values = values;
	}
	
	public String getConnectionName() {
		return connectionName;
	}
	
	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}
	
	public List<String> getValues() {
		return values;
	}
	
	public void setValues(List<String> values) {
		this.values = values;
	}

	public IRemoteObject.Type getType() {
		return type;
	}

	public void setType(IRemoteObject.Type type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "CopySelection [connectionName=" + connectionName + ", values=" + values + ", type=" + type + "]";
	}
	
}
