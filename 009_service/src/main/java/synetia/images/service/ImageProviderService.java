/*
 * Declares the string keys under which icons and colors are requested from an inherited resource
 * provider. The class adds only public static constants and overrides nothing, so how a key
 * becomes an image or color is decided entirely by the base class and whatever backs it. The keys
 * fall into groups for general icons, outline entries, XML views, unit-test results, REST icons
 * and colors. Image keys all begin with IMAGE_ and color keys with COLOR_.
 */
package synetia.images.service;

import org.eclipse.e4.tools.services.BasicResourceProvider;

/**
 * Adds no state or methods, so an instance behaves exactly like the base provider; the constants
 * below only name the keys passed to it.
 */
public class ImageProviderService extends BasicResourceProvider {

	// Plugin: icons
	public static final String IMAGE_ADD = "IMAGE_ADD"; //$NON-NLS-1$
	/**
	 * These are compile-time constants, so the Java compiler copies their values into every class
	 * that references them; changing a value means recompiling those callers too, or they keep
	 * using the old string.
	 */
	public static final String IMAGE_CATEGORY = "IMAGE_CATEGORY"; //$NON-NLS-1$
	/**
	 * The NON-NLS marker tells Eclipse externalization tooling that the literal is a key rather
	 * than user-visible text, so it is left untranslated and lookups keep matching exactly.
	 */
	public static final String IMAGE_CLEAR = "IMAGE_CLEAR"; //$NON-NLS-1$
	/**
	 * A separate key from IMAGE_CLEAR; nothing in this class relates the two, so each must be
	 * resolvable on its own.
	 */
	public static final String IMAGE_CLEAR_24 = "IMAGE_CLEAR_24"; //$NON-NLS-1$
	public static final String IMAGE_CONNECT = "IMAGE_CONNECT"; //$NON-NLS-1$
	public static final String IMAGE_COLLAPSE = "IMAGE_COLLAPSE"; //$NON-NLS-1$
	public static final String IMAGE_COMPILE = "IMAGE_COMPILE"; //$NON-NLS-1$
	public static final String IMAGE_COMPLETE = "IMAGE_COMPLETE"; //$NON-NLS-1$
	public static final String IMAGE_DEBUG = "IMAGE_DEBUG"; //$NON-NLS-1$
	public static final String IMAGE_DEBUG_RUN = "IMAGE_DEBUG_RUN"; //$NON-NLS-1$
	public static final String IMAGE_DEFAULT = "IMAGE_DEFAULT"; //$NON-NLS-1$
	public static final String IMAGE_DELETE = "IMAGE_DELETE"; //$NON-NLS-1$
	public static final String IMAGE_DISCONNECT = "IMAGE_DISCONNECT"; //$NON-NLS-1$
	public static final String IMAGE_DOWN = "IMAGE_DOWN"; //$NON-NLS-1$
	/**
	 * The list is not in strict alphabetical order, so before adding a key, search for it by name
	 * rather than by its expected position, or two fields may end up holding the same value.
	 */
	public static final String IMAGE_DATA_AREA = "IMAGE_DATA_AREA"; //$NON-NLS-1$
	public static final String IMAGE_DATES = "IMAGE_DATES"; //$NON-NLS-1$
	public static final String IMAGE_EDIT = "IMAGE_EDIT"; //$NON-NLS-1$
	public static final String IMAGE_ERROR = "IMAGE_ERROR"; //$NON-NLS-1$
	public static final String IMAGE_EXPAND = "IMAGE_EXPAND"; //$NON-NLS-1$
	public static final String IMAGE_EXPORT = "IMAGE_EXPORT"; //$NON-NLS-1$
	/**
	 * The four file-kind keys and the plain IMAGE_FILE key are independent strings; choosing among
	 * them is left to the code that uses them.
	 */
	public static final String IMAGE_FILE_LOGICAL = "IMAGE_FILE_LOGICAL"; //$NON-NLS-1$
	public static final String IMAGE_FILE_PHYSICAL = "IMAGE_FILE_PHYSICAL"; //$NON-NLS-1$
	public static final String IMAGE_FILE_SOURCE = "IMAGE_FILE_SOURCE"; //$NON-NLS-1$
	public static final String IMAGE_FILE_MEMBER = "IMAGE_FILE_MEMBER"; //$NON-NLS-1$
	public static final String IMAGE_FILE = "IMAGE_FILE"; //$NON-NLS-1$
	public static final String IMAGE_FILTER = "IMAGE_FILTER"; //$NON-NLS-1$
	public static final String IMAGE_FOLDER = "IMAGE_FOLDER"; //$NON-NLS-1$
	public static final String IMAGE_HELP = "IMAGE_HELP"; //$NON-NLS-1$
	public static final String IMAGE_IMPORT = "IMAGE_IMPORT"; //$NON-NLS-1$
	public static final String IMAGE_INFORMATION = "IMAGE_INFORMATION"; //$NON-NLS-1$
	/**
	 * Five keys share the JOB naming; their values all differ, so one cannot stand in for another
	 * when resolved.
	 */
	public static final String IMAGE_JOBS = "IMAGE_JOBS"; //$NON-NLS-1$
	public static final String IMAGE_JOBS_DISABLED = "IMAGE_JOBS_DISABLED"; //$NON-NLS-1$
	public static final String IMAGE_JOB_RUNNING = "IMAGE_JOB_RUNNING"; //$NON-NLS-1$
	public static final String IMAGE_JOB_ENDED = "IMAGE_JOB_ENDED"; //$NON-NLS-1$
	public static final String IMAGE_JOB_QUEUED = "IMAGE_JOB_QUEUED"; //$NON-NLS-1$
	public static final String IMAGE_LIBRARY = "IMAGE_LIBRARY"; //$NON-NLS-1$
	public static final String IMAGE_LOOPTARGET = "IMAGE_LOOPTARGET"; //$NON-NLS-1$
	public static final String IMAGE_MARKDOWN = "IMAGE_MARKDOWN"; //$NON-NLS-1$
	public static final String IMAGE_MERGE = "IMAGE_MERGE"; //$NON-NLS-1$
	public static final String IMAGE_MESSAGE = "IMAGE_MESSAGE"; //$NON-NLS-1$
	public static final String IMAGE_MODULE = "IMAGE_MODULE"; //$NON-NLS-1$
	public static final String IMAGE_OK = "IMAGE_OK"; //$NON-NLS-1$
	/**
	 * Like IMAGE_CLEAR_24, this suffixed key is distinct from IMAGE_OK and is looked up
	 * separately.
	 */
	public static final String IMAGE_OK_24 = "IMAGE_OK_24"; //$NON-NLS-1$
	public static final String IMAGE_OPEN_FOLDER = "IMAGE_OPEN_FOLDER"; //$NON-NLS-1$
	public static final String IMAGE_PRINT = "IMAGE_PRINT"; //$NON-NLS-1$
	public static final String IMAGE_PROGRAM = "IMAGE_PROGRAM"; //$NON-NLS-1$
	public static final String IMAGE_PROGRESS = "IMAGE_PROGRESS"; //$NON-NLS-1$
	public static final String IMAGE_PROPERTIES = "IMAGE_PROPERTIES"; //$NON-NLS-1$
	public static final String IMAGE_RECORDFORMAT = "IMAGE_RECORDFORMAT"; //$NON-NLS-1$
	public static final String IMAGE_REFRESH = "IMAGE_REFRESH"; //$NON-NLS-1$
	public static final String IMAGE_REMOVE = "IMAGE_REMOVE"; //$NON-NLS-1$
	public static final String IMAGE_REMOVE_ALL = "IMAGE_REMOVE_ALL"; //$NON-NLS-1$
	public static final String IMAGE_RENAME = "IMAGE_RENAME"; //$NON-NLS-1$
	public static final String IMAGE_SAVE_AS = "IMAGE_SAVE_AS"; //$NON-NLS-1$
	public static final String IMAGE_SCRIPT = "IMAGE_SCRIPT"; //$NON-NLS-1$
	public static final String IMAGE_SEARCH = "IMAGE_SEARCH"; //$NON-NLS-1$
	public static final String IMAGE_SEARCH_HISTORY = "IMAGE_SEARCH_HISTORY"; //$NON-NLS-1$
	public static final String IMAGE_SEARCH_OBJECT = "IMAGE_SEARCH_OBJECT"; //$NON-NLS-1$
	/**
	 * The three server keys differ only by suffix; a caller must pick the exact constant, as this
	 * class offers no fallback between them.
	 */
	public static final String IMAGE_SERVER = "IMAGE_SERVER"; //$NON-NLS-1$
	public static final String IMAGE_SERVER_SSL = "IMAGE_SERVER_SSL"; //$NON-NLS-1$
	public static final String IMAGE_SERVER_OFF = "IMAGE_SERVER_OFF"; //$NON-NLS-1$
	public static final String IMAGE_SERVICEPROGRAM = "IMAGE_SERVICEPROGRAM"; //$NON-NLS-1$
	public static final String IMAGE_SLEEP = "IMAGE_SLEEP"; //$NON-NLS-1$
	public static final String IMAGE_SORT = "IMAGE_SORT"; //$NON-NLS-1$
	public static final String IMAGE_START = "IMAGE_START"; //$NON-NLS-1$
	public static final String IMAGE_STOP = "IMAGE_STOP"; //$NON-NLS-1$
	public static final String IMAGE_TEMPLATE = "IMAGE_TEMPLATE"; //$NON-NLS-1$
	public static final String IMAGE_TEXT = "IMAGE_TEXT"; //$NON-NLS-1$
	public static final String IMAGE_TOP_LEVEL_IFS = "IMAGE_TOP_LEVEL_IFS"; //$NON-NLS-1$
	public static final String IMAGE_TOP_LEVEL_QSYS = "IMAGE_TOP_LEVEL_QSYS"; //$NON-NLS-1$
	public static final String IMAGE_TRASH = "IMAGE_TRASH"; //$NON-NLS-1$
	public static final String IMAGE_UP = "IMAGE_UP"; //$NON-NLS-1$
	public static final String IMAGE_UP_NAV = "IMAGE_UP_NAV"; //$NON-NLS-1$
	public static final String IMAGE_USERSPACE = "IMAGE_USERSPACE"; //$NON-NLS-1$
	public static final String IMAGE_WARNING = "IMAGE_WARNING"; //$NON-NLS-1$
	public static final String IMAGE_WIZARD = "IMAGE_WIZARD"; //$NON-NLS-1$

