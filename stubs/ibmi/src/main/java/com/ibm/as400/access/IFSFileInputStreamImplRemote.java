/*
 * IBM i stand-in (stubs/ibmi), own code: server side of IFSFileInputStream in JTOpen's proxy mode, in place of
 * JTOpen's class of this name. Reads the data folder's file behind the IFS path.
 */
package com.ibm.as400.access;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

class IFSFileInputStreamImplRemote implements IFSFileInputStreamImpl {

	private IFSFileDescriptorImplRemote fd;

	@Override
	public void setFD(IFSFileDescriptorImpl fd) {
		this.fd = (IFSFileDescriptorImplRemote) fd;
	}

	@Override
	public void connectAndOpen() throws IOException {
		open();
	}

	@Override
	public void open() throws IOException {
		if (!fd.file().isFile()) {
			throw new FileNotFoundException(fd.path);
		}
		fd.open = true;
	}

	@Override
	public int available() {
		return (int) Math.max(0, Math.min(Integer.MAX_VALUE, fd.file().length() - fd.offset));
	}

	@Override
	public int read(byte[] data, int dataOffset, int length) throws IOException {
		try (RandomAccessFile f = new RandomAccessFile(fd.file(), "r")) {
			f.seek(fd.offset);
			int n = f.read(data, dataOffset, length);
			if (n > 0) {
				fd.offset += n;
			}
			return n;
		}
	}

	@Override
	public String readText(int length) throws IOException {
		byte[] b = new byte[length];
		int n = read(b, 0, length);
		return n <= 0 ? "" : new String(b, 0, n, StandardCharsets.UTF_8);
	}

	@Override
	public long skip(long bytesToSkip) {
		long n = Math.min(bytesToSkip, fd.file().length() - fd.offset);
		fd.offset += n;
		return n;
	}

	@Override
	public void close() {
		fd.open = false;
	}

	@Override
	public IFSKey lock(long length) {
		// A key comes back but no byte range is locked and unlock does nothing, unlike JTOpen,
		// which locks on the server.
		return new IFSKey(0, fd.offset, length, true);
	}

	@Override
	public void unlock(IFSKey key) {
	}
}
