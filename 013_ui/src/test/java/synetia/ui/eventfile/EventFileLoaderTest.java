/*
 * Builds JTOpen records with one 300-character field named EVFEVENT, one record per text line, and
 * passes them to EventFileLoader's private parseEventFileRecords by reflection. It checks the
 * resulting EventFile: the timestamp and file mapping, and the entries made from ERROR records,
 * including that a malformed record is skipped without stopping the rest.
 */
package synetia.ui.eventfile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;

import synetia.ui.api.EventFile;
import synetia.ui.api.EventFileEntry;

import org.junit.jupiter.api.Test;

/**
 * Parses the records of an EVFEVENT member as the compiler writes them.
 */
class EventFileLoaderTest {

	/**
	 * Each line is stored whole in field 0; AS400Text(300) fixes the field length at 300
	 * characters.
	 */
	private static Record[] records(String... lines) {
		RecordFormat format = new RecordFormat("EVFEVENT");
		format.addFieldDescription(new CharacterFieldDescription(new AS400Text(300), "EVFEVENT"));
		Record[] records = new Record[lines.length];
		for (int i = 0; i < lines.length; i++) {
			records[i] = format.getNewRecord();
			records[i].setField(0, lines[i]);
		}
		return records;
	}

	private static EventFile parse(Record[] records) throws Exception {
		Method parse = EventFileLoader.class.getDeclaredMethod("parseEventFileRecords", Record[].class);
		parse.setAccessible(true);
		// The array is cast to Object so that invoke passes it as the single argument instead of
		// spreading it as varargs.
		return (EventFile) parse.invoke(new EventFileLoader(), (Object) records);
	}

	@Test
	void errorRecordsBecomeEntriesOfTheirFile() throws Exception {
		String message = "The name or indicator FOO is not defined.";
		// The ERROR line ends with the message length as three digits and then the message itself;
		// this message has 41 characters, so it is written as "041".
		EventFile file = parse(records(
				"TIMESTAMP  0 20240102030405",
				"PROCESSOR  0 000 1",
				"FILEID     0 001 000000 021 MYLIB/QRPGLESRC(PGM1) 20240101120000 0",
				"ERROR      0 001 1 000012 000012 007 000012 009 RNF7030 S 30 " + String.format("%03d", message.length()) + " " + message,
				"FILEEND    0 001 000025"));

		// FILEID 001 with MYLIB/QRPGLESRC(PGM1) must be turned into the QSYS member path.
		assertEquals("/QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR", file.getFile(1));
		assertEquals("20240102030405", new SimpleDateFormat("yyyyMMddHHmmss").format(file.getCreated()));
		EventFileEntry[] entries = file.getEntries();
		assertEquals(1, entries.length);
		EventFileEntry entry = entries[0];
		assertEquals(1, entry.getFileId());
		assertEquals(12, entry.getLine());
		assertEquals(7, entry.getColumnStart());
		assertEquals(9, entry.getColumnEnd());
		assertEquals("RNF7030", entry.getMessageId());
		assertEquals("S", entry.getSeverityCode());
		assertEquals(30, entry.getSeverityLevel());
		assertEquals(message, entry.getMessage());
		assertEquals("/QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR", entry.getQsysPath());
	}

	@Test
	void malformedRecordIsSkippedAndTheRestStillLoads() throws Exception {
		// The first ERROR record has a non-numeric file id and is too short; the second needs no
		// FILEID record before it and still loads with file id 2.
		EventFile file = parse(records(
				"ERROR      0 xyz 1",
				"ERROR      0 002 1 000003 000003 001 000003 005 RNF7031 I 00 005 Hello"));
		assertEquals(1, file.getEntries().length);
		assertEquals(2, file.getEntries()[0].getFileId());
	}
}