	/**
	 * The spool keys sit under the same icons heading and follow the same rule of value equal to
	 * field name.
	 */
	public static final String IMAGE_SPOOL_DELETE = "IMAGE_SPOOL_DELETE"; //$NON-NLS-1$
	public static final String IMAGE_SPOOL_HOLD = "IMAGE_SPOOL_HOLD"; //$NON-NLS-1$
	public static final String IMAGE_SPOOL_OPEN = "IMAGE_SPOOL_OPEN"; //$NON-NLS-1$
	public static final String IMAGE_SPOOL_GREEN = "IMAGE_SPOOL_GREEN"; //$NON-NLS-1$
	public static final String IMAGE_SPOOL_RED = "IMAGE_SPOOL_RED"; //$NON-NLS-1$

	// outline
	public static final String IMAGE_OUTLINE_PEP = "IMAGE_OUTLINE_PEP"; //$NON-NLS-1$
	/**
	 * Several outline kinds come in pairs of a plain key and an _EXPORTED key, for example
	 * IMAGE_OUTLINE_VARIABLE and IMAGE_OUTLINE_VARIABLE_EXPORTED, and each member of a pair is an
	 * independent string.
	 */
	public static final String IMAGE_OUTLINE_PARAMETER = "IMAGE_OUTLINE_PARAMETER"; //$NON-NLS-1$
	public static final String IMAGE_OUTLINE_PROC_PRIVATE = "IMAGE_OUTLINE_PROC_PRIVATE"; //$NON-NLS-1$
	public static final String IMAGE_OUTLINE_PROC_EXPORTED = "IMAGE_OUTLINE_PROC_EXPORTED"; //$NON-NLS-1$
	/**
	 * The field name and its value are spelled differently, the value reading
	 * IMAGE_OUTLINE_PROTOTYPE; code matching raw strings must use that value, while code
	 * referencing the field is unaffected.
	 */
	public static final String IMAGE_OUTLINE_PROTOYPE = "IMAGE_OUTLINE_PROTOTYPE"; //$NON-NLS-1$
	public static final String IMAGE_OUTLINE_SUBROUTINE = "IMAGE_OUTLINE_SUBROUTINE"; //$NON-NLS-1$
	public static final String IMAGE_OUTLINE_VARIABLE = "IMAGE_OUTLINE_VARIABLE"; //$NON-NLS-1$
	public static final String IMAGE_OUTLINE_VARIABLE_EXPORTED = "IMAGE_OUTLINE_VARIABLE_EXPORTED"; //$NON-NLS-1$
	public static final String IMAGE_OUTLINE_CONSTANT = "IMAGE_OUTLINE_CONSTANT"; //$NON-NLS-1$
	public static final String IMAGE_OUTLINE_CONSTANT_EXPORTED = "IMAGE_OUTLINE_CONSTANT_EXPORTED"; //$NON-NLS-1$
	public static final String IMAGE_OUTLINE_DATA_STRUCTURE = "IMAGE_OUTLINE_DATA_STRUCTURE"; //$NON-NLS-1$
	public static final String IMAGE_OUTLINE_DATA_STRUCTURE_EXPORTED = "IMAGE_OUTLINE_DATA_STRUCTURE_EXPORTED"; //$NON-NLS-1$
	public static final String IMAGE_OUTLINE_INCLUDE = "IMAGE_OUTLINE_INCLUDE"; //$NON-NLS-1$
	public static final String IMAGE_OUTLINE_WORKSTATION = "IMAGE_OUTLINE_WORKSTATION"; //$NON-NLS-1$

