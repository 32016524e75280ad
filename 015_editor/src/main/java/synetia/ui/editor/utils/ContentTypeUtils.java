/*
 * Maps an editor part descriptor to its content type: it fetches the registry from the workbench
 * application context, sends the two default descriptor IDs straight to the default content type,
 * and otherwise matches the element ID against editor IDs.
 */
package synetia.ui.editor.utils;

import com.calnemex.common.util.ServiceUtils;

import java.util.List;

import synetia.common.model.ContentType;
import synetia.services.api.IContentTypeRegistry;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.descriptor.basic.MPartDescriptor;
import org.eclipse.e4.ui.workbench.IWorkbench;

/**
 * Resolves the content type that belongs to an editor part descriptor.
 * 
 *
 */
public class ContentTypeUtils {
	public static ContentType getContentType(MPartDescriptor partDescriptor) {
		// A null descriptor returns null before the workbench is looked up.
		if (partDescriptor == null) {
			return null;
		}
		
		IEclipseContext context = ServiceUtils.getOSGiService(ContentTypeUtils.class, IWorkbench.class).getApplication().getContext();
		IContentTypeRegistry registry = context.get(IContentTypeRegistry.class);
		List<ContentType> allContentTypes = registry.list();
		String elementId = partDescriptor.getElementId();
		
		// At first try some special IDS:
		if (elementId.equals("synetia.ui.editor.partdescriptor.default") || elementId.equals("synetia.ui.editor.partdescriptor.ifs.default")) {
			// Just right at the beginning and fast:
			for (ContentType descriptor : allContentTypes) {
				// If no content type has the default ID, the search falls through to the editor ID
				// match below.
				if (descriptor.getId().equals("synetia.ui.editor.default")) {
					return descriptor;
				}
			}
		}
		
		// Fallback lookup ...
		for (ContentType descriptor : allContentTypes) {
			String editorId = descriptor.getEditorId();
			if (elementId.equals(editorId)) {
				return descriptor;
			}
			// Both IDs are tried per entry, so the first content type matching either one wins.
			editorId = descriptor.getIfsEditorId();
			if (elementId.equals(editorId)) {
				return descriptor;
			}
		}
		// At the end:
		return null;
	}
}
