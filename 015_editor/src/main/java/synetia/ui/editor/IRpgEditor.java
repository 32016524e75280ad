package synetia.ui.editor;

/**
 * OSGi service that provides API to access editor internal data.
 */
public interface IRpgEditor extends AstProvider
{
	/**
	 * @return true if the content assist model exist and the first source instruction specifies /free or **free or **FREE
	 */
	public boolean isFreeSyntax();
	
	/**
     * Highlight text of the given node
     * 
     * @param n
     *            context assist node or line param node
     */
    public void highlight(Object n);
}
