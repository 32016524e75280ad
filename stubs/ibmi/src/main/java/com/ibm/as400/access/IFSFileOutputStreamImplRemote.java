/*
 * IBM i stand-in (stubs/ibmi), own code: server side of IFSFileOutputStream in JTOpen's proxy mode, in place of
 * JTOpen's class of this name. Writes the data folder's file behind the IFS path.
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

class IFSFileOutputStreamImplRemote implements IFSFileOutputStreamImpl {

	private IFSFileDescriptorImplRemote fd;
	private boolean append;

	@Override
	public void setFD(IFSFileDescriptorImpl fd) {
		this.fd = (IFSFileDescriptorImplRemote) fd;
	}

	@Override
	public void setAppend(boolean append) {
		this.append = append;
	}

	@Override
	public void connectAndOpen(int ccsid) throws IOException {
		open(ccsid);
	}

	@Override
	public void open(int fileDataCCSID) throws IOException {
		File f = fd.file();
		if (!f.getParentFile().isDirectory()) {
			throw new ExtendedIOException(fd.path, ExtendedIOException.PATH_NOT_FOUND);
		}
		if (f.isDirectory()) {
			throw new ExtendedIOException(fd.path, ExtendedIOException.ACCESS_DENIED);
		}
		if (!f.exists()) {
			StandinHost.get().own(f, fd.system.getUserId());
		}
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			if (append) {
				fd.offset = r.length();
			} else {
				r.setLength(0);
				fd.offset = 0;
			}
		}
		fd.open = true;
	}

	@Override
	public void write(byte[] data, int dataOffset, int length) throws IOException {
		try (RandomAccessFile r = new RandomAccessFile(fd.file(), "rw")) {
			r.seek(fd.offset);
			r.write(data, dataOffset, length);
			fd.offset += length;
		}
	}

	@Override
	public void writeText(String data, int ccsid) throws IOException {
		// The ccsid argument is ignored and the text is always written as UTF-8, where JTOpen
		// converts it to the given CCSID.
		byte[] b = data.getBytes(StandardCharsets.UTF_8);
		write(b, 0, b.length);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
		fd.open = false;
	}

	@Override
	public IFSKey lock(long length) {
		return new IFSKey(0, fd.offset, length, true);
	}

	@Override
	public void unlock(IFSKey key) {
	}
}
