package synetia.ui.pref;

import synetia.common.model.TextAttribute;
import synetia.i18n.Messages;
import synetia.services.api.ITextAttributeService;

/**
 * Provides a font preference for editors.
 */
public class TextAttributeProvider {

    /**
     * Set by the binding methods and cleared to null on unbinding.
     */
    private ITextAttributeService service;

    /**
     * Registers the editor font attribute when the service is available.
     */
    public void activate() {
        if (service != null) {
            TextAttribute ta = new TextAttribute();
            ta.setId("synetia.ui.pref.text.basic.editor.font"); //$NON-NLS-1$
            ta.setType(TextAttribute.Type.font);
            ta.setCategory("Basic"); //$NON-NLS-1$
            ta.setName(Messages.ui_pref_text_attr_name);
            // The font value is kept as a serialized string in the format the text attribute
            // service reads; keep it exactly as written.
            ta.setValue("[\"1|Courier New|10.0|0||1|\"]"); //$NON-NLS-1$
            ta.setDescription(Messages.ui_pref_text_attr_desc);
            service.add(ta);
        }
    }

    /**
     * Service binding.
     */
    public void bindTextAttributeService(ITextAttributeService srvc) {
        this.service = srvc;
    }

    /**
     * Service unbinding.
     */
    public void unbindTextAttributeService(ITextAttributeService srvc) {
        this.service = null;
    }

}
