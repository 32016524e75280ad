/*
 * Eight category constants; their declaration order fixes their ordinal values.
 */
package synetia.ui.editor.rpg;

public enum OutlineCategories {

	Files, Includes, Prototypes, Constants, Variables, PEP, Procedures, Subroutines

}
