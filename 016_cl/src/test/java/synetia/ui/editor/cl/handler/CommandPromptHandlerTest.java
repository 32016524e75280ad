/*
 * Calls the private static formatCommand through reflection with two empty strings, a width of 80
 * and a fresh text block, and compares the lines in the returned block.
 */
package synetia.ui.editor.cl.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.List;

import synetia.ui.editor.text.TextBlock;

import org.junit.jupiter.api.Test;

/** A prompted command is written back with its positional values and a long qualified name. */
class CommandPromptHandlerTest {

	@Test
	void keepsPositionalValuesAndLongNames() throws Exception {
		// The command name starts after 13 blanks and is padded to ten characters before its
		// positional value.
		assertEquals(List.of("             MONMSG     CPF0000"), format("MONMSG CPF0000"));
		// A qualified name longer than that padding keeps its full length, followed by one blank.
		assertEquals(List.of("             MYLIB/MYCMD1 PARM(A)"), format("MYLIB/MYCMD1 PARM(A)"));
	}

	/**
	 * Returns the lines of the block that formatCommand hands back for the given command.
	 */
	private static List<String> format(String command) throws Exception {
		Method m = CommandPromptHandler.class.getDeclaredMethod("formatCommand", String.class, String.class,
				String.class, int.class, TextBlock.class);
		m.setAccessible(true);
		return ((TextBlock) m.invoke(null, command, "", "", 80, new TextBlock())).getLines();
	}
}
