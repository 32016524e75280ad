/*
 * Mutable holder for one compile setup: id, name, command, arguments, default source types and an
 * IFS flag. Setters return this so calls can be chained. The copy constructor fills its own list,
 * so the copy's source types change independently. Identity is the id alone: equals and hashCode
 * ignore every other field.
 */
package synetia.services.api;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class CompileSettings implements ICompileSettings {

	private String id;
	private String name;
	private String command;
	private String arguments;
	private List<String> defaultSourceTypes = new LinkedList<>();
	private Boolean ifs = false;
	
	public CompileSettings(ICompileSettings pCompileSettings) {
		
		this.id = pCompileSettings.getId();
		this.name = pCompileSettings.getName();
		this.command = pCompileSettings.getCompileCommand();
		this.arguments = pCompileSettings.getCompileArguments();
		this.defaultSourceTypes.addAll(pCompileSettings.getDefaultSourceTypes());
		ifs = pCompileSettings.isIfsSetting();
	}
	
	public CompileSettings() {}	
	
	@Override
	public CompileSettings setCompileCommand(String command) {

		this.command = command;
		return this;
	}
	
	@Override
	public CompileSettings setArguments(String arguments) {
		
		this.arguments = arguments;
		return this;			
	}
	
	@Override
	public CompileSettings setId(String id) {

		this.id = id;
		return this;
	}
	
	@Override
	public CompileSettings setName(String name) {
	
		this.name = name;
		return this;
	}

	@Override
	public String getId() {
		
		return id;
	}
	
	@Override
	public String getName() {
		
		// A missing name or command reads as "??" and missing arguments as an empty string, so
		// these three getters never return null.
		return name == null ? "??" : name;
	}
	
	@Override
	public String getCompileCommand() {
	
		return command == null ? "??" : command;
	}
	
	@Override
	public String getCompileArguments() {

		return arguments == null ? "" : arguments;
	}
	
	public CompileSettings addDefaultSourceType(String sourceType) {
		
		// Stored lowercased but not trimmed, unlike in setDefaultSourceTypes.
		defaultSourceTypes.add(sourceType.toLowerCase());
		return this;
	}
	
	@Override
	public List<String> getDefaultSourceTypes() {
		
		// Read-only view; later changes made through the setters show through it.
		return Collections.unmodifiableList(defaultSourceTypes);
	}
	
	public CompileSettings setIfsSetting(Boolean ifs) {
		
		this.ifs = ifs;
		return this;
	}
	
	@Override
	public boolean isIfsSetting() {
		
		return ifs;
	}
	
	@Override
	public CompileSettings setDefaultSourceTypes(List<String> sourceTypes) {

		// Replaces the whole list; each entry is lowercased and trimmed, so " RPGLE " becomes
		// "rpgle".
		defaultSourceTypes.clear();
		for (String sourceType : sourceTypes) {
			defaultSourceTypes.add( sourceType.toLowerCase().trim() );
		}
		return this;
	}
	
	@Override
	public ICompileSettings setIfs(boolean IFS) {

		this.ifs = IFS;
		return this;
	}

	@Override
	public int hashCode() {
		return Objects.hash( id );
	}

	@Override
	public boolean equals(Object obj) {
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		// Exact class match, so a subclass instance never equals a CompileSettings with the same
		// id.
		if ( this.getClass() != obj.getClass() ) return false;
		
		CompileSettings other = (CompileSettings) obj;
		return Objects.equals( id, other.id );
	}

	@Override
	public String toString() {
		return "CompileSettings [id=" + this.id + ", name=" + name + ", command=" + command + ", arguments=" + arguments
				+ ", defaultSourceTypes=" + defaultSourceTypes + ", ifs=" + ifs + "]";
	}
}
