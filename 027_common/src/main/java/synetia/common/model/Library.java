/*
 * Fixes the type to library and the attribute to null, and passes the host's raw type and
 * attribute values on to QSYSObject.
 */
package synetia.common.model;

import org.eclipse.core.resources.IResource;

/**
 * A library; created by {@link QSYSObject#create}.
 */
public class Library extends QSYSObject {

	protected Library(IConnection pConnection, IResource pResource, String pRealType, String pRealAttribute) {
		super(pConnection, pResource, Type.library, pRealType, null, pRealAttribute);
	}
}
