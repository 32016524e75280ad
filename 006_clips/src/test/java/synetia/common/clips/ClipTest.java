package synetia.common.clips;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A clip goes to the part toolbar or popup only for its locations, and into a popup only when the
 * popup's id matches its menu pattern.
 */
class ClipTest {

	@Test
	void locationAndMenuDecidePlacement() {
		Clip clip = new Clip();
		clip.setLocation(new String[] { Clip.LOC_TOOLBAR, Clip.LOC_POPUP });
		// The dots are escaped so they match only a literal dot.
		clip.setMenuIdRegex("synetia\\.ui\\.explorer\\.popupmenu\\..*");
		assertTrue(clip.isOnLocation(Clip.LOC_TOOLBAR));
		assertTrue(clip.isOnLocation(Clip.LOC_POPUP));
		assertFalse(clip.isOnLocation(Clip.LOC_DIALOG));
		// A null location matches none.
		assertFalse(clip.isOnLocation(null));
		assertTrue(clip.isOnMenu("synetia.ui.explorer.popupmenu.member"));
		assertFalse(clip.isOnMenu("synetia.ui.editor.popupmenu.snippets"));
		// Without a menu pattern, the clip goes into no popup.
		clip.setMenuIdRegex(null);
		assertFalse(clip.isOnMenu("synetia.ui.explorer.popupmenu.member"));
	}
}
