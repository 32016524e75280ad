package synetia.common.model;

import org.eclipse.core.resources.IResource;

/**
 * An object in QSYS.LIB: library, file, program etc.
 */
public class QSYSObject extends RemoteObject {

	private final String realType;
	private final String realAttribute;

	/**
	 * The real type and attribute are the system's own text. They stay apart from the Type and
	 * Attribute constants, which can be coarser, e.g. Type.object for any type without an own
	 * constant.
	 */
	protected QSYSObject(IConnection pConnection, IResource pResource, Type pType, String pRealType, Attribute pAttribute,
			String pRealAttribute) {
		super(pConnection, pResource, pType, pAttribute);
		this.realType = pRealType;
		this.realAttribute = pRealAttribute;
	}

	/**
	 * Creates a {@link Library} for the library type, a {@link SourceFile} for the source file
	 * attribute and a plain QSYSObject for everything else.
	 */
	public static IRemoteObject create(IConnection pConnection, IResource pResource, Type pType, String pRealType,
			Attribute pAttribute, String pRealAttribute) {
		// Library is tested first, so a library never becomes a SourceFile even with the source
		// file attribute.
		if (pType == Type.library)
			return new Library(pConnection, pResource, pRealType, pRealAttribute);
		if (pAttribute == Attribute.sourcefile)
			return new SourceFile(pConnection, pResource, pType, pRealType, pRealAttribute);
		return new QSYSObject(pConnection, pResource, pType, pRealType, pAttribute, pRealAttribute);
	}

	@Override
	public String getRealType() {
		return realType;
	}

	@Override
	public String getRealAttribute() {
		return realAttribute;
	}
}
