package synetia.ui.editor;

import java.net.URI;
import java.util.List;

/**
 * A loader is chosen by URI scheme, and load never returns null.
 */
public interface ITemplateLoader
{
	/**
	 * Returns a list of templates loaded from the given URI.
	 * 
	 * @return <b>never</b> <code>null</code>. It gets converted into empty list if necessary.
	 */
	public List<Template> load(URI uri) throws Exception;

	/**
	 * @return protocol this loader is declared for, i.e. <code>file</code>, <code>http</code>, etc.
	 */
	public String getSupportedProtocol();
}
