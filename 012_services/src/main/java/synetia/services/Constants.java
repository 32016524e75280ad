/*
 * Shared string constants: the plugin identifier and two property key names.
 */
package synetia.services;

public class Constants {

	public static final String PLUGIN_ID = "synetia.services";
	
	public static final String CONNECTION = "connection";
	public static final String PATH = "path";
}
