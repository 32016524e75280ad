/*
 * Checks that the template parser returns one variable per distinct ${name}, each carrying the
 * offsets of all its occurrences, while text that only resembles a variable is ignored.
 */
package synetia.ui.editor.template;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TemplateParserVariablesTest {

	@Test
	void repeatedVariableCollectsEveryOffset() throws Exception {
		// The string uses ${procedure} twice and ${date} once; "{x}" lacks the dollar and "$y" the
		// braces, so neither counts.
		String s = "   D ${procedure}   PR   export(${procedure}) // ${date} {x} $y";
		Map<String, TemplateVariable> vars = Arrays.stream(new TemplateParser().parse(s))
				.collect(Collectors.toMap(TemplateVariable::getName, v -> v));

		assertEquals(2, vars.size());
		assertArrayEquals(new int[] { s.indexOf("${procedure}"), s.lastIndexOf("${procedure}") },
				vars.get("procedure").getOffsets());
		assertArrayEquals(new int[] { s.indexOf("${date}") }, vars.get("date").getOffsets());
	}

	@Test
	void emptyTemplateHasNoVariables() throws Exception {
		// An empty string yields null, while text without variables yields an empty array.
		assertNull(new TemplateParser().parse(""));
		assertEquals(0, new TemplateParser().parse("dow *in03 = *off;").length);
	}
}
