/*
 * Turns the comments of the latest AST for one editor input into task-list entries. The input URI
 * is injected by name and converted to a member path after construction, and the AST is replaced
 * whenever a reconcile event for that URI arrives. Each Tasklist request rescans all comments
 * against the configured tags, so preference changes apply on the next request.
 */
package synetia.ui.editor.cl;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import synetia.common.EditorInputUriUtil;
import synetia.common.model.Task;
import synetia.common.model.Tasklist;
import synetia.ui.editor.cl.ast.AbstractToken;
import synetia.ui.editor.cl.ast.Ast;
import synetia.ui.editor.cl.ast.Comment;
import synetia.ui.editor.cl.ast.Statement;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.osgi.service.event.Event;

/**
 * Adapts an editor to provide content for the tasklist view.
 * <p>
 * Tasks are comment lines of the latest AST that start with one of the task
 * tags listed in the property "synetia.ui.editor.tasktags" of the
 * application preferences.
 */
public class TasklistAdapter implements IAdaptable
{
    @Inject
    @Named("inputUri")
    private String inputUri;

    @Inject
    @Preference(nodePath = "synetia.application")
    protected IEclipsePreferences applicationPreferences;

    private String memberPath;
    /**
     * Null until a matching reconcile event arrives; while it is null, getAdapter returns null.
     */
    private Ast ast;

    @PostConstruct
    private void postConstruct()
    {
        this.memberPath = EditorInputUriUtil.getMemberPath(this.inputUri);
    }

    @Inject
    @Optional
    public void notifiedAstRebuild(
            @UIEventTopic("synetia/editor/reconciled") Event event)
    {
        // Events without an inputUri property cannot be matched to an editor and are ignored.
        if (!event.containsProperty("inputUri")) {
            return;
        }

        String astInputUri = event.getProperty("inputUri").toString();

        Object eventData = event.getProperty("org.eclipse.e4.data");
        if (this.inputUri.equals(astInputUri)) {
            this.ast = ((eventData == null) || !(eventData instanceof Ast)
                    ? null
                    : (Ast)eventData);
        }
    }

    @Override
    public Object getAdapter(Class clazz)
    {
        // A new Tasklist is built on every call; nothing is cached between requests.
        if ((clazz == Tasklist.class) && (this.ast != null)) {
            Tasklist tasklist = new Tasklist();
            tasklist.editorUri = this.inputUri;
            tasklist.tasks = buildTasks(this.ast);
            return tasklist;
        }
        else {
            return null;
        }
    }

    private Task[] buildTasks(Ast ast)
    {
        boolean caseSensitive = this.applicationPreferences.getBoolean(
                "synetia.ui.editor.tasktags.casesensitive", false);
        String taskTags = this.applicationPreferences.get(
                "synetia.ui.editor.tasktags", "TODO,FIXME");
        // A blank tag list yields no tasks without reading the AST.
        if (StringUtils.isBlank(taskTags)) {
            return new Task[0];
        }

        List<Task> tasks = new LinkedList<Task>();

        List<String> quotedTags = new ArrayList<String>();
        // Tags are split on commas without trimming, so a space after a comma becomes part of the
        // next tag, and Pattern.quote makes every tag literal.
        for (String taskTag : taskTags.split(",")) {
            quotedTags.add(Pattern.quote(taskTag));
        }

        Pattern pattern;
        if (caseSensitive) {
            // With the default tags the pattern is \s*(\QTODO\E|\QFIXME\E).* and must match the
            // whole line: optional leading whitespace, then a tag, then anything.
            pattern = Pattern.compile("\\s*(" + StringUtils.join(quotedTags, "|") + ").*",
                    Pattern.DOTALL);
        }
        else {
            pattern = Pattern.compile("\\s*(" + StringUtils.join(quotedTags, "|") + ").*",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        List<Comment> comments = ast.listComments();
        if (comments != null) {
            for (Comment comment : comments) {
                List<String> commentLines = buildCommentLines(comment);

                int lineIndex = 0;
                for (String line : commentLines) {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.matches()) {
                        int end = matcher.end(1);
                        // A tag that ends the line produces a task with empty text.
                        if (line.length() == end) {
                            tasks.add(new Task(line.substring(end).trim(), this.memberPath,
                                    this.inputUri, comment.getStart().line + 1 + lineIndex));
                        }
                        else {
                            char followingChar = line.charAt(end);
                            if ((followingChar == ' ') || (followingChar == ':')) {
                                Task task = new Task(line.substring(end).trim(), this.memberPath,
                                        this.inputUri, comment.getStart().line + 1 + lineIndex);
                                tasks.add(task);
                            }
                        }
                    }

                    // The index advances for every line, matched or not, so task line numbers stay
                    // aligned with the comment's lines.
                    lineIndex++;
                }
            }
        }

        return tasks.toArray(new Task[tasks.size()]);
    }

    private List<String> buildCommentLines(Comment comment)
    {
        // A comment on a single line is used whole, as its toString text.
        if (comment.getStart().line == comment.getEnd().line) {
            return Arrays.asList(comment.toString());
        }

        List<String> lines = new ArrayList<String>();
        Statement statement = comment.getStatement();

        // A multi-line comment with no tokens gives no lines.
        if (statement.list().isEmpty()) {
            return lines;
        }

        int line = comment.getStart().line;

        StringBuilder sb = new StringBuilder();
        for (AbstractToken token : statement.list()) {
            // Tokens are regrouped by line number; when the line changes, the text so far is
            // closed off with trailing spaces and '+' characters stripped, e.g. tokens "check",
            // "this", "+" on one line become "check this".
            if (token.line != line) {
                lines.add(StringUtils.stripEnd(sb.toString(), " +"));
                sb.setLength(0);
                line = token.line;
            }

            sb.append(token.value);
            // Each token is followed by exactly one space, so the original spacing between tokens
            // is not kept.
            sb.append(" ");
        }
        // Add the last line, which is not followed by a line change.
        if (sb.length() > 0) {
            lines.add(StringUtils.stripEnd(sb.toString(), " +"));
        }

        return lines;
    }
}
