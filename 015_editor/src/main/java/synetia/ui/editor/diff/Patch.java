package synetia.ui.editor.diff;

/**
 * The result of a {@link DiffAlgorithm}: the difference between an original and a revised text.
 */
public class Patch {
}
