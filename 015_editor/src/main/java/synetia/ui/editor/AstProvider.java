package synetia.ui.editor;

/**
 * <p>
 * This interface must be implemented to provide the necessary information for
 * the abstract syntax tree.
 * </p>
 * <p>
 * The result of the implementation will highly influence the outline view
 * visualization.
 * </p>
 */
public interface AstProvider {
    /**
     * This method returns the object that is assumed to be a TypicalNode
     * (interface org.eclipse.wst.sse.core.internal.ast2.TypicalNode)
     */
    public Object getAst();
}
