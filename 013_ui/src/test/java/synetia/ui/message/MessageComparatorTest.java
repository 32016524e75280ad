/*
 * Sorts three job log messages with a default comparator, then again after switching to severity
 * ascending, and compares the resulting id order each time.
 */
package synetia.ui.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The messages view sorts by the clicked column: newest first by default, and ascending or descending per column.
 */
class MessageComparatorTest {

	@Test
	void sortsByDateNewestFirstThenBySeverityAscending() {
		// The messages have minutes 2, 3 and 1 on the same day and severities 40, 0 and 10, so the
		// two sorts give different orders.
		List<JobLogMessage> messages = new ArrayList<>(List.of(message("CPF9812", 40, 2), message("CPC2206", 0, 3), message("CPIAD02", 10, 1)));
		MessageComparator comparator = new MessageComparator();
		// A null viewer is passed, and the comparison must still work without one.
		messages.sort((a, b) -> comparator.compare(null, a, b));
		// Newest first: minute 3 (CPC2206), then 2 (CPF9812), then 1 (CPIAD02).
		assertEquals("CPC2206 CPF9812 CPIAD02", ids(messages));

		// setCriteria returns the comparator, so the direction is set in the same chain.
		comparator.setCriteria(MessageComparator.SORT_SEVERITY).setSortDirection(MessageComparator.SORT_ASCENDING);
		messages.sort((a, b) -> comparator.compare(null, a, b));
		// Ordered by severity 0, 10, 40.
		assertEquals("CPC2206 CPIAD02 CPF9812", ids(messages));
	}

	private static JobLogMessage message(String id, int severity, int minute) {
		JobLogMessage m = new JobLogMessage();
		m.id = id;
		m.severity = severity;
		m.date = new GregorianCalendar(2026, 0, 1, 12, minute);
		return m;
	}

	private static String ids(List<JobLogMessage> messages) {
		return messages.stream().map(m -> m.id).collect(Collectors.joining(" "));
	}
}
