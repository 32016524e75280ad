/*
 * Holds a module name and library, with setters that return the instance so calls can be chained.
 */
package synetia.ui.dialog;

/**
 * This represents a bound module.
 *
 */
class BoundModule {
	public String name;
	public String library;

	public BoundModule() {
	}
	
	public BoundModule setName(String name) {
		this.name = name;
		return this;
	}

	public BoundModule setLibrary(String library) {
		this.library = library;
		return this;
	}

	@Override
	public String toString() {
		// Unset fields print as null, e.g. "null/NAME".
		return library + "/" + name;
	}
}
