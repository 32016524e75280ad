/*
 * Builds on demand a Tasklist of the task-tag comments in an editor's document, one Task per
 * matching line with its 1-based line number. The latest reconcile payload for the editor's input
 * URI is kept in ast and only decides which scan runs. An AST instance means fixed-form source,
 * scanned for both // comments and column-7 * comments; anything else is scanned for // comments
 * only. Tags and case sensitivity are read from the synetia.application preferences on every
 * request, so changes apply at the next call.
 */
package synetia.ui.editor.rpg;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import synetia.ast.rpg.AST;
import synetia.common.EditorInputUriUtil;
import synetia.common.model.Task;
import synetia.common.model.Tasklist;
import synetia.ui.api.IEditor;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.osgi.service.event.Event;

public class TasklistAdapter implements IAdaptable {

    @Inject
    @Preference(nodePath = "synetia.application")
    private IEclipsePreferences applicationPreferences;
    @Inject
    private IEditor editor;

    private String memberPath;
    private Object ast;

    @PostConstruct
    private void postConstruct() {
        // Computed once from the injected editor's input URI, so the editor must be present in the
        // injection context when this runs.
        memberPath = EditorInputUriUtil.getMemberPath(editor.getInputUri());
    }

    @Inject
    @Optional
    public void notifiedAstRebuild(@UIEventTopic("synetia/editor/reconciled") Event event) {
        if (event.containsProperty("inputUri")) {
            String astInputUri = event.getProperty("inputUri").toString();
            if (editor.getInputUri().equals(astInputUri)) {
                // Stored even when null, which makes getAdapter return null until a later event
                // brings data.
                ast = event.getProperty("org.eclipse.e4.data");
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object getAdapter(Class adapter) {
        // A fresh Tasklist is built on every call by rescanning the whole document; other adapter
        // types, or no payload yet, yield null.
        if (adapter == Tasklist.class && ast != null) {
            Tasklist tasklist = new Tasklist();
            tasklist.editorUri = editor.getInputUri();
            if (ast instanceof AST) {
                buildTaskList(tasklist);
            } else {
                buildFreeTaskList(tasklist);
            }
            return tasklist;
        } else {
            return null;
        }
    }

    private void buildFreeTaskList(Tasklist tasklist) {
        boolean caseSensitive = applicationPreferences.getBoolean(
                "synetia.ui.editor.tasktags.casesensitive", false);
        String pref = applicationPreferences.get("synetia.ui.editor.tasktags",
                "TODO,FIXME");

        // A blank preference yields an empty task array instead of a pattern with an empty
        // alternation.
        if (StringUtils.isBlank(pref)) {
            tasklist.tasks = new Task[0];
            return;
        }

        List<Task> tasks = new ArrayList<>();
        List<String> quotedTags = new ArrayList<>();

        // Tags are split on commas and used exactly as written, spaces included; Pattern.quote
        // makes any regex characters in them literal.
        for (String taskTag : pref.split(",")) {
            quotedTags.add(Pattern.quote(taskTag));
        }

        Pattern pattern;
        if (caseSensitive) {
            // The leading greedy .* makes matches() settle on the last // on the line that is
            // followed by optional whitespace and a tag; group 1 is that tag.
            pattern = Pattern.compile(".*\\/\\/\\s*(" + StringUtils.join(quotedTags, "|") + ").*", Pattern.CANON_EQ);
        } else {
            pattern = Pattern.compile(".*\\/\\/\\s*(" + StringUtils.join(quotedTags, "|") + ").*", Pattern.CANON_EQ
                    | Pattern.CASE_INSENSITIVE);
        }
        int lineNumber = 1;
        // Lines are split on LF or CRLF, and lineNumber advances for every line, matched or not,
        // so it always equals the document line.
        for (String line : editor.getDocument().get().split("\r?\n")) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches()) {
                int end = matcher.end(1);
                if (line.length() == end) {
                    tasks.add(new Task(line.substring(end).trim(), memberPath, editor.getInputUri(), lineNumber));
                } else {
                    char followingChar = line.charAt(end);
                    if (followingChar == ' ' || followingChar == ':') {
                        Task task = new Task(line.substring(end).trim(), memberPath, editor.getInputUri(), lineNumber);
                        tasks.add(task);
                    }
                }
            }
            lineNumber = lineNumber + 1;
        }

        tasklist.tasks = tasks.toArray(new Task[tasks.size()]);
    }

    private void buildTaskList(Tasklist tasklist) {
        boolean caseSensitive = applicationPreferences.getBoolean(
                "synetia.ui.editor.tasktags.casesensitive", false);
        String pref = applicationPreferences.get("synetia.ui.editor.tasktags",
                "TODO,FIXME");

        if (StringUtils.isBlank(pref)) {
            tasklist.tasks = new Task[0];
            return;
        }

        List<Task> tasks = new ArrayList<>();
        List<String> quotedTags = new ArrayList<>();

        for (String taskTag : pref.split(",")) {
            quotedTags.add(Pattern.quote(taskTag));
        }

        Pattern freePattern;
        if (caseSensitive) {
            // At least seven characters of any kind must precede //, so a // within the first
            // seven columns is not matched by this pattern.
            freePattern = Pattern
                    .compile("........*\\/\\/\\s*(" + StringUtils.join(quotedTags, "|") + ").*", Pattern.CANON_EQ);
        } else {
            freePattern = Pattern.compile("........*\\/\\/\\s*(" + StringUtils.join(quotedTags, "|") + ").*",
                    Pattern.CANON_EQ | Pattern.CASE_INSENSITIVE);
        }

        Pattern fixedPattern;
        if (caseSensitive) {
            fixedPattern = Pattern
                    .compile("......\\*\\s*(" + StringUtils.join(quotedTags, "|") + ").*", Pattern.CANON_EQ);
        } else {
            fixedPattern = Pattern.compile("......\\*\\s*(" + StringUtils.join(quotedTags, "|") + ").*",
                    Pattern.CANON_EQ | Pattern.CASE_INSENSITIVE);
        }

        int lineNumber = 1;
        for (String line : editor.getDocument().get().split("\r?\n")) {

            Matcher matchedMatcher = null;
            Matcher freeMatcher = freePattern.matcher(line);
            Matcher fixedMatcher = fixedPattern.matcher(line);

            // The // pattern is tried first, so when a line matches both, the tag position from
            // the // match is used.
            if (freeMatcher.matches()) {
                matchedMatcher = freeMatcher;
            } else if (fixedMatcher.matches()) {
                matchedMatcher = fixedMatcher;
            }

            if (matchedMatcher != null) {
                int end = matchedMatcher.end(1);
                // Same acceptance rule as the free scan: the tag ends the line or is followed by a
                // space or colon.
                if (line.length() == end) {
                    tasks.add(new Task(line.substring(end).trim(), memberPath, editor.getInputUri(), lineNumber));
                } else {
                    char followingChar = line.charAt(end);
                    if (followingChar == ' ' || followingChar == ':') {
                        Task task = new Task(line.substring(end).trim(), memberPath, editor.getInputUri(), lineNumber);
                        tasks.add(task);
                    }
                }
            }
            lineNumber = lineNumber + 1;
        }

        tasklist.tasks = tasks.toArray(new Task[tasks.size()]);
    }
}