	// XML views
	public static final String IMAGE_XML_ELEMENT = "IMAGE_XML_ELEMENT"; //$NON-NLS-1$
	/**
	 * The XML keys carry the shared IMAGE_ prefix, so they cannot collide with any COLOR_ key
	 * below.
	 */
	public static final String IMAGE_XML_ATTRIBUTE = "IMAGE_XML_ATTRIBUTE"; //$NON-NLS-1$

	// RPG UNIT
	public static final String IMAGE_RPGUNIT_ERROR = "IMAGE_RPGUNIT_ERROR"; //$NON-NLS-1$
	/**
	 * The unit-test keys carry an RPGUNIT segment after the prefix, so IMAGE_RPGUNIT_ERROR and the
	 * general IMAGE_ERROR, for example, are different keys.
	 */
	public static final String IMAGE_RPGUNIT_FAILURE = "IMAGE_RPGUNIT_FAILURE"; //$NON-NLS-1$
	public static final String IMAGE_RPGUNIT_ILEUNIT = "IMAGE_RPGUNIT_ILEUNIT"; //$NON-NLS-1$
	public static final String IMAGE_RPGUNIT_RERUN = "IMAGE_RPGUNIT_RERUN"; //$NON-NLS-1$
	public static final String IMAGE_RPGUNIT_RUN = "IMAGE_RPGUNIT_RUN"; //$NON-NLS-1$
	public static final String IMAGE_RPGUNIT_TEST_FAILED = "IMAGE_RPGUNIT_TEST_FAILED"; //$NON-NLS-1$
	public static final String IMAGE_RPGUNIT_TEST_SUCCESS = "IMAGE_RPGUNIT_TEST_SUCCESS"; //$NON-NLS-1$
	public static final String IMAGE_RPGUNIT_TOGGLE = "IMAGE_RPGUNIT_TOGGLE"; //$NON-NLS-1$

