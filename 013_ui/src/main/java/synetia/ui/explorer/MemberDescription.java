package synetia.ui.explorer;

import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.ObjectDoesNotExistException;

import java.io.IOException;

/**
 * One member of a {@link MemberList}; values are asked by the attribute numbers of MemberList.
 */
public class MemberDescription {

	/**
	 * The JTOpen description this one wraps; the explorer's attribute numbers are mapped to
	 * JTOpen's on each call.
	 */
	private final com.ibm.as400.access.MemberDescription description;

	MemberDescription(com.ibm.as400.access.MemberDescription description) {
		this.description = description;
	}

	/**
	 * @param attribute one of the constants of {@link MemberList}
	 * @return the value; a text is trimmed
	 */
	public Object getValue(int attribute) throws AS400Exception, AS400SecurityException,
			ErrorCompletingRequestException, IOException, InterruptedException, ObjectDoesNotExistException {
		// A number that is not a MemberList constant throws IllegalArgumentException before the
		// system is asked.
		Object value = description.getValue(MemberList.toJTOpenAttribute(attribute));
		return value instanceof String ? ((String) value).trim() : value;
	}
}
