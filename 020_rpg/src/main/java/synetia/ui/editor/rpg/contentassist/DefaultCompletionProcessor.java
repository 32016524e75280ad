/*
 * Supplies editor templates for content assist by wiring JFace's template processor to the
 * plug-in's registries. The context type is looked up under a fixed id, and templates come from
 * the plug-in's template store for the requested context id. Every template shows the same
 * template image.
 */
package synetia.ui.editor.rpg.contentassist;

import synetia.ui.editor.Activator;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateCompletionProcessor;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.swt.graphics.Image;

public class DefaultCompletionProcessor extends TemplateCompletionProcessor {

	protected TemplateContextType getContextType(ITextViewer viewer, IRegion region) {
		return Activator.getDefault().getContextTypeRegistry().getContextType("synetia.ui.editor.contextType.default");
	}

	protected Image getImage(Template template) {
		return Activator.getDefault().getImageRegistry().get(Activator.Images.template.name());
	}

	protected Template[] getTemplates(String contextTypeId) {
		return Activator.getDefault().getTemplateStore().getTemplates(contextTypeId);
	}
}
