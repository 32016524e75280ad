package synetia.ui.editor.rpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import synetia.common.model.ContentType;
import synetia.services.contenttype.ContentTypeRegistry;

/**
 * A double-click on an RPG stream file runs the content type's IFS command: the application model
 * must hold a handler for it whose class this bundle provides (else "Cannot execute command").
 */
class StreamFileOpenCommandTest {

	@Test
	void rpgStreamFileCommandHasAHandler() throws Exception {
		ContentTypeRegistry registry = new ContentTypeRegistry();
		new ContentTypeProvider().bindContentTypeRegistry(registry);
		// Exactly one content type must match the .rpgle name, or the command id below is
		// ambiguous.
		List<ContentType> types = registry.getContentType("hello.rpgle");
		assertEquals(1, types.size());
		String commandId = types.get(0).getIfsCommandId();

		// The relative path resolves against the working directory, so the test must run from a
		// sibling project of 004_part.
		String model = Files.readString(Path.of("../004_part/src/main/resources/Application.e4xmi"));
		// The pattern expects xmi:id before elementId in the commands element; another attribute
		// order makes find fail.
		Matcher command = Pattern.compile("<commands xmi:id=\"([^\"]+)\" elementId=\"" + Pattern.quote(commandId) + "\"").matcher(model);
		assertTrue(command.find(), commandId);
		Matcher handler = Pattern.compile("<handlers [^>]*contributionURI=\"bundleclass://synetia.ui.editor.rpg/([^\"]+)\" command=\""
				+ Pattern.quote(command.group(1)) + "\"").matcher(model);
		assertTrue(handler.find(), "no handler for " + commandId);
		// Throws ClassNotFoundException, failing the test, when the handler class is not on this
		// bundle's class path.
		Class.forName(handler.group(1));
	}
}
