/*
 * Checks that TasklistAdapter turns comment tags into tasks. Each test builds a JFace Document,
 * sets the adapter's private preferences, editor and ast fields by reflection, then asks
 * getAdapter for a Tasklist and compares "line description" strings, with lines counted from 1.
 * The editor is a dynamic proxy that answers getDocument with the document and every other call
 * with a member URI string.
 */
package synetia.ui.editor.rpg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import synetia.ast.rpg.AST;
import synetia.common.model.Tasklist;
import synetia.ui.api.IEditor;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

/**
 * The task tags of the preferences (here a custom one) are found in fixed-format comments (an
 * asterisk in position 7) and in // comments, without case; a tag inside code or a longer word is
 * no task. Lines may end in CRLF.
 */
class TasklistAdapterTest {

	@Test
	void tasksComeFromCommentsWithTheConfiguredTags() throws Exception {
		Document document = new Document(String.join("\n", //
				"     H DFTACTGRP(*NO)", //
				"      * todo check dates", //
				"     C     TODO          IFEQ      1", //
				"      * TODOS are no tag", //
				"     C                   EVAL      X = 1 // Review: rounding", //
				"     C                   EVAL      Y = 2 // FIXME"));
		EclipsePreferences preferences = new EclipsePreferences();
		preferences.put("synetia.ui.editor.tasktags", "TODO,REVIEW");
		TasklistAdapter adapter = new TasklistAdapter();
		set(adapter, "applicationPreferences", preferences);
		set(adapter, "editor", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IEditor.class },
				(p, m, a) -> "getDocument".equals(m.getName()) ? document : "remotefile://REVNTw==/QSYS.LIB/X.MBR"));
		set(adapter, "ast", new AST(List.of()));

		Tasklist tasklist = (Tasklist) adapter.getAdapter(Tasklist.class);

		// The description is the text after the tag as written, so "Review: rounding" gives ":
		// rounding".
		assertEquals(List.of("2 check dates", "5 : rounding"),
				Arrays.stream(tasklist.tasks).map(t -> t.line + " " + t.description).collect(Collectors.toList()));
	}

	@Test
	void crlfLinesKeepTheirTasks() throws Exception {
		Document document = new Document("**free\r\nx = 1; // TODO check\r\ny = 2; // FIXME\r\n");
		TasklistAdapter adapter = new TasklistAdapter();
		set(adapter, "applicationPreferences", new EclipsePreferences());
		set(adapter, "editor", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IEditor.class },
				(p, m, a) -> "getDocument".equals(m.getName()) ? document : "remotefile://REVNTw==/QSYS.LIB/X.MBR"));
		set(adapter, "ast", new Object()); // not a fixed-format AST: the free-form scan

		Tasklist tasklist = (Tasklist) adapter.getAdapter(Tasklist.class);

		assertEquals(List.of("2 check", "3 "),
				Arrays.stream(tasklist.tasks).map(t -> t.line + " " + t.description).collect(Collectors.toList()));
	}

	/**
	 * getDeclaredField searches only the adapter's own class, so each field set here must be
	 * declared there and not inherited.
	 */
	private static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
