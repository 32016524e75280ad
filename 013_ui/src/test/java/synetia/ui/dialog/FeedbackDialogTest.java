/*
 * Builds a FeedbackDialog through E4 injection, using a workspace proxy whose root location is a
 * temp directory that holds a two-session log. It then calls the dialog's private composeSubject
 * and composeBody by reflection and reads back the files whose paths the body names. The Display's
 * synchronizer is swapped so that asyncExec runnables are queued rather than run; the finally
 * block disposes the shell and puts back a plain synchronizer. The last part rebuilds a mailto URI
 * from the encoded subject and body and checks that both decode back unchanged.
 */
package synetia.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Synchronizer;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J42: the mail body names the files written with the environment and the last session of the
 * workspace log, and survives the mailto: link it is handed over in (the mail program is another
 * program; the bundle list needs a running framework).
 */
class FeedbackDialogTest {

	/**
	 * Looks up a no-argument method declared on FeedbackDialog itself, so inherited methods are
	 * not found, and invokes it on target past private access.
	 */
	private static Object call(Object target, String name) throws Exception {
		Method m = FeedbackDialog.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(target);
	}

	/**
	 * Reads the current value of a field declared on FeedbackDialog itself, past private access.
	 */
	private static Object field(Object target, String name) throws Exception {
		Field f = FeedbackDialog.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	@Test
	void bodyNamesEnvironmentAndSessionFiles(@TempDir Path ws) throws Exception {
		Files.createDirectories(ws.resolve(".metadata"));
		// The log holds two sessions; the test later expects the log file named in the body to
		// keep only the second session and drop "old entry".
		Files.writeString(ws.resolve(".metadata/.log"), "!SESSION 1\nold entry\n!SESSION 2\n!ENTRY synetia.ui 4\nnew entry\n!MESSAGE end\n");
		// Only getLocation is answered, with the temp directory as an Eclipse path; every other
		// IWorkspaceRoot method returns null.
		IWorkspaceRoot root = (IWorkspaceRoot) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IWorkspaceRoot.class },
				(p, m, a) -> m.getName().equals("getLocation") ? org.eclipse.core.runtime.Path.fromOSString(ws.toString()) : null);
		IWorkspace workspace = (IWorkspace) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IWorkspace.class },
				(p, m, a) -> m.getName().equals("getRoot") ? root : null);

		Display display = Display.getDefault();
		List<Runnable> queued = new ArrayList<>();
		// Runnables posted with asyncExec are only collected and never run, so the size of queued
		// tells how many the dialog posted.
		display.setSynchronizer(new Synchronizer(display) {
			@Override
			protected void asyncExec(Runnable runnable) {
				queued.add(runnable); // the file chooser, which would block the test
			}
		});
		Shell shell = new Shell(display);
		try {
			IEclipseContext ctx = EclipseContextFactory.create();
			ctx.set(IServiceConstants.ACTIVE_SHELL, shell);
			ctx.set(IWorkspace.class, workspace);
			// The dialog is created and injected from ctx, which supplies the active shell and the
			// workspace proxy.
			FeedbackDialog dialog = ContextInjectionFactory.make(FeedbackDialog.class, ctx);
			// The widget fields are filled only after create() has built the dialog's controls;
			// the summary's & and ? and the content's % and non-ASCII letters are all characters
			// that a URI query must escape.
			dialog.create();
			((Text) field(dialog, "fSummary")).setText("Crash & burn?");
			((Text) field(dialog, "content")).setText("Steps:\n1. open 100% größer");
			((Button) field(dialog, "addBundleInformation")).setSelection(false);

			String subject = (String) call(dialog, "composeSubject");
			String body = (String) call(dialog, "composeBody");
			// Composing subject and body must post exactly one async runnable.
			assertEquals(1, queued.size());
			assertTrue(body.startsWith("Steps:\n1. open 100% größer\n"), body);
			// Each find() moves to the next "Please attach file: " line, so the first match is the
			// environment file, the second is the log file, and a third find must fail.
			Matcher attach = Pattern.compile("Please attach file: (.+)").matcher(body);
			assertTrue(attach.find());
			String environment = Files.readString(Path.of(attach.group(1)));
			assertTrue(environment.contains("*** System Properties ***\n"));
			assertTrue(environment.contains("java.version: " + System.getProperty("java.version") + "\n"));
			assertTrue(attach.find());
			String log = Files.readString(Path.of(attach.group(1)));
			assertTrue(log.contains("!SESSION 2\n!ENTRY synetia.ui 4\nnew entry\n"), log);
			assertFalse(log.contains("old entry"), log);
			assertFalse(attach.find());

			// the link sendMail hands to the mail program
			URI mail = URI.create("mailto:helpdesk@vendor.example?subject=" + EncodingUtil.encodeURIComponent(subject)
					+ "&body=" + EncodingUtil.encodeURIComponent(body));
			// Splitting on ? and & gives the address, the subject and the body; there are exactly
			// three parts only if every & and ? inside the subject and body was escaped, whereas a
			// raw "Crash & burn?" would add two more splits.
			String[] parts = mail.getRawSchemeSpecificPart().split("[?&]");
			assertEquals(3, parts.length);
			assertEquals("subject=" + subject, URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
			assertEquals("body=" + body, URLDecoder.decode(parts[2], StandardCharsets.UTF_8));
		} finally {
			shell.dispose();
			// Restores a synchronizer that runs async runnables, so that later code on the same
			// default Display is not left with a queue that never runs.
			display.setSynchronizer(new Synchronizer(display));
		}
	}
}
