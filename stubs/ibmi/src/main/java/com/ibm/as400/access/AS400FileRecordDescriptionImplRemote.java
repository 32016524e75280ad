/*
 * IBM i stand-in (stubs/ibmi), own code: server side of AS400FileRecordDescription in JTOpen's proxy mode, in
 * place of JTOpen's class of this name: the record format of a file of the data folder.
 */
package com.ibm.as400.access;

class AS400FileRecordDescriptionImplRemote implements AS400FileRecordDescriptionImpl {

	private AS400ImplRemote system;
	private String path;

	@Override
	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public void setSystem(AS400Impl system) {
		this.system = (AS400ImplRemote) system;
	}

	@Override
	public RecordFormat[] retrieveRecordFormat() throws AS400Exception {
		QSYSObjectPathName p = new QSYSObjectPathName(path);
		String lib = StandinHost.get().resolveLib(system.job(), p.getLibraryName(), p.getObjectName(), "FILE");
		java.io.File dir = StandinHost.get().obj(lib, p.getObjectName(), "FILE");
		if (!dir.isDirectory()) {
			throw AS400FileImplRemote.error("CPF3012", "File " + p.getObjectName() + " in library " + lib + " not found.");
		}
		return new RecordFormat[] { AS400FileImplRemote.formatOf(dir) };
	}

	@Override
	public String[] createRecordFormatSource(String packageName) {
		// Not served, unlike JTOpen, which generates Java source for the formats.
		throw new UnsupportedOperationException("createRecordFormatSource");
	}
}
