/*
 * Kinds of source elements that can be indexed.
 */
package synetia.services.api;

public enum Indexed {

	Constant,
	Variable,
	File,
	Procedure,
	Prototype,
	Subroutine
}
