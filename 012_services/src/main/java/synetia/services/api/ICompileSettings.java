/*
 * Contract for a compile setup identified by an id. Its setters return the settings object so
 * calls can be chained, as CompileSettings does by returning itself.
 */
package synetia.services.api;

import java.util.List;

public interface ICompileSettings {

	String getId();

	public String getName();

	public String getCompileCommand();

	public String getCompileArguments();

	ICompileSettings setName( String name );

	ICompileSettings setId( String id );

	ICompileSettings setArguments( String arguments );
	
	ICompileSettings setCompileCommand( String command );

	ICompileSettings setDefaultSourceTypes( List<String> sourceTypes );
	
	ICompileSettings setIfs(boolean IFS);
	
	List<String> getDefaultSourceTypes();
	
	boolean isIfsSetting();

}
