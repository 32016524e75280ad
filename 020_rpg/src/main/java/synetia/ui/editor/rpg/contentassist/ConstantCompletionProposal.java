/*
 * Offers a parsed constant as a completion proposal. The constant's name serves as both the
 * inserted code and the list label, the entry shows the image the caller passes, and an optional
 * description is handed to the base class.
 */
package synetia.ui.editor.rpg.contentassist;

import synetia.ui.editor.AbstractCompletionProposal;
import synetia.ui.editor.rpg.ast.Constant;

import org.eclipse.swt.graphics.Image;

public class ConstantCompletionProposal extends AbstractCompletionProposal {

    private Image image;
    private Constant constant;

    public ConstantCompletionProposal(Constant constant, Image image) {
        super(constant.name.toString());
        this.constant = constant;
        this.image = image;
    }

    public ConstantCompletionProposal(Constant constant, Image image,
            String description) {
        super(constant.name.toString(), description);
        this.constant = constant;
        this.image = image;
    }

    public String getDisplayString() {
        return constant.name.toString();
    }

    public Image getImage() {
        return image;
    }
}
