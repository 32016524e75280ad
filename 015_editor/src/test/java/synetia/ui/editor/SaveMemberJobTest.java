/*
 * Tests SaveMemberJob's record building against a three-field source format: sequence (6 digits, 2
 * decimals), date (6 digits) and 10 characters of text. It checks that unchanged lines keep their
 * old date and that sequence numbers shrink to hundredths when whole numbers would overflow. It
 * also checks that an over-long line fails and that the job joins its connection's family.
 */
package synetia.ui.editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;

import synetia.common.model.IConnection;

import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;
import com.ibm.as400.access.ZonedDecimalFieldDescription;

import org.junit.jupiter.api.Test;

class SaveMemberJobTest {

	/**
	 * Two distinct dates, so a kept date can be told apart from a new one.
	 */
	private static final BigDecimal OLD = new BigDecimal(200101);
	private static final BigDecimal TODAY = new BigDecimal(250314);

	private static RecordFormat format() {
		RecordFormat f = new RecordFormat("SRC");
		// With 6 digits and 2 decimals, the largest sequence number is 9999.99.
		f.addFieldDescription(new ZonedDecimalFieldDescription(new AS400ZonedDecimal(6, 2), "SRCSEQ"));
		f.addFieldDescription(new ZonedDecimalFieldDescription(new AS400ZonedDecimal(6, 0), "SRCDAT"));
		f.addFieldDescription(new CharacterFieldDescription(new AS400Text(10), "SRCDTA"));
		return f;
	}

	private static Record[] loaded(String... lines) throws Exception {
		// Records built with no earlier records and stamped OLD serve as the member as it was
		// loaded.
		return SaveMemberJob.buildRecords(lines, null, format(), BigDecimal.ONE, OLD);
	}

	private static BigDecimal[] dates(Record[] records) throws Exception {
		BigDecimal[] d = new BigDecimal[records.length];
		for (int i = 0; i < records.length; i++) {
			// Field 1 is SRCDAT.
			d[i] = new BigDecimal(records[i].getField(1).toString());
		}
		return d;
	}

	@Test
	void unchangedLeadingAndTrailingLinesKeepTheirDate() throws Exception {
		Record[] original = loaded("a", "b", "c", "d");
		// The trailing newline gives no fifth line, since four dates are expected.
		String[] lines = SaveMemberJob.toLines("a\nnew\nc\nd\n");

		Record[] saved = SaveMemberJob.buildRecords(lines, original, format(), BigDecimal.ONE, TODAY);

		// Only the replaced second line gets TODAY; "a", "c" and "d" match the originals and keep
		// OLD.
		assertArrayEquals(new BigDecimal[] { OLD, TODAY, OLD, OLD }, dates(saved));
		assertEquals(new BigDecimal("4.00"), new BigDecimal(saved[3].getField(0).toString()));
		assertEquals("new", saved[1].getField(2).toString().trim());
	}

	@Test
	void sequenceFallsBackToHundredthsAndLongLinesFail() throws Exception {
		String[] many = new String[10001];
		java.util.Arrays.fill(many, "x");
		// 10001 lines at step one would need sequence 10001, which is above 9999.99, so the step
		// falls to 0.01: index 10000 gives 10001 × 0.01 = 100.01.
		Record[] saved = SaveMemberJob.buildRecords(many, null, format(), BigDecimal.ONE, TODAY);
		assertEquals(new BigDecimal("100.01"), new BigDecimal(saved[10000].getField(0).toString()));

		// Eleven characters do not fit the 10-character SRCDTA field.
		assertThrows(SaveMemberJob.SaveException.class, () -> SaveMemberJob.buildRecords(
				new String[] { "12345678901" }, null, format(), BigDecimal.ONE, TODAY));
	}

	/** Compile waits for the jobs of the member's connection before it compiles; the save must be one of them. */
	@Test
	void saveBelongsToTheConnectionTheCompileWaitsFor() {
		// equals is identity, and every other call returns null.
		IConnection connection = (IConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IConnection.class }, (p, m, a) -> m.getName().equals("equals") ? p == a[0] : null);
		assertTrue(new SaveMemberJob(connection, "/QSYS.LIB/L.LIB/F.FILE/M.MBR", "", null, false).belongsTo(connection));
	}
}
