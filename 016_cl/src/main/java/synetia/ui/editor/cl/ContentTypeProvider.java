/*
 * Defines the CL content type, with its editor and open-with command ids for both members and
 * stream files plus five file-name patterns, then registers it with the content type registry on
 * bind and unregisters it on unbind.
 */
package synetia.ui.editor.cl;

import java.util.LinkedList;
import java.util.List;

import synetia.common.model.ContentType;
import synetia.services.api.IContentTypeRegistry;

/**
 * Provider for the CL content type.
 */
public class ContentTypeProvider
{
    private List<ContentType> contentTypes;

    public ContentTypeProvider()
    {
        this.contentTypes = new LinkedList<ContentType>();

        ContentType c = new ContentType(
                "synetia.ui.editor.cl",
                "CL",
                "synetia.ui.editor.cl.partdescriptor.cl",
                "synetia.ui.editor.cl.command.open.with");
        c.setIfsCommandId("synetia.ui.editor.cl.command.ifs.open.with");
        c.setIfsEditorId("synetia.ui.editor.cl.partdescriptor.cl.ifs");
        // The five patterns cover every source type used by the CL compile settings, plus .cmd.
        c.getMappings().add("*.cl");
        c.getMappings().add("*.clp");
        c.getMappings().add("*.clle");
        c.getMappings().add("*.clmod");
        c.getMappings().add("*.cmd");
        this.contentTypes.add(c);
    }

    void bindContentTypeRegistry(IContentTypeRegistry registry)
    {
        for (ContentType contentType : this.contentTypes) {
            registry.registerContentType(contentType);
        }
    }

    void unbindContentTypeRegistry(IContentTypeRegistry registry)
    {
        // Unregisters the same instances created in the constructor.
        for (ContentType contentType : this.contentTypes) {
            registry.unregisterContentType(contentType);
        }
    }
}
