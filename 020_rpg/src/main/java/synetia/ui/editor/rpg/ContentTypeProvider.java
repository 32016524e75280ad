/*
 * Defines one RPG content type, with editor and open-command ids for members and for stream files
 * and eight file-name patterns. It registers that content type with the registry service when the
 * service is bound and unregisters it when the service is unbound.
 */
package synetia.ui.editor.rpg;

import java.util.LinkedList;
import java.util.List;

import synetia.common.model.ContentType;
import synetia.services.api.IContentTypeRegistry;

public class ContentTypeProvider {

	private List<ContentType> contentTypes;
	
	/**
	 * The list is filled once here, so bind and unbind act on the same instances and unregister
	 * receives exactly what was registered.
	 */
	public ContentTypeProvider() {
		contentTypes = new LinkedList<ContentType>();
		ContentType contentType = new ContentType("synetia.ui.editor.rpg", "RPG", "synetia.ui.editor.rpg.partdescriptor.rpg","synetia.ui.editor.rpg.command.open.with");
		contentType.setIfsCommandId("synetia.ui.editor.rpg.command.ifs.open.with");
		contentType.setIfsEditorId("synetia.ui.editor.rpg.partdescriptor.stmf");
		contentType.getMappings().add("*.rpg");
		contentType.getMappings().add("*.rpgle");
		contentType.getMappings().add("*.rpginc");
		contentType.getMappings().add("*.rpgleinc");
		contentType.getMappings().add("*.rpgmod");
		contentType.getMappings().add("*.sqlrpg");
		contentType.getMappings().add("*.sqlrpgle");
		contentType.getMappings().add("*.sqlrpgmod");
		contentTypes.add(contentType);
	}
	
	void bindContentTypeRegistry(IContentTypeRegistry registry) {
		for (ContentType contentType : contentTypes) {
			registry.registerContentType(contentType);
		}
	}

	void unbindContentTypeRegistry(IContentTypeRegistry registry) {
		for (ContentType contentType : contentTypes) {
			registry.unregisterContentType(contentType);
		}
	}
	
}
