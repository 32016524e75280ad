/*
 * Parses a command line into parameters and checks the result: bare words get a null key,
 * KEY(value) gets the key split off, and blank input yields none.
 */
package synetia.ui.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class CommandParameterParserTest {

	@Test
	void splitsWordsAndKeyedValuesKeepingSpacesInParentheses() {
		// Leading and trailing blanks must produce no empty parameters.
		List<CommandParameter> parms = new CommandParameterParser()
				.parse(" CRTBNDRPG PGM(MYLIB/PGM1) OPTION(*EVENTF *SRCSTMT) REPLACE ");

		assertEquals(4, parms.size());
		assertEquals(null, parms.get(0).key);
		assertEquals("CRTBNDRPG", parms.get(0).value);
		assertEquals("PGM", parms.get(1).key);
		assertEquals("MYLIB/PGM1", parms.get(1).value);
		assertEquals("OPTION", parms.get(2).key);
		// The blank inside the parentheses stays part of the value.
		assertEquals("*EVENTF *SRCSTMT", parms.get(2).value);
		assertEquals(null, parms.get(3).key);
		assertEquals("REPLACE", parms.get(3).value);
	}

	@Test
	void emptyInputGivesNoParameters() {
		assertEquals(0, new CommandParameterParser().parse("   ").size());
	}
}
