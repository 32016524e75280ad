/*
 * IBM i stand-in (stubs/ibmi), own code: server side of IFSFile in JTOpen's proxy mode, in place of JTOpen's
 * class of this name. The IFS is the data folder's fs/ tree; /QSYS.LIB paths show libraries, files and members.
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

class IFSFileImplRemote implements IFSFileImpl {

	private static final int OK = IFSReturnCodeRep.SUCCESS;
	private String path = "/";
	private AS400ImplRemote system;

	private File file() {
		return StandinHost.get().ifs(path);
	}

	@Override
	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public void setSystem(AS400Impl system) {
		this.system = (AS400ImplRemote) system;
	}

	@Override
	public int exists() {
		return file().exists() ? OK : file().getParentFile().isDirectory() ? IFSReturnCodeRep.FILE_NOT_FOUND
				: IFSReturnCodeRep.PATH_NOT_FOUND;
	}

	@Override
	public int isDirectory() {
		return file().isDirectory() ? OK : IFSReturnCodeRep.FILE_NOT_FOUND;
	}

	@Override
	public int isFile() {
		return file().isFile() ? OK : IFSReturnCodeRep.FILE_NOT_FOUND;
	}

	@Override
	public int createNewFile() throws IOException {
		File f = file();
		if (f.exists()) {
			return IFSReturnCodeRep.DUPLICATE_DIR_ENTRY_NAME;
		}
		if (!f.getParentFile().isDirectory()) {
			return IFSReturnCodeRep.PATH_NOT_FOUND;
		}
		Files.createFile(f.toPath());
		own(f);
		return OK;
	}

	@Override
	public int delete() throws IOException {
		File f = file();
		if (!f.exists()) {
			return IFSReturnCodeRep.FILE_NOT_FOUND;
		}
		String[] children = f.list((dir, name) -> !name.equals(StandinHost.DESC));
		if (children != null && children.length > 0) {
			return IFSReturnCodeRep.DIR_IS_NOT_EMPTY;
		}
		new File(f, StandinHost.DESC).delete();
		Files.delete(f.toPath());
		StandinHost.get().setMeta(f, (String[]) null);
		return OK;
	}

	@Override
	public int mkdir(String directory) {
		File f = StandinHost.get().ifs(directory);
		if (f.exists()) {
			return IFSReturnCodeRep.DUPLICATE_DIR_ENTRY_NAME;
		}
		return f.mkdir() && own(f) ? OK : IFSReturnCodeRep.PATH_NOT_FOUND;
	}

	@Override
	public int mkdirs() {
		File f = file();
		if (f.exists()) {
			return IFSReturnCodeRep.DUPLICATE_DIR_ENTRY_NAME;
		}
		return f.mkdirs() && own(f) ? OK : IFSReturnCodeRep.ACCESS_DENIED_TO_REQUEST;
	}

	@Override
	public int renameTo(IFSFileImpl target) throws IOException {
		File from = file();
		File to = ((IFSFileImplRemote) target).file();
		if (!from.exists()) {
			return IFSReturnCodeRep.FILE_NOT_FOUND;
		}
		if (to.exists()) {
			return IFSReturnCodeRep.DUPLICATE_DIR_ENTRY_NAME;
		}
		String[] meta = StandinHost.get().meta(from);
		Files.move(from.toPath(), to.toPath());
		StandinHost.get().setMeta(from, (String[]) null);
		StandinHost.get().setMeta(to, meta);
		return OK;
	}

	@Override
	public boolean copyTo(String destinationPath, boolean replace) throws IOException, ObjectAlreadyExistsException {
		File from = file();
		File to = StandinHost.get().ifs(destinationPath);
		if (to.isDirectory() && from.isFile()) {
			to = new File(to, from.getName());
		}
		if (to.exists() && !replace) {
			throw new ObjectAlreadyExistsException(destinationPath, ObjectAlreadyExistsException.OBJECT_ALREADY_EXISTS);
		}
		copy(from, to);
		return own(to);
	}

	private static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File c : from.listFiles()) {
				copy(c, new File(to, c.getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Override
	public String[] listDirectoryContents(String directoryPath) {
		List<String> names = new ArrayList<>();
		for (File f : list(directoryPath)) {
			names.add(f.getName());
		}
		return file().isDirectory() ? names.toArray(new String[0]) : null;
	}

	/** The entries of "dir/pattern" (pattern with * and ?). */
	private List<File> list(String directoryPath) {
		int slash = directoryPath.lastIndexOf('/');
		String dir = directoryPath.substring(0, slash + 1);
		String pattern = directoryPath.substring(slash + 1);
		// Only * and ? act as wildcards, and names match case-insensitively only under /QSYS.LIB;
		// setPatternMatching is ignored in this stub.
		Pattern regex = Pattern.compile(pattern.replace(".", "\\.").replace("*", ".*").replace("?", "."),
				dir.toUpperCase().startsWith("/QSYS.LIB") ? Pattern.CASE_INSENSITIVE : 0);
		List<File> result = new ArrayList<>();
		for (File f : StandinHost.get().children(StandinHost.get().ifs(dir))) {
			if (regex.matcher(f.getName()).matches()) {
				result.add(f);
			}
		}
		return result;
	}

	@Override
	public IFSCachedAttributes[] listDirectoryDetails(String directoryPath, String parentDirectoryPath, int maximumGetCount,
			String restartName) {
		List<File> files = list(directoryPath);
		int from = 0;
		if (restartName != null && !restartName.isEmpty()) {
			for (int i = 0; i < files.size(); i++) {
				if (files.get(i).getName().equals(restartName)) {
					from = i + 1;
				}
			}
		}
		return details(files, from, maximumGetCount, parentDirectoryPath);
	}

	@Override
	public IFSCachedAttributes[] listDirectoryDetails(String directoryPath, String parentDirectoryPath, int maximumGetCount,
			byte[] restartID, boolean allowSortedRequests) {
		String restartName = restartID == null ? null : new String(restartID, StandardCharsets.UTF_8).trim();
		return listDirectoryDetails(directoryPath, parentDirectoryPath, maximumGetCount, restartName);
	}

	private IFSCachedAttributes[] details(List<File> files, int from, int max, String parent) {
		if (!file().isDirectory() && !StandinHost.get().ifs(parent).isDirectory()) {
			return null;
		}
		List<IFSCachedAttributes> result = new ArrayList<>();
		for (int i = from; i < files.size() && (max <= 0 || result.size() < max); i++) {
			File f = files.get(i);
			long created = StandinPrograms.created(f);
			result.add(new IFSCachedAttributes(f.lastModified(), created, 0, f.lastModified(), f.isDirectory() ? 2 : 1,
					f.isDirectory() ? 0 : f.length(), f.getName(), parent, f.isDirectory(), f.isFile(),
					f.getName().getBytes(StandardCharsets.UTF_8), false, 0));
		}
		return result.toArray(new IFSCachedAttributes[0]);
	}

	@Override
	public long length() {
		return file().isFile() ? file().length() : 0;
	}

	@Override
	public long lastModified() {
		return file().lastModified();
	}

	@Override
	public long created() {
		return StandinPrograms.created(file());
	}

	@Override
	public long lastAccessed() {
		// The last-modified time is answered, not a separate access time as JTOpen reads from the
		// server.
		return file().lastModified();
	}

	@Override
	public boolean setLastModified(long time) {
		return file().setLastModified(time == -1 ? System.currentTimeMillis() : time);
	}

	@Override
	public boolean setLength(int length) throws IOException {
		try (java.io.RandomAccessFile r = new java.io.RandomAccessFile(file(), "rw")) {
			r.setLength(length);
		}
		return true;
	}

	@Override
	public int getCCSID() {
		// Every existing file reports 1208 and setCCSID changes nothing, where JTOpen reads and
		// sets the CCSID tagged on the file.
		return file().exists() ? 1208 : -1;
	}

	@Override
	public int getCCSID(boolean retrieveAll) {
		return getCCSID();
	}

	@Override
	public boolean setCCSID(int ccsid) {
		return file().exists();
	}

	@Override
	public boolean canRead() {
		return file().canRead();
	}

	@Override
	public boolean canWrite() {
		return file().canWrite();
	}

	@Override
	public boolean canExecute() {
		// Execute rights here follow only whether the path is a folder, not the object's
		// authorities as in JTOpen.
		return file().isDirectory();
	}

	@Override
	public boolean isHidden() {
		// Hidden here means a name starting with a dot, where the IFS keeps a hidden attribute on
		// each object.
		return file().getName().startsWith(".");
	}

	@Override
	public boolean isReadOnly() {
		return !file().canWrite();
	}

	@Override
	public boolean setReadOnly(boolean readOnly) {
		return file().setWritable(!readOnly);
	}

	@Override
	public boolean setHidden(boolean hidden) {
		throw new UnsupportedOperationException("setHidden");
	}

	@Override
	public boolean setAccess(int accessType, boolean enableAccess, boolean ownerOnly) {
		throw new UnsupportedOperationException("setAccess");
	}

	@Override
	public boolean setFixedAttributes(int attributes) {
		throw new UnsupportedOperationException("setFixedAttributes");
	}

	@Override
	public boolean isSymbolicLink() {
		// Links are never reported and getPathPointedTo gives null, unlike JTOpen, which reads the
		// link from the server.
		return false;
	}

	@Override
	public boolean isSourcePhysicalFile() {
		File f = file();
		return f.isDirectory() && f.getName().endsWith(".FILE") && StandinHost.get().isSourceFile(f);
	}

	@Override
	public String getOwnerName() {
		return StandinHost.get().owner(file());
	}

	/** Records the signed-on user as the owner of a file or folder the user created; true. */
	private boolean own(File f) {
		StandinHost.get().own(f, system.getUserId());
		return true;
	}

	@Override
	public String getOwnerName(boolean retrieveAll) {
		return getOwnerName();
	}

	@Override
	public String getOwnerNameByUserHandle(boolean forceRetrieve) {
		return getOwnerName();
	}

	/** The proxy client's getOwnerNameByUserHandle(boolean) (IFSFile.getOwnerName of a folder) calls this one. */
	public String getOwnerNameByUserHandle() {
		return getOwnerName();
	}

	@Override
	public long getOwnerUID() {
		// Owner UID 0 and ASP 1 are fixed for every object, unlike JTOpen, which asks the server.
		return 0;
	}

	@Override
	public int getASP() {
		return 1;
	}

	@Override
	public String getFileSystemType() {
		return path.toUpperCase().startsWith("/QSYS.LIB") ? "QSYS" : "ROOT";
	}

	@Override
	public String getSubtype() {
		File f = file();
		return f.isFile() && path.toUpperCase().endsWith(".MBR") ? StandinHost.get().meta(f)[0] : "";
	}

	@Override
	public String getDescription() {
		File f = file();
		return path.toUpperCase().startsWith("/QSYS.LIB") ? StandinHost.get().meta(f)[1] : "";
	}

	@Override
	public String getPathPointedTo() {
		return null;
	}

	@Override
	public long getAvailableSpace(boolean forUserOnly) {
		// Free and total space come from the local disk holding the data folder, and forUserOnly
		// is ignored.
		return file().getUsableSpace();
	}

	@Override
	public long getTotalSpace(boolean forUserOnly) {
		return file().getTotalSpace();
	}

	@Override
	public void clearCachedAttributes() {
	}

	@Override
	public void setPatternMatching(int patternMatching) {
	}

	@Override
	public void setSorted(boolean sort) {
	}
}
