package synetia.ui.editor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

/**
 * Stores templates and reads and writes them in XML form.
 */
public interface ITemplateService
{
	/**
	 * Returns the complete list of templates or an empty list in case no templates exists.
	 * 
	 * @return list of templates
	 */
	public List<Template> get();

	/**
	 * @param templates new persisted templates
	 * @throws Exception 
	 */
	public void persist(List<Template> templates) throws Exception;

	/**
	 * @param xmlData
	 * @return an array of templates, always non-empty, may have <code>null</code> elements
	 */
	public List<Template> deserialize(Reader xmlData);

	/**
	 * @param templates output list
	 * @param output
	 * @throws IOException
	 */
	public void serialize(List<Template> templates, Writer output) throws IOException;
	
	/**
	 * Returns a list of surround-with templates.
	 * 
	 * @param context
	 * @return list of templates, never <code>null</code>
	 */
	public List<synetia.ui.editor.Template> getSurroundWithTemplates(String context);
}
