/*
 * IBM i stand-in (stubs/ibmi), own code: the IBM i APIs that the program and JTOpen's list classes call through
 * ProgramCall, answered from the data folder in the byte layouts the callers read (open list APIs QGYOLOBJ /
 * QGYOLJOB / QGYOLJBL with QGYGTLE and QGYCLST, user space list APIs QUSLOBJ and QUSLMBR, QUSRMBRD, QUSROBJD).
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class StandinPrograms {

	/** Open lists by handle: records of equal length. */
	private static final Map<Integer, byte[][]> LISTS = new ConcurrentHashMap<>();
	private static final AtomicInteger HANDLES = new AtomicInteger(1);
	/** Handles of lists whose entries chain by offsets (job log), made absolute when read. */
	private static final java.util.Set<Integer> CHAINED = ConcurrentHashMap.newKeySet();

	private final StandinHost host = StandinHost.get();
	private final StandinHost.Job job;
	final List<StandinHost.Msg> messages = new ArrayList<>();

	StandinPrograms(StandinHost.Job job) {
		this.job = job;
	}

	static final class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final String id;

		Failure(String id, String text) {
			super(text);
			this.id = id;
		}
	}

	boolean run(String library, String program, ProgramParameter[] p) throws ObjectDoesNotExistException {
		messages.clear();
		try {
			switch (program.trim().toUpperCase()) {
			case "QGYOLOBJ": qgyolobj(p); break;
			case "QGYGTLE": qgygtle(p); break;
			case "QGYCLST": CHAINED.remove(BinaryConverter.byteArrayToInt(p[0].getInputData(), 0));
				LISTS.remove(BinaryConverter.byteArrayToInt(p[0].getInputData(), 0)); break;
			case "QUSRJOBI": new StandinJobs(job, this).qusrjobi(p); break;
			case "QGYOLJOB": new StandinJobs(job, this).qgyoljob(p); break;
			case "QGYOLJBL": new StandinJobs(job, this).qgyoljbl(p); break;
			case "QWCLOBJL": new StandinJobs(job, this).qwclobjl(p); break;
			case "QWCCVTDT": new StandinJobs(job, this).qwccvtdt(p); break;
			case "QUSLOBJ": quslobj(p); break;
			case "QUSLMBR": quslmbr(p); break;
			case "QUSRMBRD": qusrmbrd(p); break;
			case "QUSROBJD": qusrobjd(p); break;
			case "QDBRTVFD": qdbrtvfd(p); break;
			case "QBNRSPGM": new StandinSrvpgm(job, this).qbnrspgm(p); break;
			case "QBNLSPGM": new StandinSrvpgm(job, this).qbnlspgm(p); break;
			case "QCDRCMDD": StandinCommandDefinitions.qcdrcmdd(p); break;
			default:
				throw new ObjectDoesNotExistException("/QSYS.LIB/" + library + ".LIB/" + program + ".PGM",
						ObjectDoesNotExistException.OBJECT_DOES_NOT_EXIST);
			}
			return true;
		} catch (Failure f) {
			messages.add(new StandinHost.Msg(f.id, AS400Message.ESCAPE, 40, f.getMessage()));
			return false;
		} catch (IOException e) {
			messages.add(new StandinHost.Msg("CPF9898", AS400Message.ESCAPE, 40, e.toString()));
			return false;
		}
	}

	// ---- open lists -----------------------------------------------------------------------------

	/** The 80 byte list information of an open list. */
	private static byte[] listInfo(int total, int returned, int handle, int recordLength, int first) {
		byte[] info = new byte[80];
		StandinHost.putInt(info, 0, total);
		StandinHost.putInt(info, 4, returned);
		StandinHost.putInt(info, 8, handle);
		StandinHost.putInt(info, 12, recordLength);
		// Info complete is always C and the list status always 2 (complete) in this stub, because
		// each list is built in full before the call returns, whereas the real open list APIs can
		// answer while a list is still being built.
		StandinHost.put(info, 16, "C", 1);
		StandinHost.put(info, 17, StandinHost.cyymmdd(System.currentTimeMillis()), 13);
		StandinHost.put(info, 30, "2", 1);
		StandinHost.putInt(info, 32, returned * recordLength);
		StandinHost.putInt(info, 36, first);
		return info;
	}

	/** Stores records as an open list and answers receiver (0), list information (2). */
	private void openList(ProgramParameter[] p, List<byte[]> records) {
		openList(p[0], p[2], records, false);
	}

	/** Stores records as an open list and answers the receiver and the list information. */
	void openList(ProgramParameter receiver, ProgramParameter info, List<byte[]> records, boolean chained) {
		int len = 0;
		for (byte[] r : records) {
			len = Math.max(len, r.length);
		}
		len = Math.max(len, 4);
		byte[][] list = new byte[records.size()][];
		for (int i = 0; i < list.length; i++) {
			list[i] = java.util.Arrays.copyOf(records.get(i), len);
		}
		int handle = HANDLES.getAndIncrement();
		LISTS.put(handle, list);
		if (chained) {
			CHAINED.add(handle);
		}
		int receiverLength = receiver.getOutputDataLength();
		int returned = Math.min(list.length, receiverLength / len);
		receiver.setOutputData(entries(list, 0, returned, receiverLength, chained));
		info.setOutputData(listInfo(list.length, returned, handle, len, 1));
	}

	private static byte[] entries(byte[][] list, int from, int count, int receiverLength, boolean chained) {
		byte[] out = new byte[Math.max(receiverLength, 0)];
		int off = 0;
		for (int i = from; i < from + count && i < list.length && off + list[i].length <= out.length; i++) {
			System.arraycopy(list[i], 0, out, off, list[i].length);
			if (chained) {
				StandinJobs.rebase(out, off, list[i].length);
			}
			off += list[i].length;
		}
		return out;
	}

	private void qgygtle(ProgramParameter[] p) throws Failure {
		int handle = BinaryConverter.byteArrayToInt(p[2].getInputData(), 0);
		byte[][] list = LISTS.get(handle);
		if (list == null) {
			throw new Failure("GUI0006", "Request handle not valid.");
		}
		int len = list.length == 0 ? 4 : list[0].length;
		int number = BinaryConverter.byteArrayToInt(p[4].getInputData(), 0);
		int start = BinaryConverter.byteArrayToInt(p[5].getInputData(), 0);
		int from = Math.max(start, 1) - 1;
		int receiverLength = p[0].getOutputDataLength();
		int returned = Math.max(0, Math.min(Math.min(number, list.length - from), receiverLength / len));
		if (start <= 0) {
			returned = 0;
		}
		p[0].setOutputData(entries(list, from, returned, receiverLength, CHAINED.contains(handle)));
		p[3].setOutputData(listInfo(list.length, returned, handle, len, from + 1));
	}

	/** QGYOLOBJ: the objects of a library (or of the job's libraries for *LIBL / *ALL) with the asked keys. */
	private void qgyolobj(ProgramParameter[] p) {
		byte[] objLib = p[5].getInputData();
		String name = StandinHost.str(objLib, 0, 10);
		String lib = StandinHost.str(objLib, 10, 10);
		String type = StandinHost.str(p[6].getInputData(), 0, 10);
		int keyCount = BinaryConverter.byteArrayToInt(p[9].getInputData(), 0);
		int[] keys = new int[keyCount];
		for (int i = 0; i < keyCount; i++) {
			keys[i] = BinaryConverter.byteArrayToInt(p[10].getInputData(), i * 4);
		}
		List<byte[]> records = new ArrayList<>();
		for (File obj : objects(lib, name, type)) {
			String objLibName = obj.getParentFile().equals(host.fs) ? "QSYS" : obj.getParentFile().equals(host.qsys()) ? "QSYS"
					: StandinHost.nameOf(obj.getParentFile());
			List<byte[]> fields = new ArrayList<>();
			for (int key : keys) {
				byte[] f = keyField(obj, key);
				if (f != null) {
					fields.add(f);
				}
			}
			int size = 36;
			for (byte[] f : fields) {
				size += f.length;
			}
			byte[] r = new byte[size];
			StandinHost.put(r, 0, StandinHost.nameOf(obj), 10);
			StandinHost.put(r, 10, objLibName, 10);
			StandinHost.put(r, 20, "*" + StandinHost.typeOf(obj), 10);
			r[30] = ObjectDescription.STATUS_NO_ERRORS;
			StandinHost.putInt(r, 32, fields.size());
			int off = 36;
			for (byte[] f : fields) {
				System.arraycopy(f, 0, r, off, f.length);
				off += f.length;
			}
			records.add(r);
		}
		openList(p, records);
	}

	/** One key field of QGYOLOBJ: length, key, type C/B, data length, data (padded to 4). */
	private byte[] keyField(File obj, int key) {
		String[] meta = host.meta(obj);
		byte[] data;
		boolean binary = false;
		switch (key) {
		case ObjectDescription.EXTENDED_ATTRIBUTE: data = StandinHost.e(meta[0], 10); break;
		case ObjectDescription.TEXT_DESCRIPTION: data = StandinHost.e(meta[1], 50); break;
		// In this stub the user-defined attribute is always blank and the domain always *S, while
		// the order in the library list and both ASP numbers are always 1. Creation and change
		// dates both come from the file's last-modified time, and the object size is the file
		// length but at least 4096. QGYOLOBJ reports each object's own values.
		case ObjectDescription.USER_DEFINED_ATTRIBUTE: data = StandinHost.e("", 10); break;
		case ObjectDescription.OWNER: case ObjectDescription.CREATOR_USER_PROFILE: data = StandinHost.e(host.owner(obj), 10); break;
		case ObjectDescription.DOMAIN: data = StandinHost.e("*S", 2); break;
		case ObjectDescription.CREATION_DATE: case ObjectDescription.CHANGE_DATE:
			data = StandinHost.dts(obj.lastModified()); break;
		case ObjectDescription.ORDER_IN_LIBRARY_LIST: case ObjectDescription.OBJECT_ASP_NUMBER:
		case ObjectDescription.LIBRARY_ASP_NUMBER: case ObjectDescription.OBJECT_SIZE:
			binary = true;
			data = BinaryConverter.intToByteArray(key == ObjectDescription.OBJECT_SIZE ? (int) Math.max(4096, obj.length()) : 1);
			break;
		default:
			return null;
		}
		int len = 16 + ((data.length + 3) / 4) * 4;
		byte[] f = new byte[len];
		StandinHost.putInt(f, 0, len);
		StandinHost.putInt(f, 4, key);
		f[8] = binary ? (byte) 0xC2 : (byte) 0xC3;
		StandinHost.putInt(f, 12, data.length);
		System.arraycopy(data, 0, f, 16, data.length);
		return f;
	}

	/** Objects matching a name (generic* / *ALL) and type in a library, *LIBL, *USRLIBL or *ALL. */
	List<File> objects(String lib, String name, String type) {
		List<File> result = new ArrayList<>();
		List<String> libs = new ArrayList<>();
		type = StandinHost.up(type);
		if (type.equals("*LIB") || type.equals("LIB")) {
			for (File l : host.children(host.qsys())) {
				if (l.isDirectory() && l.getName().endsWith(".LIB") && matches(StandinHost.nameOf(l), name)) {
					result.add(l);
				}
			}
			return result;
		}
		if (lib.equals("*LIBL") || lib.equals("*ALL") || lib.equals("*ALLUSR")) {
			libs.addAll(job.searchList());
		} else if (lib.equals("*USRLIBL")) {
			if (!job.curlib.isEmpty()) {
				libs.add(job.curlib);
			}
			libs.addAll(job.libl);
		} else if (lib.equals("*CURLIB")) {
			libs.add(job.curlib);
		} else {
			libs.add(lib);
		}
		for (String l : libs) {
			for (File f : host.children(host.lib(l))) {
				String t = StandinHost.typeOf(f);
				if (t.equals("LIB") && !l.equals("QSYS")) {
					continue;
				}
				if (matches(StandinHost.nameOf(f), name) && (type.equals("*ALL") || type.equals("*" + t) || type.equals(t))) {
					result.add(f);
				}
			}
		}
		return result;
	}

	private static boolean matches(String value, String pattern) {
		pattern = StandinHost.up(pattern);
		if (pattern.equals("*ALL") || pattern.isEmpty()) {
			return true;
		}
		if (pattern.endsWith("*")) {
			return value.startsWith(pattern.substring(0, pattern.length() - 1));
		}
		return value.equals(pattern);
	}

	// ---- user space list APIs -------------------------------------------------------------------

	/** Writes a generic list header + header section + entries into a QTEMP user space. */
	void userSpaceList(byte[] qualifiedSpace, String format, byte[] headerSection, List<byte[]> entries, int entrySize) {
		String space = StandinHost.str(qualifiedSpace, 0, 10);
		int headerOffset = 192;
		int listOffset = headerOffset + headerSection.length;
		byte[] us = new byte[Math.max(listOffset + entries.size() * entrySize, 1024)];
		StandinHost.putInt(us, 0x68, 0); // user area
		StandinHost.put(us, 0x48, "0100", 4);
		StandinHost.put(us, 0x4C, format, 8);
		// The information status is always C (complete) and the user area is always empty in this
		// stub, whereas the real list APIs can also report a partial or incomplete list.
		StandinHost.put(us, 0x67, "C", 1);
		StandinHost.putInt(us, 0x74, headerOffset);
		StandinHost.putInt(us, 0x78, headerSection.length);
		StandinHost.putInt(us, 0x7C, listOffset);
		StandinHost.putInt(us, 0x80, entries.size() * entrySize);
		StandinHost.putInt(us, 0x84, entries.size());
		StandinHost.putInt(us, 0x88, entrySize);
		StandinHost.putInt(us, 0x8C, StandinHost.CCSID);
		System.arraycopy(headerSection, 0, us, headerOffset, headerSection.length);
		for (int i = 0; i < entries.size(); i++) {
			byte[] e = entries.get(i);
			System.arraycopy(e, 0, us, listOffset + i * entrySize, Math.min(e.length, entrySize));
		}
		UserSpaceImplRemote.store(job, space, us);
	}

	/** QUSLOBJ OBJL0100..0300 into a user space. */
	private void quslobj(ProgramParameter[] p) {
		String format = StandinHost.str(p[1].getInputData(), 0, 8);
		byte[] q = p[2].getInputData();
		String name = StandinHost.str(q, 0, 10);
		String lib = StandinHost.str(q, 10, 10);
		String type = StandinHost.str(p[3].getInputData(), 0, 10);
		List<byte[]> entries = new ArrayList<>();
		int size = format.equals("OBJL0100") ? 30 : format.equals("OBJL0200") ? 84 : 188;
		for (File obj : objects(lib, name, type)) {
			String[] meta = host.meta(obj);
			byte[] e = new byte[size];
			StandinHost.put(e, 0, StandinHost.nameOf(obj), 10);
			StandinHost.put(e, 10, obj.getParentFile().equals(host.qsys()) ? "QSYS" : StandinHost.nameOf(obj.getParentFile()), 10);
			StandinHost.put(e, 20, "*" + StandinHost.typeOf(obj), 10);
			if (size > 30) {
				StandinHost.put(e, 30, " ", 1);
				StandinHost.put(e, 31, meta[0], 10);
				StandinHost.put(e, 41, meta[1], 50);
				StandinHost.put(e, 91, "", 10);
				StandinHost.put(e, 101, "", 7);
			}
			if (size > 84) {
				// The OBJL0300 fields here are fixed values in this stub, apart from the owner and
				// the two dates taken from the last-modified time; QUSLOBJ reports each object's
				// own storage, save, audit and ASP values.
				StandinHost.putInt(e, 108, 1);
				StandinHost.put(e, 112, host.owner(obj), 10);
				StandinHost.put(e, 122, "*S", 2);
				System.arraycopy(StandinHost.dts(obj.lastModified()), 0, e, 124, 8);
				System.arraycopy(StandinHost.dts(obj.lastModified()), 0, e, 132, 8);
				StandinHost.put(e, 140, "*KEEP", 10);
				StandinHost.put(e, 150, "N", 1);
				StandinHost.put(e, 151, "1", 1);
				StandinHost.put(e, 152, "0", 1);
				StandinHost.put(e, 153, "*NONE", 10);
				StandinHost.put(e, 163, "0", 1);
				StandinHost.put(e, 164, "0", 1);
				StandinHost.put(e, 165, "0", 1);
				StandinHost.put(e, 166, "", 2);
				StandinHost.putInt(e, 168, 1);
			}
			entries.add(e);
		}
		byte[] header = new byte[20];
		StandinHost.put(header, 0, name, 10);
		StandinHost.put(header, 10, lib, 10);
		userSpaceList(p[0].getInputData(), format, header, entries, size);
	}

	/** QUSLMBR MBRL0100/0200 into a user space. */
	private void quslmbr(ProgramParameter[] p) throws Failure {
		String format = StandinHost.str(p[1].getInputData(), 0, 8);
		byte[] q = p[2].getInputData();
		String fileName = StandinHost.str(q, 0, 10);
		String lib = host.resolveLib(job, StandinHost.str(q, 10, 10), fileName, "FILE");
		String memberPattern = StandinHost.str(p[3].getInputData(), 0, 10);
		File file = host.obj(lib, fileName, "FILE");
		if (!file.isDirectory()) {
			throw new Failure("CPF5715", "File " + fileName + " in library " + lib + " not found.");
		}
		int size = format.equals("MBRL0100") ? 10 : 100;
		List<byte[]> entries = new ArrayList<>();
		for (File m : host.children(file)) {
			if (!m.getName().endsWith(".MBR") || !matches(StandinHost.nameOf(m), memberPattern)) {
				continue;
			}
			String[] meta = host.meta(m);
			byte[] e = new byte[size];
			StandinHost.put(e, 0, StandinHost.nameOf(m), 10);
			if (size > 10) {
				StandinHost.put(e, 10, meta[0], 10);
				StandinHost.put(e, 20, StandinHost.cyymmdd(created(m)), 13);
				StandinHost.put(e, 33, StandinHost.cyymmdd(m.lastModified()), 13);
				StandinHost.put(e, 46, meta[1], 50);
				StandinHost.putInt(e, 96, StandinHost.CCSID);
			}
			entries.add(e);
		}
		byte[] header = new byte[20];
		StandinHost.put(header, 0, fileName, 10);
		StandinHost.put(header, 10, lib, 10);
		userSpaceList(p[0].getInputData(), format, header, entries, size);
	}

	static long created(File f) {
		try {
			return java.nio.file.Files.readAttributes(f.toPath(), java.nio.file.attribute.BasicFileAttributes.class)
					.creationTime().toMillis();
		} catch (IOException e) {
			return f.lastModified();
		}
	}

	// ---- retrieve APIs --------------------------------------------------------------------------

	/** QUSRMBRD MBRD0100/0200: receiver, length, format, qualified file, member, override. */
	private void qusrmbrd(ProgramParameter[] p) throws Failure, IOException {
		String format = StandinHost.str(p[2].getInputData(), 0, 8);
		byte[] q = p[3].getInputData();
		String fileName = StandinHost.str(q, 0, 10);
		String lib = host.resolveLib(job, StandinHost.str(q, 10, 10), fileName, "FILE");
		String mbrName = StandinHost.str(p[4].getInputData(), 0, 10);
		File file = host.obj(lib, fileName, "FILE");
		if (!file.isDirectory()) {
			throw new Failure("CPF9812", "File " + fileName + " in library " + lib + " not found.");
		}
		if (mbrName.equals("*FIRST") && !host.children(file).isEmpty()) {
			mbrName = StandinHost.nameOf(host.children(file).get(0));
		}
		File m = new File(file, mbrName + ".MBR");
		if (!m.isFile()) {
			throw new Failure("CPF9815", "Member " + mbrName + " file " + fileName + " in library " + lib + " not found.");
		}
		String[] meta = host.meta(m);
		String[] fileMeta = host.meta(file);
		byte[] r = new byte[266];
		StandinHost.putInt(r, 0, format.equals("MBRD0100") ? 135 : 266);
		StandinHost.putInt(r, 4, format.equals("MBRD0100") ? 135 : 266);
		StandinHost.put(r, 8, fileName, 10);
		StandinHost.put(r, 18, lib, 10);
		StandinHost.put(r, 28, mbrName, 10);
		StandinHost.put(r, 38, fileMeta[0].isEmpty() ? "PF" : fileMeta[0], 10);
		StandinHost.put(r, 48, meta[0], 10);
		StandinHost.put(r, 58, StandinHost.cyymmdd(created(m)), 13);
		StandinHost.put(r, 71, StandinHost.cyymmdd(m.lastModified()), 13);
		StandinHost.put(r, 84, meta[1], 50);
		StandinHost.put(r, 134, host.isSourceFile(file) ? "1" : "0", 1);
		// MBRD0200
		StandinHost.put(r, 135, "0", 1); // remote file
		StandinHost.put(r, 136, "0", 1); // logical file
		StandinHost.put(r, 137, "0", 1); // ODP sharing
		StandinHost.put(r, 138, "", 2);
		StandinHost.putInt(r, 140, host.readLines(m).size()); // current number of records
		// In this stub deleted records, access path size and based-on members are always 0, and
		// the save, restore and expiration dates are blank. QUSRMBRD reports the member's real
		// values.
		StandinHost.putInt(r, 144, 0); // deleted records
		StandinHost.putInt(r, 148, (int) m.length()); // data space size
		StandinHost.putInt(r, 152, 0); // access path size
		StandinHost.putInt(r, 156, 0); // number of based-on members
		StandinHost.put(r, 160, StandinHost.cyymmdd(m.lastModified()), 13); // change date
		StandinHost.put(r, 173, "", 13); // save date
		StandinHost.put(r, 186, "", 13); // restore date
		StandinHost.put(r, 199, "", 13); // expiration date
		StandinHost.putInt(r, 212, 0); // days used
		StandinHost.put(r, 216, "", 7);
		StandinHost.put(r, 223, "", 7);
		StandinHost.putInt(r, 232, 1); // data space size multiplier
		StandinHost.putInt(r, 236, 1); // access path multiplier
		StandinHost.putInt(r, 240, StandinHost.CCSID); // text ccsid
		StandinHost.putInt(r, 244, 0);
		StandinHost.putInt(r, 248, 0);
		StandinHost.put(r, 252, "0", 1);
		reply(p[0], r);
	}

	/** QUSROBJD OBJD0100..0400: receiver, length, format, qualified object, type. */
	private void qusrobjd(ProgramParameter[] p) throws Failure {
		String format = StandinHost.str(p[2].getInputData(), 0, 8);
		byte[] q = p[3].getInputData();
		String name = StandinHost.str(q, 0, 10);
		String type = StandinHost.str(p[4].getInputData(), 0, 10);
		String lib = host.resolveLib(job, StandinHost.str(q, 10, 10), name, type);
		File obj = host.obj(type.equals("*LIB") ? "QSYS" : lib, name, type);
		if (!obj.exists()) {
			throw new Failure("CPF9801", "Object " + name + " in library " + lib + " not found.");
		}
		if (type.equals("*LIB")) {
			lib = "QSYS";
		}
		String[] meta = host.meta(obj);
		byte[] r = new byte[667];
		int len = format.equals("OBJD0100") ? 90 : format.equals("OBJD0200") ? 180 : format.equals("OBJD0300") ? 460 : 667;
		StandinHost.putInt(r, 0, len);
		StandinHost.putInt(r, 4, len);
		StandinHost.put(r, 8, name, 10);
		StandinHost.put(r, 18, lib, 10);
		StandinHost.put(r, 28, type, 10);
		StandinHost.put(r, 38, lib, 10);
		StandinHost.putInt(r, 48, 1);
		StandinHost.put(r, 52, host.owner(obj), 10);
		StandinHost.put(r, 62, "*S", 2);
		StandinHost.put(r, 64, StandinHost.cyymmdd(created(obj)), 13);
		StandinHost.put(r, 77, StandinHost.cyymmdd(obj.lastModified()), 13);
		// OBJD0200
		StandinHost.put(r, 90, meta[0], 10);
		StandinHost.put(r, 100, meta[1], 50);
		StandinHost.put(r, 150, "", 10);
		StandinHost.put(r, 160, "", 10);
		StandinHost.put(r, 170, "", 10);
		// OBJD0300
		StandinHost.put(r, 180, "", r.length - 180);
		StandinHost.put(r, 219, host.owner(obj), 10); // creator's user profile
		for (int at : new int[] { 244, 248, 468, 472, 476, 564, 568, 572 }) // the BINARY(4) fields of OBJD0300/0400
			StandinHost.putInt(r, at, 0);
		reply(p[0], java.util.Arrays.copyOf(r, Math.max(len, 8)));
	}

	/** QDBRTVFD FILD0100, the attribute bits of the header only: receiver, length, returned file name, format, file, ... */
	private void qdbrtvfd(ProgramParameter[] p) throws Failure {
		byte[] q = p[4].getInputData();
		String name = StandinHost.str(q, 0, 10);
		String lib = host.resolveLib(job, StandinHost.str(q, 10, 10), name, "FILE");
		File file = host.obj(lib, name, "FILE");
		if (!file.isDirectory()) {
			throw new Failure("CPF5715", "File " + name + " in library " + lib + " not found.");
		}
		String[] meta = host.meta(file);
		byte[] r = new byte[400];
		// Only bytes available and one attribute byte are set in this stub, and bytes returned
		// comes from reply. Every other FILD0100 field, such as record formats and key
		// information, stays zero, unlike QDBRTVFD, which returns the full file definition.
		StandinHost.putInt(r, 4, 400);
		// Qdbbits27: bit 0x20 logical file, 0x08 source file
		r[8] = (byte) ((host.isSourceFile(file) ? 0x08 : 0) | ("LF".equals(meta[0]) ? 0x20 : 0));
		reply(p[0], r);
		byte[] returned = new byte[20];
		StandinHost.put(returned, 0, name, 10);
		StandinHost.put(returned, 10, lib, 10);
		p[2].setOutputData(returned);
	}

	private static void reply(ProgramParameter receiver, byte[] data) {
		int len = receiver.getOutputDataLength();
		byte[] out = new byte[len];
		System.arraycopy(data, 0, out, 0, Math.min(len, data.length));
		if (len >= 8) {
			StandinHost.putInt(out, 0, Math.min(len, data.length));
		}
		receiver.setOutputData(out);
	}
}
