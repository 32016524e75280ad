/*
 * Builds each outline content provider through e4 injection from a context holding the input URI
 * and the entry line. It feeds the provider a parsed AST through inputChanged, then checks the
 * top-level categories in order and the children beneath them. The free-form test parses with
 * Parser and the fixed-form test with ASTBuilder. A null pepLine must drop the PEP category.
 */
package synetia.ui.editor.rpg.free;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import synetia.ast.rpg.ASTBuilder;
import synetia.ui.editor.rpg.OutlineCategories;
import synetia.ui.editor.rpg.ast.Element;
import synetia.ui.editor.rpg.ast.Parser;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.junit.jupiter.api.Test;

/**
 * Outline content of parsed free-form and fixed-form sources.
 */
class OutlineContentProviderTest {

	/**
	 * One declaration of each kind the outline sorts: a file, a constant, a standalone variable, a
	 * qualified data structure with two subfields, a main-line EXSR, a subroutine and an exported
	 * procedure with an interface and one local.
	 */
	private static final String FREE = String.join("\n",
			"**FREE",
			"dcl-f custfile keyed;",
			"dcl-c MAX_ITEMS 10;",
			"dcl-s custNo packed(7:0);",
			"dcl-ds address qualified;",
			"  street char(30);",
			"  city char(20);",
			"end-ds;",
			"exsr loadCustomer;",
			"*inlr = *on;",
			"begsr loadCustomer;",
			"  chain custNo custfile;",
			"endsr;",
			"dcl-proc getName export;",
			"  dcl-pi *n varchar(50);",
			"    id int(10) const;",
			"  end-pi;",
			"  dcl-s name varchar(50);",
			"  return name;",
			"end-proc;",
			"");

	private static ITreeContentProvider provider(Class<? extends ITreeContentProvider> type, Object input, Integer pepLine) {
		IEclipseContext context = EclipseContextFactory.create();
		context.set("inputUri", "remotefile://conn/QSYS.LIB/LIB.LIB/QRPGLESRC.FILE/PGM.MBR");
		context.set("pepLine", pepLine);
		// make resolves the provider's injected values from this context, so both keys are set
		// first; inputChanged is called by hand because no viewer exists.
		ITreeContentProvider provider = ContextInjectionFactory.make(type, context);
		provider.inputChanged(null, null, input);
		return provider;
	}

	private static List<String> labels(Object[] elements) {
		List<String> labels = new ArrayList<>();
		for (Object element : elements) {
			labels.add(element.toString());
		}
		return labels;
	}

	@Test
	void freeFormOutline() throws Exception {
		Object ast = new Parser().parse(FREE);
		// In both tests pepLine is the 0-based index of the first EXSR line: here 8 is "exsr
		// loadCustomer;", and in the fixed source 3 is the C EXSR line.
		ITreeContentProvider provider = provider(OutlineContentProvider.class, ast, 8);

		// Includes and Prototypes are absent because this source has no entries for them.
		assertArrayEquals(new Object[] { OutlineCategories.Files, OutlineCategories.Constants, OutlineCategories.Variables,
				OutlineCategories.PEP, OutlineCategories.Procedures, OutlineCategories.Subroutines }, provider.getElements(ast));
		assertEquals(List.of("custfile"), labels(provider.getChildren(OutlineCategories.Files)));
		Object[] variables = provider.getChildren(OutlineCategories.Variables);
		// The two are custNo and address. The constant has its own category and name belongs to
		// the procedure, so variables[1] is the data structure.
		assertEquals(2, variables.length);
		// the data structure lists its subfields
		assertEquals(2, provider.getChildren(variables[1]).length);
		assertEquals(List.of("loadCustomer"), labels(provider.getChildren(OutlineCategories.Subroutines)));
		// the main line calls the subroutine
		assertEquals(1, provider.getChildren(OutlineCategories.PEP).length);
		Object[] procedures = provider.getChildren(OutlineCategories.Procedures);
		assertEquals(1, procedures.length);
		// the procedure shows its local variable
		Object[] locals = provider.getChildren(procedures[0]);
		// The interface parameter id is not listed among the locals; only the dcl-s inside the
		// procedure is.
		assertEquals(1, locals.length);
		assertEquals("name", ((Element) locals[0]).getName());
		// no entry point, no PEP category
		assertTrue(!List.of(provider(OutlineContentProvider.class, ast, null).getElements(ast)).contains(OutlineCategories.PEP));
	}

	@Test
	void fixedFormOutline() throws Exception {
		Object ast = ASTBuilder.buildAST(String.join("\n",
				"     FCUSTFILE  IF   E           K DISK",
				"      /COPY QRPGLESRC,PROTOS",
				"     D getName         PR            50A   VARYING",
				"     C                   EXSR      LOAD",
				"     C     LOAD          BEGSR",
				"     C                   ENDSR",
				"     P getName         B                   EXPORT",
				"     P getName         E",
				""));
		ITreeContentProvider provider = provider(synetia.ui.editor.rpg.fixed.OutlineContentProvider.class, ast, 3);

		// The /COPY line yields Includes and the PR line Prototypes; with no standalone fields or
		// constants, Variables and Constants are not listed.
		assertArrayEquals(new Object[] { OutlineCategories.Files, OutlineCategories.Includes, OutlineCategories.Prototypes,
				OutlineCategories.PEP, OutlineCategories.Procedures, OutlineCategories.Subroutines }, provider.getElements(ast));
		assertEquals(1, provider.getChildren(OutlineCategories.Procedures).length);
		assertEquals(1, provider.getChildren(OutlineCategories.Subroutines).length);
		assertEquals(1, provider.getChildren(OutlineCategories.Files).length);
	}
}
