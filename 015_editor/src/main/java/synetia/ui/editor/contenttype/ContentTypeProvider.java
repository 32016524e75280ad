package synetia.ui.editor.contenttype;

import java.util.LinkedList;
import java.util.List;

import synetia.common.model.ContentType;
import synetia.services.api.IContentTypeRegistry;

/**
 * DS component for registering content types.
 *
 */
public class ContentTypeProvider {
	
	/** The content types data. */
	private List<ContentType> contentTypes;
	
	/**
	 * No-arg constructor.
	 */
	public ContentTypeProvider() {
		// The list is filled once here and never changed, so bind and unbind always iterate the
		// same entries and unregister exactly what was registered.
		contentTypes = new LinkedList<ContentType>();
		ContentType c = new ContentType("synetia.ui.editor.default", "Default",
				"synetia.ui.partdescriptor.remoteeditor", "synetia.ui.command.open.default");
		c.setIfsCommandId("synetia.ui.editor.command.ifs.open.with.default");
		c.setIfsEditorId("synetia.ui.editor.partdescriptor.ifs.default");
		// The "*" mapping makes this the catch-all content type for any name no other type claims.
		c.getMappings().add("*");
		contentTypes.add(c);
	}
	
	/**
	 * Binds a content type registry.
	 *
	 * @param registry the registry
	 */
	void bindContentTypeRegistry(IContentTypeRegistry registry) {
		for (ContentType contentType : contentTypes) {
			registry.registerContentType(contentType);
		}
	}
	
	/**
	 * Unbinds a content type registry.
	 *
	 * @param registry the content type registry
	 */
	void unbindContentTypeRegistry(IContentTypeRegistry registry) {
		for (ContentType contentType : contentTypes) {
			registry.unregisterContentType(contentType);
		}
	}
	
}
