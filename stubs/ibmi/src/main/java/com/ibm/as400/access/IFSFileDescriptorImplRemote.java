/*
 * IBM i stand-in (stubs/ibmi), own code: server side of an IFS file descriptor in JTOpen's proxy mode, in place of
 * JTOpen's class of this name: the path and the file offset shared by a stream.
 */
package com.ibm.as400.access;

import java.io.File;

class IFSFileDescriptorImplRemote implements IFSFileDescriptorImpl {

	String path;
	long offset;
	boolean open;
	AS400ImplRemote system;

	File file() {
		return StandinHost.get().ifs(path);
	}

	@Override
	public void initialize(long fileOffset, Object parentImpl, String path, int shareOption, AS400Impl system) {
		this.offset = fileOffset;
		this.path = path;
		this.system = (AS400ImplRemote) system;
	}

	@Override
	public void close() {
		open = false;
	}

	@Override
	public int getCCSID() {
		// Always 1208, whatever CCSID the file is tagged with.
		return 1208;
	}

	@Override
	public long getFileOffset() {
		return offset;
	}

	@Override
	public void incrementFileOffset(long fileOffsetIncrement) {
		offset += fileOffsetIncrement;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void setFileOffset(long fileOffset) {
		offset = fileOffset;
	}

	@Override
	public void sync() {
	}
}
