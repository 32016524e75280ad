/*
 * Declares an empty class with no members or behavior.
 */
package synetia.ui.editor.rpg;

public class WordBoundaryTest {}
