/*
 * IBM i stand-in (stubs/ibmi), own code: server side of AS400File / SequentialFile (record-level access) in
 * JTOpen's proxy mode, in place of JTOpen's class of this name. A member is a text file of the data folder, one
 * line a record: source files have SRCSEQ (line number), SRCDAT and SRCDTA, data files one character field.
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

class AS400FileImplRemote implements AS400FileImpl {

	private AS400ImplRemote system;
	private String path;
	private RecordFormat format;
	private int openType;
	private int cursor; // 0 before the first record, n on record n
	private List<String> lines;
	/** SRCSEQ and SRCDAT per line of a source member ("seq date"), kept beside the member. */
	private List<String> seq;
	private boolean open;
	private File member;

	// ---- the file and member behind the path ---------------------------------------------------

	private String[] names() {
		QSYSObjectPathName p = new QSYSObjectPathName(path);
		String lib = StandinHost.get().resolveLib(system.job(), p.getLibraryName(), p.getObjectName(), "FILE");
		String mbr = p.getMemberName();
		return new String[] { lib, p.getObjectName(), mbr == null || mbr.isEmpty() ? "*FIRST" : mbr };
	}

	private File fileDir() throws AS400Exception {
		String[] n = names();
		File f = StandinHost.get().obj(n[0], n[1], "FILE");
		if (!f.isDirectory()) {
			throw error("CPF3012", "File " + n[1] + " in library " + n[0] + " not found.");
		}
		return f;
	}

	private File memberFile() throws AS400Exception {
		File dir = fileDir();
		String[] n = names();
		String mbr = n[2];
		if (mbr.equals("*FIRST") || mbr.equals("*FILE")) {
			List<File> members = StandinHost.get().children(dir);
			if (members.isEmpty()) {
				throw error("CPF4102", "File " + n[1] + " in library " + n[0] + " with member *FIRST not found.");
			}
			return members.get(0);
		}
		File f = new File(dir, mbr + ".MBR");
		if (!f.isFile()) {
			throw error("CPF4102", "File " + n[1] + " in library " + n[0] + " with member " + mbr + " not found.");
		}
		return f;
	}

	static AS400Exception error(String id, String text) {
		AS400Message m = new AS400Message(id, text);
		m.setType(AS400Message.ESCAPE);
		m.setSeverity(40);
		return new AS400Exception(m);
	}

	/** The record format of a file of the data folder. */
	static RecordFormat formatOf(File fileDir) {
		StandinHost host = StandinHost.get();
		String name = StandinHost.nameOf(fileDir);
		int length = host.recordLength(fileDir);
		RecordFormat rf = new RecordFormat(name);
		if (host.isSourceFile(fileDir)) {
			rf.addFieldDescription(new ZonedDecimalFieldDescription(new AS400ZonedDecimal(6, 2), "SRCSEQ"));
			rf.addFieldDescription(new ZonedDecimalFieldDescription(new AS400ZonedDecimal(6, 0), "SRCDAT"));
			rf.addFieldDescription(new CharacterFieldDescription(new AS400Text(length - 12, StandinHost.CCSID), "SRCDTA"));
		} else {
			rf.addFieldDescription(new CharacterFieldDescription(new AS400Text(length, StandinHost.CCSID), name));
		}
		return rf;
	}

	private Record record(int number) {
		Record r = new Record(format);
		try {
			r.setRecordNumber(number);
		} catch (java.beans.PropertyVetoException e) {
			throw new IllegalStateException(e);
		}
		String line = lines.get(number - 1);
		if (format.getNumberOfFields() == 3) {
			String[] sd = seq == null ? null : seq.get(number - 1).split(" ");
			r.setField(0, sd == null ? BigDecimal.valueOf(number).setScale(2) : new BigDecimal(sd[0]));
			r.setField(1, sd == null ? BigDecimal.ZERO : new BigDecimal(sd[1]));
			r.setField(2, line);
		} else {
			r.setField(0, line);
		}
		return r;
	}

	private static String text(Record r) throws IOException {
		try {
			Object v = r.getNumberOfFields() == 3 ? r.getField("SRCDTA") : r.getField(0);
			String s = v == null ? "" : v.toString();
			int end = s.length();
			while (end > 0 && s.charAt(end - 1) == ' ') {
				end--;
			}
			return s.substring(0, end);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IOException(e);
		}
	}

	/** "seq date" of a source record, as kept beside the member. */
	private static String seqOf(Record r, int number) throws IOException {
		if (r.getNumberOfFields() != 3) {
			return "";
		}
		Object s = r.getField("SRCSEQ");
		Object d = r.getField("SRCDAT");
		return (s == null ? BigDecimal.valueOf(number).setScale(2) : s) + " " + (d == null ? BigDecimal.ZERO : d);
	}

	private void save() throws IOException {
		StandinHost.get().writeLines(member, lines);
		if (seq != null && format.getNumberOfFields() == 3) {
			StandinHost.get().writeSeq(member, seq);
		}
	}

	private void load(File f) throws IOException {
		lines = StandinHost.get().readLines(f);
		seq = StandinHost.get().readSeq(f, lines.size());
	}

	// ---- properties ------------------------------------------------------------------------------

	public void setAll(AS400Impl system, String pathName, RecordFormat rf, boolean readNoUpdate, boolean isKeyed, boolean ssp) {
		// Only the system, path and format are kept. The readNoUpdate, isKeyed and ssp arguments
		// are ignored in this stub, unlike JTOpen, which keeps them for the open.
		this.system = (AS400ImplRemote) system;
		this.path = pathName;
		this.format = rf;
	}

	public void setSystem(AS400Impl system) {
		this.system = (AS400ImplRemote) system;
	}

	public void setPath(String name) {
		this.path = name;
	}

	public void setRecordFormat(RecordFormat rf) {
		this.format = rf;
	}

	public RecordFormat setRecordFormat(int index) throws AS400Exception {
		format = formatOf(fileDir());
		return format;
	}

	public RecordFormat setRecordFormat(String name) throws AS400Exception {
		return setRecordFormat(0);
	}

	public void setReadNoUpdate(boolean readNoUpdate) {
	}

	public void setSSPFile(boolean ssp) {
	}

	/**
	 * In this stub the answer is always false, since setReadNoUpdate stores nothing. JTOpen
	 * returns the value that was set.
	 */
	public boolean isReadNoUpdate() {
		return false;
	}

	public int getOpenType() {
		return openType;
	}

	/**
	 * In this stub the result is fixed at 1 and the blocking factor passed to openFile2 is
	 * ignored. JTOpen reports the blocking factor used for the open.
	 */
	public int getBlockingFactor() {
		return 1;
	}

	public int getCommitLockLevel() {
		return -1;
	}

	public boolean isCommitmentControlStarted() {
		return false;
	}

	@Override
	public int[] getExplicitLocks() {
		return new int[0];
	}

	/**
	 * JTOpen obtains an explicit lock on the file here and records it. This stub locks nothing, so
	 * getExplicitLocks always gives an empty array and releaseExplicitLocks has nothing to
	 * release.
	 */
	public void lock(int lockToObtain) {
	}

	public void releaseExplicitLocks() {
	}

	public void discardReplies() {
	}

	// ---- open, read, write ---------------------------------------------------------------------

	@Override
	public String[] openFile2(int openType, int blockingFactor, int commitLockLevel, boolean access) throws AS400Exception, IOException {
		// In this stub, blockingFactor, commitLockLevel and access are not used. The whole member
		// is read into memory at open, and reads after that come from that copy.
		member = memberFile();
		if (format == null) {
			format = formatOf(member.getParentFile());
		}
		this.openType = openType;
		load(member);
		cursor = 0;
		open = true;
		String[] n = names();
		return new String[] { n[0], StandinHost.nameOf(member) };
	}

	public void close() {
		open = false;
	}

	public Record[] readAll(String fileType, int bf) throws AS400Exception, IOException {
		File f = memberFile();
		if (format == null) {
			format = formatOf(f.getParentFile());
		}
		load(f);
		Record[] records = new Record[lines.size()];
		for (int i = 0; i < records.length; i++) {
			records[i] = record(i + 1);
		}
		return records;
	}

	private Record at(int n) {
		if (n < 1 || n > lines.size()) {
			cursor = n < 1 ? 0 : lines.size() + 1;
			return null;
		}
		cursor = n;
		return record(n);
	}

	public Record read() {
		return at(cursor);
	}

	public Record read(int recordNumber) {
		return at(recordNumber);
	}

	public Record readFirst() {
		return at(1);
	}

	public Record readLast() {
		return at(lines.size());
	}

	public Record readNext() {
		return at(cursor + 1);
	}

	public Record readPrevious() {
		return at(cursor - 1);
	}

	public Record readAfter(int recordNumber) {
		return at(recordNumber + 1);
	}

	public Record readBefore(int recordNumber) {
		return at(recordNumber - 1);
	}

	public void positionCursor(int recordNumber) {
		cursor = recordNumber;
	}

	public void positionCursorBefore(int recordNumber) {
		cursor = recordNumber - 1;
	}

	public void positionCursorBeforeFirst() {
		cursor = 0;
	}

	public void positionCursorAfterLast() {
		cursor = lines.size() + 1;
	}

	public void positionCursorToFirst() {
		cursor = 1;
	}

	public void positionCursorToLast() {
		cursor = lines.size();
	}

	public void positionCursorToNext() {
		cursor++;
	}

	public void positionCursorToPrevious() {
		cursor--;
	}

	public void write(Record[] records) throws IOException {
		for (Record r : records) {
			lines.add(text(r));
			seq.add(seqOf(r, lines.size()));
		}
		save();
	}

	public void update(Record record) throws AS400Exception, IOException {
		if (cursor < 1 || cursor > lines.size()) {
			throw error("CPF5001", "End of file reached.");
		}
		lines.set(cursor - 1, text(record));
		seq.set(cursor - 1, seqOf(record, cursor));
		save();
	}

	public void deleteCurrentRecord() throws AS400Exception, IOException {
		if (cursor < 1 || cursor > lines.size()) {
			throw error("CPF5001", "End of file reached.");
		}
		lines.remove(cursor - 1);
		seq.remove(cursor - 1);
		cursor--;
		save();
	}

	// ---- create and delete -----------------------------------------------------------------------

	public void create(int recordLength, String fileType, String textDescription) throws AS400Exception, IOException {
		String[] n = names();
		String cmd = (AS400File.TYPE_DATA.equalsIgnoreCase(fileType) ? "CRTPF" : "CRTSRCPF") + " FILE(" + n[0] + "/" + n[1]
				+ ") RCDLEN(" + recordLength + ")" + (textDescription == null ? "" : " TEXT('" + textDescription.replace("'", "''") + "')");
		command(cmd);
	}

	public void addPhysicalFileMember(String name, String textDescription) throws AS400Exception, IOException {
		String[] n = names();
		command("ADDPFM FILE(" + n[0] + "/" + n[1] + ") MBR(" + name + ")"
				+ (textDescription == null ? "" : " TEXT('" + textDescription.replace("'", "''") + "')"));
	}

	public void deleteMember() throws AS400Exception, IOException {
		File m = memberFile();
		Files.delete(m.toPath());
		StandinHost.get().setMeta(m, (String[]) null);
	}

	public void delete() throws AS400Exception, IOException {
		String[] n = names();
		command("DLTF FILE(" + n[0] + "/" + n[1] + ")");
	}

	private void command(String cmd) throws AS400Exception {
		StandinCommands c = new StandinCommands(system.job());
		if (!c.run(cmd)) {
			AS400Message[] list = new AS400Message[c.messages.size()];
			for (int i = 0; i < list.length; i++) {
				list[i] = c.messages.get(i).toMessage();
			}
			throw new AS400Exception(list);
		}
	}

	@Override
	public AS400Message[] execute(String command) {
		StandinCommands c = new StandinCommands(system.job());
		c.run(command);
		AS400Message[] list = new AS400Message[c.messages.size()];
		for (int i = 0; i < list.length; i++) {
			list[i] = c.messages.get(i).toMessage();
		}
		return list;
	}

	// ---- the interface's generic calls --------------------------------------------------------

	private Object call(String methodName, Class[] classes, Object[] objects) throws AS400Exception, IOException {
		try {
			return PxMethodReqSV.invoke(this, methodName, classes == null ? new Class[0] : classes, objects == null ? new Object[0] : objects);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof AS400Exception) {
				throw (AS400Exception) t;
			}
			if (t instanceof IOException) {
				throw (IOException) t;
			}
			throw new IllegalStateException(t);
		} catch (ReflectiveOperationException e) {
			throw new UnsupportedOperationException(methodName, e);
		}
	}

	@Override
	public void doIt(String methodName, Class[] classes, Object[] objects) throws AS400Exception, IOException {
		call(methodName, classes, objects);
	}

	@Override
	public void doItNoExceptions(String methodName, Class[] classes, Object[] objects) {
		try {
			call(methodName, classes, objects);
		} catch (IOException | AS400Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Record doItRecord(String methodName, Class[] classes, Object[] objects) throws AS400Exception, IOException {
		return (Record) call(methodName, classes, objects);
	}

	@Override
	public Record[] doItRecordArray(String methodName, Class[] classes, Object[] objects) throws AS400Exception, IOException {
		return (Record[]) call(methodName, classes, objects);
	}

	@Override
	public RecordFormat doItRecordFormat(String methodName, Class[] classes, Object[] objects) throws AS400Exception, IOException {
		return (RecordFormat) call(methodName, classes, objects);
	}

	@Override
	public int doItInt(String methodName) {
		try {
			return (Integer) call(methodName, null, null);
		} catch (IOException | AS400Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean doItBoolean(String methodName) {
		return doItBoolean(methodName, null, null);
	}

	@Override
	public boolean doItBoolean(String methodName, Class[] classes, Object[] objects) {
		try {
			return (Boolean) call(methodName, classes, objects);
		} catch (IOException | AS400Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
