package synetia.ui.explorer;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.QSYSObjectPathName;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The members of a source file as the explorer lists them, read through JTOpen's member list.
 * Attributes are numbered the explorer's way (see the constants); name, source type and the two
 * dates are always retrieved, the text description when added.
 */
public class MemberList {

	/** Creation date and time ({@link java.util.Date}). */
	public static final int CREATION_DATE = 1;

	/** Date and time of the last change of the source ({@link java.util.Date}). */
	public static final int CHANGE_DATE = 6;

	/** Member name. */
	public static final int MEMBER_NAME = 7;

	/** Text description. */
	public static final int TEXT_DESCRIPTION = 8;

	/** Source type, e.g. RPGLE. */
	public static final int SOURCE_TYPE = 10;

	private final com.ibm.as400.access.MemberList list;

	/**
	 * Insertion-ordered and free of duplicates, so an attribute added twice is requested only
	 * once, and the four defaults come first.
	 */
	private final Set<Integer> attributes = new LinkedHashSet<>();

	/**
	 * Never null: empty until the first refresh, then replaced as a whole by each refresh.
	 */
	private MemberDescription[] descriptions = new MemberDescription[0];

	public MemberList(AS400 system, QSYSObjectPathName file) {
		list = new com.ibm.as400.access.MemberList(system, file);
		attributes.add(MEMBER_NAME);
		attributes.add(SOURCE_TYPE);
		attributes.add(CREATION_DATE);
		attributes.add(CHANGE_DATE);
	}

	/**
	 * @param attribute one of the constants of this class
	 * @throws IllegalArgumentException for any other number
	 */
	public void addAttribute(int attribute) {
		// Called only for its check, so an unknown number throws before it can enter the set.
		toJTOpenAttribute(attribute);
		attributes.add(attribute);
	}

	/**
	 * Reads the members and the chosen attributes from the system.
	 */
	public void refresh() throws AS400SecurityException, ErrorCompletingRequestException, InterruptedException,
			IOException, ObjectDoesNotExistException {
		// The request is rebuilt on every refresh, so attributes added since the last refresh are
		// read as well.
		list.clearAttributeList();
		for (int attribute : attributes) {
			list.addAttribute(toJTOpenAttribute(attribute));
		}
		list.refresh();
		com.ibm.as400.access.MemberDescription[] found = list.getMemberDescriptions();
		// A null result from JTOpen is treated as a file without members.
		descriptions = new MemberDescription[found == null ? 0 : found.length];
		for (int i = 0; i < descriptions.length; i++) {
			descriptions[i] = new MemberDescription(found[i]);
		}
	}

	/**
	 * @return the members of the last refresh; empty before it
	 */
	public MemberDescription[] getMemberDescriptions() {
		// Returns the array itself, not a copy.
		return descriptions;
	}

	/**
	 * The explorer's numbers are not JTOpen's own, so every attribute passed to JTOpen has to go
	 * through this mapping.
	 */
	static int toJTOpenAttribute(int attribute) {
		switch (attribute) {
		case CREATION_DATE:
			return com.ibm.as400.access.MemberDescription.CREATION_DATE_TIME;
		case CHANGE_DATE:
			return com.ibm.as400.access.MemberDescription.LAST_SOURCE_CHANGE_DATE;
		case MEMBER_NAME:
			return com.ibm.as400.access.MemberDescription.MEMBER_NAME;
		case TEXT_DESCRIPTION:
			return com.ibm.as400.access.MemberDescription.MEMBER_TEXT_DESCRIPTION;
		case SOURCE_TYPE:
			return com.ibm.as400.access.MemberDescription.SOURCE_TYPE;
		default:
			throw new IllegalArgumentException("Unknown member attribute " + attribute);
		}
	}
}
