/*
 * Checks how CompileCommandBuilder turns the compile settings of a source member into one command
 * string. The member is PROMPT of type CMD in MYLIB/QCMDSRC on connection My Sys. Settings come
 * from the services bundle's provider, stored settings from a fixed Properties or null, and values
 * from two resolvers. The cases cover the default command of the type, stored options replacing
 * its arguments, an error naming a placeholder nobody answers, a self-referencing value that must
 * fail rather than loop, and a stored command id that no longer exists.
 */
package synetia.ui.compile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

/**
 * Placeholder resolution of compile commands with the built-in settings of the services bundle.
 */
class CompileCommandBuilderTest {

	/** Answers the named methods, everything else with null. */
	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, Map<String, Object> answers) {
		// Every call on the proxy returns the map's value for the method name, so any unlisted
		// method returns null.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, method, args) -> answers.get(method.getName()));
	}

	private static SourceMember member() {
		// The connection has an empty object library, and its name holds a space.
		IConnection connection = stub(IConnection.class, Map.of("getName", "My Sys", "getObjectLibrary", ""));
		// The path places member PROMPT in file QCMDSRC of library MYLIB under connection My Sys.
		IResource resource = stub(IResource.class, Map.of("getName", "PROMPT.MBR", "getFullPath",
				new Path("/RemoteFileSystem/My Sys/QSYS.LIB/MYLIB.LIB/QCMDSRC.FILE/PROMPT.MBR")));
		return new SourceMember(connection, resource, "CMD");
	}

	private static CompileCommandBuilder builder(Properties stored) {
		CompileCommandBuilder builder = new CompileCommandBuilder();
		// The real settings of the services bundle give the default command for each source type.
		builder.bindCompileSettingsProvider(new synetia.services.compiler.CompileSettingsProvider());
		// get always returns the Properties passed in, null in the default case, and save does
		// nothing.
		builder.bindDefaultCompileSettingsProvider(new CompileSettingsProvider() {
			@Override
			public Properties get(IRemoteObject fileMark) {
				return stored;
			}

			@Override
			public void save(IRemoteObject fileMark, Properties settings) {
			}
		});
		builder.bindResolver(new ConnectionArgumentResolver());
		// stands for the member properties: the file name value holds a placeholder itself
		Map<String, String> values = Map.of("name", "PROMPT", "library", "MYLIB", "My_Sys_library", "DEVLIB",
				"fileName", "${name}SRC");
		builder.bindResolver((object, key) -> values.get(key));
		return builder;
	}

	@Test
	void defaultSettingsOfTheSourceTypeAreResolvedConnectionValueFirst() {
		// DEVLIB comes from My_Sys_library, not from library MYLIB. PROMPTSRC is fileName's
		// ${name}SRC with ${name} resolved in turn to PROMPT. The expected string ends with a
		// space.
		assertEquals("CRTCMD CMD(DEVLIB/PROMPT) SRCFILE(DEVLIB/PROMPTSRC) SRCMBR(PROMPT) PGM(PROMPT) OPTION(*EVENTF) ",
				builder(null).buildCommand(member()));
	}

	@Test
	void storedOptionsReplaceTheSettingsArguments() {
		Properties stored = new Properties();
		// The stored command id selects the service program setting, and compile.options replace
		// its arguments: ${object_library} becomes DEVLIB and ${name} becomes PROMPT.
		stored.setProperty("command.id", "synetia.ui.editor.compiler.srvpgm");
		stored.setProperty("compile.options", "SRVPGM(${object_library}/${name}) EXPORT(*ALL)");
		assertEquals("CRTSRVPGM SRVPGM(DEVLIB/PROMPT) EXPORT(*ALL)", builder(stored).buildCommand(member()));
	}

	@Test
	void unresolvablePlaceholderIsReported() {
		Properties stored = new Properties();
		stored.setProperty("command.id", "synetia.ui.editor.compiler.srvpgm");
		// No resolver answers bnddir, so the build throws, and the message must name the
		// placeholder.
		stored.setProperty("compile.options", "SRVPGM(${name}) BNDDIR(${bnddir})");
		UnresolvedPlaceholderException e = assertThrows(UnresolvedPlaceholderException.class,
				() -> builder(stored).buildCommand(member()));
		assertTrue(e.getMessage().contains("bnddir"), e.getMessage());
	}

	@Test
	void valueHoldingItsOwnPlaceholderIsReportedNotExpandedForever() {
		Properties stored = new Properties();
		stored.setProperty("command.id", "synetia.ui.editor.compiler.srvpgm");
		stored.setProperty("compile.options", "TEXT('${self}')");
		CompileCommandBuilder builder = builder(stored);
		// This resolver answers self with a value that holds ${self} again, and the timeout fails
		// the test if expansion never stops.
		builder.bindResolver((object, key) -> "self".equals(key) ? "a${self}" : null);
		UnresolvedPlaceholderException e = assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertThrows(UnresolvedPlaceholderException.class, () -> builder.buildCommand(member())));
		assertTrue(e.getMessage().contains("self"), e.getMessage());
	}

	@Test
	void storedSettingThatNoLongerExistsFallsBackToTheDefault() {
		Properties stored = new Properties();
		// This id is not among the known settings, so the result equals the default CRTCMD command
		// of the first test.
		stored.setProperty("command.id", "synetia.ui.editor.compiler.user.4711");
		assertEquals("CRTCMD CMD(DEVLIB/PROMPT) SRCFILE(DEVLIB/PROMPTSRC) SRCMBR(PROMPT) PGM(PROMPT) OPTION(*EVENTF) ",
				builder(stored).buildCommand(member()));
	}
}
