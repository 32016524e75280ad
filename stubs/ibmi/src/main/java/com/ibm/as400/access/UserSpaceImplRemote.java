/*
 * IBM i stand-in (stubs/ibmi), own code: server side of UserSpace in JTOpen's proxy mode, in place of JTOpen's
 * class of this name. User spaces live in the job's QTEMP (memory), where the list APIs write them.
 */
package com.ibm.as400.access;

import java.util.Arrays;

class UserSpaceImplRemote implements UserSpaceImpl {

	private AS400ImplRemote system;
	private String name = "";
	private String library = "";
	private byte initialValue;
	private boolean autoExtendible = true;

	static void store(StandinHost.Job job, String name, byte[] bytes) {
		job.qtemp.put(name.trim().toUpperCase(), bytes);
	}

	@Override
	public void setProperties(AS400Impl impl, String path, String name, String library, boolean mustUseProgramCall,
			boolean mustUseSockets) {
		this.system = (AS400ImplRemote) impl;
		this.name = name.trim().toUpperCase();
		this.library = library.trim().toUpperCase();
	}

	private byte[] space() throws ObjectDoesNotExistException {
		byte[] b = system.job().qtemp.get(name);
		// Only user spaces in QTEMP are found in this stub; JTOpen reaches user spaces in any
		// library.
		if (b == null || !library.equals("QTEMP")) {
			throw new ObjectDoesNotExistException("/QSYS.LIB/" + library + ".LIB/" + name + ".USRSPC",
					ObjectDoesNotExistException.OBJECT_DOES_NOT_EXIST);
		}
		return b;
	}

	@Override
	public void create(byte[] domain, int length, boolean replace, String extendedAttribute, byte initialValue,
			String textDescription, String authority) throws ErrorCompletingRequestException {
		if (!replace && system.job().qtemp.containsKey(name)) {
			throw new ErrorCompletingRequestException(ErrorCompletingRequestException.AS400_ERROR, "CPF9870 Object " + name + " type *USRSPC already exists in library QTEMP.");
		}
		// The domain, extended attribute, text and authority are ignored here, while JTOpen passes
		// them to the system when it creates the space.
		byte[] b = new byte[length];
		Arrays.fill(b, initialValue);
		this.initialValue = initialValue;
		store(system.job(), name, b);
	}

	@Override
	public void delete() throws ObjectDoesNotExistException {
		space();
		system.job().qtemp.remove(name);
	}

	@Override
	public int getLength() throws ObjectDoesNotExistException {
		return space().length;
	}

	@Override
	public void setLength(int length) throws ObjectDoesNotExistException {
		store(system.job(), name, Arrays.copyOf(space(), length));
	}

	@Override
	public int read(byte[] buffer, int userSpaceOffset, int bufferOffset, int length) throws ObjectDoesNotExistException {
		byte[] b = space();
		if (userSpaceOffset >= b.length) {
			return -1;
		}
		int n = Math.min(length, b.length - userSpaceOffset);
		System.arraycopy(b, userSpaceOffset, buffer, bufferOffset, n);
		return n;
	}

	@Override
	public void write(byte[] buffer, int userSpaceOffset, int bufferOffset, int length, int forceAuxiliary)
			throws ObjectDoesNotExistException {
		byte[] b = space();
		// This stub grows the space past its end whether or not it is auto-extendible.
		if (userSpaceOffset + length > b.length) {
			b = Arrays.copyOf(b, userSpaceOffset + length);
			store(system.job(), name, b);
		}
		System.arraycopy(buffer, bufferOffset, b, userSpaceOffset, length);
	}

	@Override
	public byte getInitialValue() {
		return initialValue;
	}

	@Override
	public void setInitialValue(byte initialValue) {
		this.initialValue = initialValue;
	}

	@Override
	public boolean isAutoExtendible() {
		return autoExtendible;
	}

	@Override
	public void setAutoExtendible(boolean autoExtendible) {
		this.autoExtendible = autoExtendible;
	}

	@Override
	public void close() {
	}
}
