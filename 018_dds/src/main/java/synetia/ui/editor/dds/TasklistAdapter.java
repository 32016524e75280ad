/*
 * Supplies a Tasklist of tagged comments for one editor. Injection provides the input URI,
 * application preferences and the RemoteEditor; postConstruct derives the member path, and
 * reconcile events for the same URI keep the latest Ast. getAdapter builds a fresh Tasklist only
 * once an Ast has arrived, but the tasks are scanned from the editor's current document text.
 */
package synetia.ui.editor.dds;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import synetia.common.EditorInputUriUtil;
import synetia.common.model.Task;
import synetia.common.model.Tasklist;
import synetia.ui.editor.RemoteEditor;
import synetia.ui.editor.dds.ast.Ast;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.osgi.service.event.Event;

public class TasklistAdapter implements IAdaptable {
    @Inject
    @Named("inputUri")
    private String inputUri;

    @Inject
    @Preference(nodePath = "synetia.application")
    protected IEclipsePreferences applicationPreferences;

    @Inject
    private RemoteEditor editor;
    private String memberPath;

    private Ast ast;

    @PostConstruct
    private void postConstruct() {
        // Runs after field injection, so inputUri is already set here.
        this.memberPath = EditorInputUriUtil.getMemberPath(this.inputUri);
    }

    @Inject
    @Optional
    public void notifiedAstRebuild(@UIEventTopic("synetia/editor/reconciled") Event event) {
        if (event.containsProperty("inputUri")) {
            String astInputUri = event.getProperty("inputUri").toString();
            Object eventData = event.getProperty("org.eclipse.e4.data");
            if (inputUri.equals(astInputUri)) {
                if (eventData != null && eventData instanceof Ast) {
                    ast = (Ast) eventData;
                } else {
                    ast = null;
                }
            }
        }
    }

    @Override
    public Object getAdapter(@SuppressWarnings("rawtypes") Class clazz) {
        if (clazz == Tasklist.class) {
            if (ast != null) {
                Tasklist tl = new Tasklist();
                tl.editorUri = inputUri;
                tl.tasks = buildTasks(ast);
                return tl;
            }
        }
        return null;
    }

    private Task[] buildTasks(Ast ast) {
        boolean tagCaseSensitive = applicationPreferences.getBoolean("synetia.ui.editor.tasktags.casesensitive", false);
        String taskTagsStr = applicationPreferences.get("synetia.ui.editor.tasktags", "TODO,FIXME");
        if (StringUtils.isBlank(taskTagsStr)) {
            return new Task[0];
        }
        List<Task> tasks = new LinkedList<>();
        List<String> quotedTags = new ArrayList<>();
        for (String tag : taskTagsStr.split(",")) { //$NON-NLS-1$
            // Quoting makes each tag match literally; tags are not trimmed, so a space after a
            // comma stays part of the next tag.
            quotedTags.add(Pattern.quote(tag));
        }
        Pattern pattern;
        if (tagCaseSensitive) {
            // The pattern accepts leading whitespace, then any tag, then anything; matches() must
            // cover the whole text after the '*'.
            pattern = Pattern.compile("\\s*(" + StringUtils.join(quotedTags, "|") + ").*", Pattern.UNICODE_CASE);
        } else {
            pattern = Pattern.compile("\\s*(" + StringUtils.join(quotedTags, "|") + ").*", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
        }
        String[] lines = editor.getDocument().get().split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            // comment lines carry '*' in column 7; the tag follows after it
            if (lines[i].length() >= 8 && lines[i].charAt(6) == '*') {
                Matcher matcher = pattern.matcher(lines[i].substring(7));
                if (matcher.matches()) {
                    int end = matcher.end(1);
                    tasks.add(new Task(lines[i].substring(end + 7).trim(), memberPath, inputUri, i + 1));
                }
            }
        }
        return tasks.toArray(new Task[tasks.size()]);
    }
}