	/**
	 * These three keys differ only in a trailing number; each is a separate lookup and none is
	 * derived from another.
	 */
	public static final String IMAGE_REST_API16 = "IMAGE_REST_API16"; //$NON-NLS-1$
	public static final String IMAGE_REST_API24 = "IMAGE_REST_API24"; //$NON-NLS-1$
	public static final String IMAGE_REST_API32 = "IMAGE_REST_API32"; //$NON-NLS-1$

	// Plugin: Color
	public static final String COLOR_BLACK = "COLOR_BLACK"; //$NON-NLS-1$
	/**
	 * Color keys share this class with image keys, but every color value starts with COLOR_ and
	 * every image value with IMAGE_, so no color value can equal an image value.
	 */
	public static final String COLOR_WHITE = "COLOR_WHITE"; //$NON-NLS-1$

	/**
	 * A single outline color key, separate from the outline image keys above.
	 */
	public static final String COLOR_OUTLINE_TYPE = "COLOR_OUTLINE_TYPE"; //$NON-NLS-1$

	/**
	 * Three properties keys, distinguished by their last word, each its own lookup.
	 */
	public static final String COLOR_PROPERTIES_KEY = "COLOR_PROPERTIES_KEY"; //$NON-NLS-1$
	public static final String COLOR_PROPERTIES_VALUE = "COLOR_PROPERTIES_VALUE"; //$NON-NLS-1$
	public static final String COLOR_PROPERTIES_COMMENT = "COLOR_PROPERTIES_COMMENT"; //$NON-NLS-1$

	/**
	 * The second highlight key only adds MATCH to the first and holds a distinct value.
	 */
	public static final String COLOR_SEARCH_HIGHLIGHT = "COLOR_SEARCH_HIGHLIGHT"; //$NON-NLS-1$
	public static final String COLOR_SEARCH_MATCH_HIGHLIGHT = "COLOR_SEARCH_MATCH_HIGHLIGHT"; //$NON-NLS-1$

	/**
	 * The content-assist keys form a group of three with distinct values.
	 */
	public static final String COLOR_CONTENT_ASSIST_TEMPLATE = "COLOR_CONTENT_ASSIST_TEMPLATE"; //$NON-NLS-1$
	public static final String COLOR_CONTENT_ASSIST_DESCRIPTION = "COLOR_CONTENT_ASSIST_DESCRIPTION"; //$NON-NLS-1$
	public static final String COLOR_CONTENT_ASSIST_BOX = "COLOR_CONTENT_ASSIST_BOX"; //$NON-NLS-1$

	/**
	 * The dark-editor keys close the list; a new color key added after them should keep the COLOR_
	 * prefix and a value equal to its field name.
	 */
	public static final String COLOR_DARK_EDITOR_DEFAULT= "COLOR_DARK_EDITOR_DEFAULT"; //$NON-NLS-1$
	public static final String COLOR_DARK_EDITOR_BACKGROUND_DEFAULT= "COLOR_DARK_EDITOR_BACKGROUND_DEFAULT"; //$NON-NLS-1$
	public static final String COLOR_DARK_EDITOR_SECONDARY= "COLOR_DARK_EDITOR_SECONDARY"; //$NON-NLS-1$

}
