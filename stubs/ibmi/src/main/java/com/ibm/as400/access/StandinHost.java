/*
 * IBM i stand-in (stubs/ibmi), own code, not part of JTOpen: the small IBM i that the stand-in keeps
 * in its data folder. Libraries, files, members and objects are folders and files under
 * DATA/fs/QSYS.LIB (LIB.LIB/FILE.FILE/MBR.MBR), the rest of DATA/fs is the IFS root. Each folder may hold a
 * ".desc" properties file: entry name = attribute|text[|S or D|record length[|owner]]. Users are in DATA/users.properties,
 * sample jobs and their messages in DATA/jobs.properties.
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

final class StandinHost {

	static final Charset EBCDIC = Charset.forName("IBM037");
	static final int CCSID = 37;
	static final String DESC = ".desc";

	private static StandinHost instance;

	final File data;
	final File fs;
	final Properties users = new Properties();
	final Properties jobData = new Properties();
	final List<Job> jobs = new CopyOnWriteArrayList<>();
	final List<Lock> locks = new CopyOnWriteArrayList<>();
	private final AtomicInteger jobNumbers = new AtomicInteger(400001);

	static synchronized StandinHost get() {
		if (instance == null) {
			instance = new StandinHost(new File(System.getProperty("standin.data", "data")));
		}
		return instance;
	}

	private StandinHost(File data) {
		this.data = data.getAbsoluteFile();
		this.fs = new File(this.data, "fs");
		new File(fs, "QSYS.LIB").mkdirs();
		new File(fs, "dev").mkdirs(); // every IBM i has /dev; the explorer takes it as the sign of a loaded root
		load(users, new File(this.data, "users.properties"));
		load(jobData, new File(this.data, "jobs.properties"));
		for (String key : jobData.stringPropertyNames()) {
			if (key.startsWith("job.")) {
				// job.NUMBER = NAME|USER|TYPE|STATUS|SUBSYSTEM
				String[] v = split(jobData.getProperty(key), 5);
				Job job = new Job(v[0], v[1], key.substring(4), v[2], v[3], v[4]);
				for (int i = 1; jobData.getProperty("log." + job.number + "." + i) != null; i++) {
					// log.NUMBER.N = ID|TYPE|SEVERITY|TEXT
					String[] m = split(jobData.getProperty("log." + job.number + "." + i), 4);
					job.log.add(new Msg(m[0], Integer.parseInt(m[1]), Integer.parseInt(m[2]), m[3]));
				}
				jobs.add(job);
			}
		}
		System.out.println("IBM i stand-in data: " + this.data);
	}

	// ---- users and jobs ------------------------------------------------------------------------

	String password(String user) {
		return users.getProperty(user.toUpperCase(Locale.ROOT));
	}

	Job startJob(String user) {
		user = user.toUpperCase(Locale.ROOT);
		Job job = new Job("QZRCSRVS", "QUSER", String.valueOf(jobNumbers.getAndIncrement()), "BATCH", "*ACTIVE", "QUSRWRK");
		job.currentUser = user;
		job.curlib = users.getProperty(user + ".curlib", "");
		for (String lib : users.getProperty(user + ".libl", "QGPL").split("[ ,]+")) {
			if (!lib.isEmpty()) {
				job.libl.add(lib.toUpperCase(Locale.ROOT));
			}
		}
		job.log.add(new Msg("CPIAD02", AS400Message.INFORMATIONAL, 0, "User " + user + " connected to server."));
		jobs.add(job);
		return job;
	}

	void endJob(Job job) {
		jobs.remove(job);
		locks.removeIf(l -> l.job == job);
	}

	/** An object (or member) lock a job holds from ALCOBJ until DLCOBJ or its end. */
	static final class Lock {
		final Job job;
		final String lib, object, type, member, state;

		Lock(Job job, String lib, String object, String type, String member, String state) {
			this.job = job; this.lib = lib; this.object = object; this.type = type; this.member = member; this.state = state;
		}

		/**
		 * Lock states are not weighed here: any lock on the same library, object, type and member
		 * counts. IBM i decides conflicts by the lock states of both jobs.
		 */
		boolean on(String pLib, String pObject, String pType, String pMember) {
			return lib.equals(pLib) && object.equals(pObject) && type.equals(pType)
					&& (pMember.isEmpty() || pMember.equals("*NONE") || member.equals(pMember));
		}
	}

	Job findJob(String name, String user, String number) {
		for (Job job : jobs) {
			// The user argument is not compared and a number alone is enough. On IBM i a qualified
			// job name matches only when number, user and name all agree.
			if (job.number.equals(number.trim()) || (number.trim().equals("*") && job.name.equals(name.trim()))) {
				return job;
			}
		}
		return null;
	}

	/** One job on the stand-in: a connection's server job or a sample job of the data folder. */
	static final class Job {
		final String name, user, number, type, subsystem;
		/** *ACTIVE, *JOBQ or *OUTQ; held by HLDJOB; ended by ENDJOB. */
		String status;
		boolean held;
		Date ended;
		String currentUser;
		String curlib = "";
		final List<String> libl = new ArrayList<>();
		final List<Msg> log = new CopyOnWriteArrayList<>();
		final java.util.Map<String, byte[]> qtemp = new java.util.concurrent.ConcurrentHashMap<>();
		final Date started = new Date();

		Job(String name, String user, String number, String type, String status, String subsystem) {
			this.name = name; this.user = user; this.number = number; this.type = type;
			this.status = status; this.subsystem = subsystem;
		}

		/** The libraries of the system part of the library list. */
		static final List<String> SYSTEM_LIBRARIES = Arrays.asList("QSYS", "QSYS2", "QHLPSYS", "QUSRSYS");

		/** The libraries searched for *LIBL: system part, current library, user part. */
		List<String> searchList() {
			List<String> list = new ArrayList<>(SYSTEM_LIBRARIES);
			if (!curlib.isEmpty()) {
				list.add(curlib);
			}
			list.add("QTEMP");
			list.addAll(libl);
			return new ArrayList<>(new java.util.LinkedHashSet<>(list));
		}
	}

	/** A message as the stand-in sends it: id, type (AS400Message constant), severity and text. */
	static final class Msg {
		final String id, text;
		final int type, severity;
		final Date time = new Date();
		/** The program that sent the message (for a command: the command). */
		String program = "QCMD";

		Msg(String id, int type, int severity, String text) {
			this.id = id; this.type = type; this.severity = severity; this.text = text;
		}

		AS400Message toMessage() {
			AS400Message m = new AS400Message(id, text);
			m.setType(type);
			m.setSeverity(severity);
			m.setFileName("QCPFMSG");
			m.setLibraryName("QSYS");
			return m;
		}
	}

	// ---- QSYS.LIB -------------------------------------------------------------------------------

	File qsys() {
		return new File(fs, "QSYS.LIB");
	}

	File lib(String lib) {
		lib = up(lib);
		return lib.equals("QSYS") ? qsys() : new File(qsys(), lib + ".LIB");
	}

	File obj(String lib, String name, String type) {
		type = up(type);
		if (type.startsWith("*")) {
			type = type.substring(1);
		}
		return type.equals("LIB") ? lib(name) : new File(lib(lib), up(name) + "." + type);
	}

	File mbr(String lib, String file, String mbr) {
		return new File(obj(lib, file, "FILE"), up(mbr) + ".MBR");
	}

	/** Resolves *LIBL, *CURLIB and blank to the first library of the job holding the object. */
	String resolveLib(Job job, String lib, String name, String type) {
		lib = up(lib);
		if (lib.equals("*CURLIB")) {
			return job.curlib.isEmpty() ? "QGPL" : job.curlib;
		}
		if (lib.isEmpty() || lib.equals("*LIBL")) {
			for (String l : job.searchList()) {
				if (obj(l, name, type).exists()) {
					return l;
				}
			}
			return job.curlib.isEmpty() ? "QGPL" : job.curlib;
		}
		return lib;
	}

	/** attribute, text, kind (S/D), record length and owner of an object, member or IFS entry from its folder's .desc. */
	String[] meta(File f) {
		Properties p = new Properties();
		load(p, new File(f.getParentFile(), DESC));
		return split(p.getProperty(f.getName(), ""), 5);
	}

	/** The user who created f; for an entry without one (a member, a sample file), its folder's owner. */
	String owner(File f) {
		String owner = meta(f)[4];
		return !owner.isEmpty() ? owner : f.equals(fs) ? "QSYS" : owner(f.getParentFile());
	}

	/** Records user as the owner of a file or folder that has no other description (IFS entries). */
	void own(File f, String user) {
		setMeta(f, "", "", "", "", user);
	}

	synchronized void setMeta(File f, String... values) {
		File descFile = new File(f.getParentFile(), DESC);
		Properties p = new Properties();
		load(p, descFile);
		if (values == null) {
			if (p.remove(f.getName()) == null) {
				return;
			}
		} else {
			p.setProperty(f.getName(), String.join("|", values).replaceAll("\\|+$", ""));
		}
		try (OutputStream out = new FileOutputStream(descFile)) {
			p.store(out, null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Type of a QSYS.LIB entry from its name (HELLO.PGM gives PGM). */
	static String typeOf(File f) {
		int dot = f.getName().lastIndexOf('.');
		return dot < 0 ? "" : f.getName().substring(dot + 1);
	}

	static String nameOf(File f) {
		int dot = f.getName().lastIndexOf('.');
		return dot < 0 ? f.getName() : f.getName().substring(0, dot);
	}

	List<File> children(File dir) {
		List<File> list = new ArrayList<>();
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (!f.getName().startsWith(".")) {
					list.add(f);
				}
			}
		}
		return list;
	}

	// ---- IFS ------------------------------------------------------------------------------------

	/** The data file behind an IFS path; names under /QSYS.LIB are upper case. */
	File ifs(String path) {
		String p = path.replace('\\', '/');
		if (p.toUpperCase(Locale.ROOT).startsWith("/QSYS.LIB")) {
			p = p.toUpperCase(Locale.ROOT);
		}
		File f = fs;
		for (String part : p.split("/")) {
			if (part.isEmpty() || part.equals(".")) {
				continue;
			}
			f = part.equals("..") ? (f.equals(fs) ? fs : f.getParentFile()) : new File(f, part);
		}
		return f;
	}

	String ifsPath(File f) {
		String rel = fs.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		return "/" + rel;
	}

	// ---- members --------------------------------------------------------------------------------

	/** Lines of a member (SRCDTA); SRCSEQ and SRCDAT are kept beside it by record-level writes (readSeq). */
	List<String> readLines(File member) throws IOException {
		return member.exists() ? Files.readAllLines(member.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
	}

	void writeLines(File member, List<String> lines) throws IOException {
		Files.write(member.toPath(), lines, StandardCharsets.UTF_8);
		Files.deleteIfExists(seqFile(member).toPath());
	}

	private static File seqFile(File member) {
		return new File(member.getParentFile(), "." + member.getName() + ".seq");
	}

	/** "SRCSEQ SRCDAT" per line as record-level access last wrote them; numbered 1.00, 2.00, ... dated 0 otherwise. */
	List<String> readSeq(File member, int count) throws IOException {
		File f = seqFile(member);
		List<String> seq = f.isFile() ? Files.readAllLines(f.toPath()) : new ArrayList<>();
		if (seq.size() != count) {
			seq.clear();
			for (int i = 1; i <= count; i++) {
				seq.add(i + ".00 0");
			}
		}
		return seq;
	}

	void writeSeq(File member, List<String> seq) throws IOException {
		Files.write(seqFile(member).toPath(), seq);
	}

	int recordLength(File file) {
		String[] m = meta(file);
		try {
			return Integer.parseInt(m[3].trim());
		} catch (NumberFormatException e) {
			return 92;
		}
	}

	boolean isSourceFile(File file) {
		String[] m = meta(file);
		return !"D".equals(m[2]);
	}

	// ---- helpers --------------------------------------------------------------------------------

	static String up(String s) {
		return s == null ? "" : s.trim().toUpperCase(Locale.ROOT);
	}

	static String[] split(String value, int n) {
		String[] parts = value.split("\\|", -1);
		String[] out = new String[Math.max(n, parts.length)];
		Arrays.fill(out, "");
		System.arraycopy(parts, 0, out, 0, parts.length);
		return out;
	}

	static void load(Properties p, File f) {
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Text in EBCDIC, blank padded to len. */
	static byte[] e(String s, int len) {
		byte[] b = new byte[len];
		Arrays.fill(b, (byte) 0x40);
		byte[] t = (s == null ? "" : s).getBytes(EBCDIC);
		System.arraycopy(t, 0, b, 0, Math.min(len, t.length));
		return b;
	}

	static void put(byte[] buf, int off, String s, int len) {
		System.arraycopy(e(s, len), 0, buf, off, len);
	}

	static void putInt(byte[] buf, int off, int v) {
		BinaryConverter.intToByteArray(v, buf, off);
	}

	static String str(byte[] b, int off, int len) {
		if (b == null || off >= b.length) {
			return "";
		}
		return new String(b, off, Math.min(len, b.length - off), EBCDIC).trim();
	}

	/** IBM i CYYMMDDHHMMSS date. */
	static String cyymmdd(long millis) {
		String s = new SimpleDateFormat("yyMMddHHmmss").format(new Date(millis));
		return (new SimpleDateFormat("yyyy").format(new Date(millis)).startsWith("19") ? "0" : "1") + s;
	}

	/** 1928-08-23T12:03:06.314Z in Java milliseconds: the zero of the *DTS time stamp. */
	static final long DTS_BASE = -1305400613685L;

	/** IBM i *DTS system timestamp (8 bytes): microseconds since 1928-08-23 12:03:06.314752 shifted by 12 bits. */
	static byte[] dts(long millis) {
		long v = ((millis - DTS_BASE) * 1000L) << 12;
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (v >>> (56 - 8 * i));
		}
		return b;
	}
}
