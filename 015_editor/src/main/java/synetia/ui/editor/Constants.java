package synetia.ui.editor;

/**
 * Here a constants for the plugin are defined.
 */
public class Constants {

    /**
     * Plugin id of this plugin.
     */
    public static final String PLUGIN_ID = "synetia.ui.editor";

    /** Id of the default part descriptor. */
    public static final String DEFAULT_PART_DESCRIPTOR_ID = "synetia.ui.editor.partdescriptor.default";

    /** Id of the default part descriptor for the IFS editor. */
    public static final String DEFAULT_IFS_PART_DESCRIPTOR_ID = "synetia.ui.editor.partdescriptor.ifs.default";

    /**
     * Content type id for editors that have no specific content type.
     */
    public static final String DEFAULT_CONTENT_TYPE_ID = "synetia.ui.editor.default";

    public static final String DEFAULT_COMMAND_ID = "synetia.ui.editor.command.open.with.default";

    /**
     * Event property keys used when publishing editor events.
     */
    public static final String EVENT_SOURCE_ID = "viewerId";

    public static final String CONNECTION = "connection";

    public static final String PATH = "path";

    public static final String ANNOTATION_VARIABLE = "synetia.ui.editor.annotation.variable";

    public static final String ANNOTATION_CURSOR = "synetia.ui.editor.annotation.cursor";

    public static final String LINKEDMODE_CATEGORY_TEMPLATE = "synetia.template.proposal.category";

}
