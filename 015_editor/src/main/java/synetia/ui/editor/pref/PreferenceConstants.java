/*
 * Holds the preference keys for the editor settings, plus one default value. The task tag entries
 * are the ones the task tag page reads in loadPreferences and writes in save. TASK_TAGS_DEFAULT is
 * a comma-separated tag list, not a key, and is split the same way as a stored value.
 */
package synetia.ui.editor.pref;

/**
 * This class declares constants used in the Editor preferences property
 */
public class PreferenceConstants
{
    public static final String HIGHLIGHT_CURRENT_LINE = "synetia.ui.editor.highlight";
    public static final String SHOW_LINE_NUMBERS = "synetia.ui.editor.linenumbers";
    public static final String SPACE_FOR_TABS = "synetia.ui.editor.spacesfortabs";
    public static final String SHOW_PRINT_MARGIN = "synetia.ui.editor.printmargin";
    public static final String PRINT_MARGIN_VALUE = "synetia.ui.editor.printmarginvalue";
    public static final String RETAIN_EDITORS = "synetia.ui.editor.retaineditors";
    public static final String DEBUG_JTOPEN = "synetia.ui.editor.debug.jtopen";
    public static final String TAB_WIDTH = "synetia.ui.editor.tabwidth";
    public static final String LINE_NUMBER_INCREMENTATION = "synetia.ui.editor.line.number.incrementation";
    public static final String RESEQUENCE_LINE_NUMBERS = "synetia.ui.editor.resequence.line.numbers";
    public static final String TASK_TAGS = "synetia.ui.editor.tasktags";
    public static final String TASK_TAGS_CASE_SENSITIVE = "synetia.ui.editor.tasktags.casesensitive";
    public static final String TASK_TAGS_DEFAULT = "TODO,FIXME";
    public final static String ENDJOB_DELAY = "synetia.ui.editor.endjob.delay";
    public final static String INCLUDE_PATH = "synetia.ui.editor.include.path";
    public final static String CONTENT_ASSIST = "synetia.ui.editor.content.assist";
    public final static String RETAIN_5250_SOURCE_COLORING =
            "synetia.ui.editor.retain5250sourcecoloring";
}
