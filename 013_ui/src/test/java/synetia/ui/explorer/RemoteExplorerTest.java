/*
 * Puts a real CompileResultService into a RemoteExplorer's private field and registers the
 * explorer's own listener, obtained by reflection. It then calls preDestroy and checks that the
 * service's PropertyChangeSupport has no listeners left.
 */
package synetia.ui.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import synetia.ui.compile.CompileResultService;

import org.junit.jupiter.api.Test;

/**
 * A reset perspective replaces the explorer: the replaced one, whose viewers are disposed, takes no more compile
 * results.
 */
class RemoteExplorerTest {

	@Test
	void replacedExplorerTakesNoCompileResults() throws Exception {
		CompileResultService service = new CompileResultService();
		RemoteExplorer explorer = new RemoteExplorer();
		field(RemoteExplorer.class, "fCompileResultService").set(explorer, service);
		Method listener = RemoteExplorer.class.getDeclaredMethod("getCompileResultListener");
		listener.setAccessible(true);
		// preDestroy must remove this same listener instance; otherwise the count checked below
		// would stay at 1.
		service.addCompileResultListener((PropertyChangeListener) listener.invoke(explorer));

		explorer.preDestroy();

		PropertyChangeSupport notifier = (PropertyChangeSupport) field(CompileResultService.class, "compileResultChangeNotifier").get(service);
		assertEquals(0, notifier.getPropertyChangeListeners().length);
	}

	/**
	 * Returns a field declared on the given class itself, made accessible for reading and writing.
	 */
	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
