/*
 * Builds one DDS content type at construction time. It covers the .dspf, .prtf, .pf and .lf
 * extensions and also carries the command and editor ids for the IFS path. The same instance is
 * registered with a registry when it is bound and unregistered when it is unbound.
 */
package synetia.ui.editor.dds;

import java.util.LinkedList;
import java.util.List;

import synetia.common.model.ContentType;
import synetia.services.api.IContentTypeRegistry;

public class ContentTypeProvider
{
    private List<ContentType> contentTypes;

    public ContentTypeProvider()
    {
        contentTypes = new LinkedList<ContentType>();

        ContentType c = new ContentType("synetia.ui.editor.dds", "DDS", "synetia.ui.editor.dds.partdescriptor", "synetia.ui.editor.dds.command.open.with");
        c.setIfsCommandId("synetia.ui.editor.dds.command.ifs.open.with");
        c.setIfsEditorId("synetia.ui.editor.dds.partdescriptor.ifs");

        // These glob mappings cover the same four source types that CompileSettingsProvider sets
        // up compile commands for.
        c.getMappings().add("*.dspf");
        c.getMappings().add("*.prtf");
        c.getMappings().add("*.pf");
        c.getMappings().add("*.lf");

        contentTypes.add(c);
    }


    void bindContentTypeRegistry(IContentTypeRegistry registry)
    {
        for (ContentType contentType : contentTypes)
        {
            registry.registerContentType(contentType);
        }
    }

    void unbindContentTypeRegistry(IContentTypeRegistry registry)
    {
        for (ContentType contentType : contentTypes)
        {
            registry.unregisterContentType(contentType);
        }
    }

}
