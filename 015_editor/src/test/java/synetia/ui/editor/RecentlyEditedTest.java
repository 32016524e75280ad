/*
 * Checks that saving members feeds the recently edited list. The event broker of each RemoteEditor
 * is a proxy that passes every posted topic and data map straight to
 * SavedResourceStore.handleEvent. Three saves (A, B, A) must leave exactly two entries, with A
 * first.
 */
package synetia.ui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import synetia.common.EditorInputUriUtil;
import synetia.services.saved.SavedResourceStore;

import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.Event;

/**
 * A saved member goes into the recently edited list: the event the editor posts after a save is
 * the one the saved resource store reads.
 */
class RecentlyEditedTest {

	@SuppressWarnings("unchecked")
	@Test
	void savedMembersAreListedNewestFirst() throws Exception {
		SavedResourceStore store = new SavedResourceStore();
		// Reflection points the store at a fresh temporary directory, so each run starts from an
		// empty list.
		Field location = SavedResourceStore.class.getDeclaredField("bundleStateLocation");
		location.setAccessible(true);
		location.set(store, new Path(Files.createTempDirectory("saved").toString()));

		// A is saved twice, and its second save must move it to the front rather than add a
		// duplicate entry.
		for (String member : new String[] { "/QSYS.LIB/DEMOLIB.LIB/QCLSRC.FILE/A.MBR",
				"/QSYS.LIB/DEMOLIB.LIB/QCLSRC.FILE/B.MBR", "/QSYS.LIB/DEMOLIB.LIB/QCLSRC.FILE/A.MBR" }) {
			MPart part = MBasicFactory.INSTANCE.createPart();
			// The editor reads its input URI from the part's persisted state under this key.
			part.getPersistedState().put("synetia.editor.inputUri", EditorInputUriUtil.buildInputUri("DEMO", member));
			RemoteEditor editor = new RemoteEditor(part, null);
			// Every broker call is treated as (topic, data), and true is returned as the answer to
			// post or send.
			editor.eventBroker = (IEventBroker) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IEventBroker.class }, (p, m, a) -> {
						store.handleEvent(new Event((String) a[0], (Map<String, ?>) a[1]));
						return true;
					});
			editor.postFileSaved();
		}

		// A comes before B because A's last save is the newest, and it appears once.
		assertEquals(List.of(EditorInputUriUtil.buildInputUri("DEMO", "/QSYS.LIB/DEMOLIB.LIB/QCLSRC.FILE/A.MBR"),
				EditorInputUriUtil.buildInputUri("DEMO", "/QSYS.LIB/DEMOLIB.LIB/QCLSRC.FILE/B.MBR")), store.list());
	}
}
