/*
 * Checks that a URI built from a connection name and a remote path gives both back, and that input
 * of another form gives null.
 */
package synetia.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class EditorInputUriUtilTest {

	@Test
	void memberUriIsReadBack() {
		String uri = EditorInputUriUtil.buildInputUri("DEV", "/QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR");
		// the same form the open handlers compose
		assertEquals("remotefile://REVW/QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR", uri);
		assertEquals("DEV", EditorInputUriUtil.getConnectionName(uri));
		assertEquals("/QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR", EditorInputUriUtil.getMemberPath(uri));
		// The full file path is the connection name and the path joined by a colon.
		assertEquals("DEV:/QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR", EditorInputUriUtil.getFullFilePath(uri));
	}

	@Test
	void slashInsideEncodedNameIsNotThePathStart() {
		// Base64 of "???" is "Pz8/"
		String uri = EditorInputUriUtil.buildInputUri("???", "/home/me/a.txt");
		// The connection name comes back whole, so the path is not cut at the slash inside the
		// encoded name.
		assertEquals("???", EditorInputUriUtil.getConnectionName(uri));
		assertEquals("/home/me/a.txt", EditorInputUriUtil.getMemberPath(uri));
	}

	@Test
	void otherUrisHaveNoConnection() {
		assertNull(EditorInputUriUtil.getConnectionName("file:///tmp/a.txt"));
		assertNull(EditorInputUriUtil.getMemberPath(""));
	}
}
