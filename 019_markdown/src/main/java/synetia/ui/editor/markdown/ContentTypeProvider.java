/*
 * Declares the single Markdown content type, mapped to *.md files and carrying its editor and
 * open-with command ids. It registers that type when a content type registry is bound and
 * unregisters it when the registry is unbound.
 */
package synetia.ui.editor.markdown;

import java.util.LinkedList;
import java.util.List;

import synetia.common.model.ContentType;
import synetia.services.api.IContentTypeRegistry;

public class ContentTypeProvider {

    private List<ContentType> contentTypes;

    public ContentTypeProvider() {
        contentTypes = new LinkedList<ContentType>();

        ContentType c = new ContentType("synetia.ui.editor.markdown", "Markdown",
                "synetia.ui.editor.markdown.partdescriptor",
                "synetia.ui.editor.markdown.command.open.with");
        c.setIfsCommandId("synetia.ui.editor.markdown.command.ifs.open.with");
        c.setIfsEditorId("synetia.ui.editor.markdown.partdescriptor.ifs");
        c.getMappings().add("*.md");
        contentTypes.add(c);
    }

    /**
     * Called with the registry when it becomes available, and each content type in the list is
     * registered with it.
     */
    void bindContentTypeRegistry(IContentTypeRegistry registry) {
        for (ContentType contentType : contentTypes) {
            registry.registerContentType(contentType);
        }
    }

    /**
     * Reverses the binding by unregistering the same instances.
     */
    void unbindContentTypeRegistry(IContentTypeRegistry registry) {
        for (ContentType contentType : contentTypes) {
            registry.unregisterContentType(contentType);
        }
    }

}
