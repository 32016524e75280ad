/*
 * Parses a definition of one command with three parameters and checks the length each Parm
 * reports. An integer Len is expected to stay 10, a decimal Len of 10.0 to become 10, and a
 * missing Len to become 0.
 */
package synetia.commands.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The command definition XML (QCDRCMDD, CDML) read into the model, with the lengths as numbers. */
class CommandParserTest {

	@Test
	void lengthsAreReadAsNumbersAlsoForDecimalParameters() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<QcdCLCmd DTDVersion=\"1.0\"><Cmd CmdName=\"CHGUSRPRF\" CmdLib=\"QSYS\" MaxPos=\"1\" Prompt=\"Change User Profile\">"
				+ "<Parm Kwd=\"USRPRF\" PosNbr=\"1\" KeyParm=\"NO\" Type=\"NAME\" Min=\"1\" Max=\"1\" Prompt=\"User profile\" Len=\"10\"/>"
				+ "<Parm Kwd=\"UID\" KeyParm=\"NO\" Type=\"DEC\" Min=\"0\" Max=\"1\" Prompt=\"User ID number\" Len=\"10.0\" Dft=\"*SAME\"/>"
				+ "<Parm Kwd=\"WAIT\" KeyParm=\"NO\" Type=\"INT4\" Min=\"0\" Max=\"1\" Prompt=\"Wait\"/>"
				+ "</Cmd></QcdCLCmd>";

		// Parms keep document order, so index 0 is USRPRF, 1 is UID and 2 is WAIT.
		List<Parm> parms = new CommandParser().parse(xml).getCommands().get(0).getParms();

		assertEquals(10, parms.get(0).getLenght());
		assertEquals(10, parms.get(1).getLenght());
		assertEquals(0, parms.get(2).getLenght());
	}
}
