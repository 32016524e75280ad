package synetia.common.model;

import org.eclipse.core.resources.IResource;

/**
 * A source physical file; created by {@link QSYSObject#create}.
 */
public class SourceFile extends QSYSObject {

	protected SourceFile(IConnection pConnection, IResource pResource, Type pType, String pRealType, String pRealAttribute) {
		// The attribute is always sourcefile, whatever create was given.
		super(pConnection, pResource, pType, pRealType, Attribute.sourcefile, pRealAttribute);
	}
}
