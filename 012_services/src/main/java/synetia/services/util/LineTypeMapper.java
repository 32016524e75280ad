/*
 * Maps a short line marker, such as a specification letter or a directive, to a LineType through a
 * static table that is filled once when the class loads.
 */
package synetia.services.util;

import java.util.HashMap;
import java.util.Map;

import synetia.common.model.LineType;

/**
 * Simple class to map static constant string (H/D/P/F etc) to a LineType value
 */
public class LineTypeMapper {
	
	private static Map<String, LineType> linetypes = new HashMap<String, LineType>();

	static {
		// Keys are matched as whole strings, so "/free" and "/include" get their own types, and
		// only an exact "/" is a compiler directive.
		linetypes.put("*", LineType.Comment);
		linetypes.put("H", LineType.Header);
		linetypes.put("F", LineType.File);
		linetypes.put("/free", LineType.FreeFormStart);
		linetypes.put("/end-free", LineType.FreeFormEnd);
		// A blank marker and an empty marker both mean free-form code.
		linetypes.put(" ", LineType.FreeForm);
		linetypes.put("", LineType.FreeForm);
		linetypes.put("D", LineType.Declaration);
		linetypes.put("I", LineType.Input);
		linetypes.put("/include", LineType.Include);
		linetypes.put("O", LineType.Output);
		linetypes.put("P", LineType.Procedure);
		linetypes.put("C", LineType.Calculation);
		linetypes.put("/", LineType.CompilerDirective);
	}
	
	public static LineType getLineType(String s) {
		// The match is exact and case-sensitive. Unmapped input such as "h" or "X" returns null.
		return linetypes.get(s);
	}
	
}
