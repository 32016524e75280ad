/*
 * Holds a service program's name, library, signature and activation, with setters that return the
 * instance so calls can be chained.
 */
package synetia.ui.dialog;

/**
 * This represents a bound service program.
 *
 */
class BoundServiceProgram {

	public String serviceProgram;
	public String library;
	public String signature;
	public String activation;

	public BoundServiceProgram() {
	}
	
	public BoundServiceProgram setServiceProgram(String serviceProgram) {
		this.serviceProgram = serviceProgram;
		return this;
	}

	public BoundServiceProgram setLibrary(String library) {
		this.library = library;
		return this;
	}

	public BoundServiceProgram setSignature(String signature) {
		this.signature = signature;
		return this;
	}

	public BoundServiceProgram setActivation(String activation) {
		this.activation = activation;
		return this;
	}

	@Override
	public String toString() {
		// With library LIB, program PGM, signature S and activation A this gives "LIB/PGM (S) -
		// A"; unset fields print as null.
		return this.library + "/" + this.serviceProgram + " (" + signature + ") - "+ activation;
	}

	
}
