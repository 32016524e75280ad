/*
 * IBM i stand-in (stubs/ibmi), own code: the job, job log, lock and date APIs that JTOpen's Job, JobList, JobLog
 * and ObjectDescription and the program call (QUSRJOBI, QGYOLJOB, QGYOLJBL, QWCLOBJL, QWCCVTDT), answered from
 * the stand-in's jobs in the byte layouts those callers read.
 */
package com.ibm.as400.access;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class StandinJobs {

	private final StandinHost host = StandinHost.get();
	private final StandinHost.Job job;
	private final StandinPrograms programs;

	StandinJobs(StandinHost.Job job, StandinPrograms programs) {
		this.job = job;
		this.programs = programs;
	}

	// ---- job attributes -------------------------------------------------------------------------

	/** 16 byte internal job identifier: the job number. */
	static byte[] internalId(StandinHost.Job j) {
		// The identifier is the job number in EBCDIC text, padded with blanks; on IBM i the
		// internal job identifier is an opaque value the system assigns, so it cannot be built
		// from the job name in this way.
		return StandinHost.e("JOB" + j.number, 16);
	}

	private static String date(Date d) {
		return d == null ? "" : StandinHost.cyymmdd(d.getTime());
	}

	private String activeStatus(StandinHost.Job j) {
		if (!j.status.equals("*ACTIVE")) {
			return "";
		}
		return j.held ? "HLD" : j.type.equals("INTERACTIVE") ? "DSPW" : "RUN";
	}

	private static String jobQueue(StandinHost.Job j) {
		return j.type.equals("BATCH") ? String.format("%-10s%-10s", j.subsystem, "QGPL") : "";
	}

	/** Char attributes by key, with their length; null when the stand-in does not keep the attribute. */
	private Object[] attribute(StandinHost.Job j, int key) {
		switch (key) {
		case Job.ACTIVE_JOB_STATUS: return new Object[] { activeStatus(j), 4 };
		case Job.CURRENT_USER: return new Object[] { j.currentUser == null ? j.user : j.currentUser, 10 };
		case Job.DATE_STARTED: return new Object[] { j.status.equals("*JOBQ") ? "" : date(j.started), 13 };
		case Job.DATE_ENTERED_SYSTEM: return new Object[] { date(j.started), 13 };
		case Job.DATE_ENDED: return new Object[] { date(j.ended), 13 };
		case Job.JOB_QUEUE: return new Object[] { jobQueue(j), 20 };
		case Job.JOB_QUEUE_STATUS: return new Object[] { j.status.equals("*JOBQ") ? j.held ? "HLD" : "RLS" : "", 10 };
		case Job.SUBSYSTEM: return new Object[] { j.status.equals("*ACTIVE") ? String.format("%-10s%-10s", j.subsystem, "QSYS") : "", 20 };
		default: return null;
		}
	}

	private static String typeCode(StandinHost.Job j) {
		return j.type.isEmpty() ? "B" : j.type.substring(0, 1);
	}

	/** The job a qualified job name (name, user, number; "*" = this job; *INT = internal id) names. */
	private StandinHost.Job find(byte[] qualified, byte[] internal) throws StandinPrograms.Failure {
		String name = StandinHost.str(qualified, 0, 10);
		if (name.equals("*")) {
			return job;
		}
		for (StandinHost.Job j : host.jobs) {
			if (name.equals("*INT") ? java.util.Arrays.equals(internalId(j), internal)
					: j.name.equals(name) && j.user.equals(StandinHost.str(qualified, 10, 10))
							&& j.number.equals(StandinHost.str(qualified, 20, 6))) {
				return j;
			}
		}
		if (name.equals("*INT")) {
			throw new StandinPrograms.Failure("CPF3C52", "Internal job identifier no longer valid.");
		}
		throw new StandinPrograms.Failure("CPF3C53", "Job " + StandinHost.str(qualified, 20, 6) + "/"
				+ StandinHost.str(qualified, 10, 10) + "/" + name + " not found.");
	}

	// ---- QUSRJOBI -------------------------------------------------------------------------------

	/** QUSRJOBI: receiver, length, format, qualified job name, internal job identifier. */
	void qusrjobi(ProgramParameter[] p) throws StandinPrograms.Failure {
		String format = StandinHost.str(p[2].getInputData(), 0, 8);
		StandinHost.Job j = find(p[3].getInputData(), p[4].getInputData());
		byte[] r = new byte[3100];
		StandinHost.put(r, 8, j.name, 10);
		StandinHost.put(r, 18, j.user, 10);
		StandinHost.put(r, 28, j.number, 6);
		System.arraycopy(internalId(j), 0, r, 34, 16);
		StandinHost.put(r, 50, j.status, 10);
		StandinHost.put(r, 60, typeCode(j), 1);
		StandinHost.put(r, 61, "", 1);
		int len;
		switch (format) {
		case "JOBI0200":
			len = 191;
			StandinHost.put(r, 96, "", 1);
			StandinHost.put(r, 97, "", 10);
			StandinHost.put(r, 107, activeStatus(j), 4);
			StandinHost.putInt(r, 140, 1);
			StandinHost.put(r, 176, "", 4);
			StandinHost.put(r, 180, "*BASE", 10);
			StandinHost.put(r, 190, "", 1);
			break;
		case "JOBI0300":
			len = 187;
			StandinHost.put(r, 62, jobQueue(j), 20);
			StandinHost.put(r, 84, "QPRINT    QGPL", 20);
			StandinHost.put(r, 106, "PRT01", 10);
			StandinHost.put(r, 116, "", 26);
			StandinHost.put(r, 162, (String) attribute(j, Job.JOB_QUEUE_STATUS)[0], 10);
			StandinHost.put(r, 180, date(j.started).substring(0, 7), 7);
			break;
		case "JOBI0400":
			len = 584;
			StandinHost.put(r, 62, date(j.started), 13);
			StandinHost.put(r, 75, (String) attribute(j, Job.DATE_STARTED)[0], 13);
			StandinHost.put(r, 88, "", 15);
			StandinHost.put(r, 103, j.type.equals("INTERACTIVE") ? "QDFTJOBD  QGPL" : "QDFTSVR   QGPL", 20);
			StandinHost.put(r, 123, "", 95);
			StandinHost.put(r, 218, "/", 1);
			StandinHost.put(r, 219, "*YMD", 4);
			StandinHost.put(r, 223, "", 76);
			StandinHost.put(r, 299, ":", 1);
			StandinHost.putInt(r, 300, StandinHost.CCSID);
			StandinHost.put(r, 312, "*NONE", 10);
			StandinHost.put(r, 322, "*HEX", 20);
			StandinHost.put(r, 342, "ENU", 3);
			StandinHost.put(r, 345, "US", 2);
			StandinHost.put(r, 347, "", 1);
			StandinHost.put(r, 348, j.type.equals("INTERACTIVE") ? "1" : "0", 1);
			StandinHost.put(r, 349, "00000000", 8);
			StandinHost.put(r, 357, "*NOWRAP", 10);
			StandinHost.putInt(r, 372, StandinHost.CCSID);
			StandinHost.put(r, 376, "", 81);
			StandinHost.put(r, 457, "*DEVD", 10);
			StandinHost.put(r, 467, j.name.equals("QZRCSRVS") ? "QIBM_OS400_QZBS_SVR_RMTCMD" : "", 30);
			StandinHost.put(r, 497, "0", 1);
			StandinHost.put(r, 498, "0", 1);
			StandinHost.putInt(r, 504, j.type.equals("INTERACTIVE") ? 1910 : 1340);
			StandinHost.put(r, 508, date(j.ended), 13);
			StandinHost.put(r, 522, "*KEEP", 10);
			StandinHost.putInt(r, 532, 0);
			StandinHost.put(r, 554, "*JOBEND", 10);
			break;
		case "JOBI0600":
			len = 322;
			StandinHost.put(r, 62, "00000000", 8);
			StandinHost.put(r, 70, "0", 1);
			StandinHost.put(r, 71, (String) attribute(j, Job.SUBSYSTEM)[0], 20);
			StandinHost.put(r, 91, (String) attribute(j, Job.CURRENT_USER)[0], 10);
			StandinHost.put(r, 101, "0", 1);
			StandinHost.put(r, 116, "*NONE", 10);
			StandinHost.put(r, 296, (String) attribute(j, Job.CURRENT_USER)[0], 10);
			StandinHost.put(r, 306, "1", 1);
			StandinHost.put(r, 307, "127.0.0.1", 15);
			break;
		case "JOBI0700": {
			List<String> product = new ArrayList<>();
			boolean curlib = !j.curlib.isEmpty();
			List<String> libs = new ArrayList<>(StandinHost.Job.SYSTEM_LIBRARIES);
			libs.addAll(product);
			if (curlib) {
				libs.add(j.curlib);
			}
			libs.addAll(j.libl);
			StandinHost.putInt(r, 64, StandinHost.Job.SYSTEM_LIBRARIES.size());
			StandinHost.putInt(r, 68, product.size());
			StandinHost.putInt(r, 72, curlib ? 1 : 0);
			StandinHost.putInt(r, 76, j.libl.size());
			for (int i = 0; i < libs.size(); i++) {
				StandinHost.put(r, 80 + 11 * i, libs.get(i), 11);
			}
			len = 80 + 11 * libs.size();
			break;
		}
		default: // JOBI0150, JOBI0500, JOBI1000: counters and limits of a job the stand-in does not measure
			len = format.equals("JOBI0500") ? 83 : 144;
			if (format.equals("JOBI0150")) {
				StandinHost.put(r, 76, "*YES", 10);
				StandinHost.put(r, 86, "*SYSDFT", 10);
				StandinHost.putInt(r, 116, 1);
			} else if (format.equals("JOBI0500")) {
				StandinHost.putInt(r, 64, 30);
				StandinHost.putInt(r, 68, 0);
				StandinHost.put(r, 72, "4", 1);
				StandinHost.put(r, 73, "*NOLIST", 10);
			}
		}
		StandinHost.putInt(r, 4, len);
		reply(p[0], java.util.Arrays.copyOf(r, len));
	}

	private static void reply(ProgramParameter receiver, byte[] data) {
		int len = receiver.getOutputDataLength();
		byte[] out = java.util.Arrays.copyOf(data, len);
		if (len >= 8) {
			StandinHost.putInt(out, 0, Math.min(len, data.length));
		}
		receiver.setOutputData(out);
	}

	// ---- QGYOLJOB -------------------------------------------------------------------------------

	private static List<String> strings(byte[] info, int offsetAt, int length) {
		List<String> values = new ArrayList<>();
		int offset = BinaryConverter.byteArrayToInt(info, offsetAt);
		int count = BinaryConverter.byteArrayToInt(info, offsetAt + 4);
		for (int i = 0; i < count; i++) {
			values.add(StandinHost.str(info, offset + i * length, length));
		}
		return values;
	}

	private static boolean matches(String value, String pattern) {
		return pattern.equals("*ALL") || pattern.isEmpty()
				|| (pattern.endsWith("*") ? value.startsWith(pattern.substring(0, pattern.length() - 1)) : value.equals(pattern));
	}

	/**
	 * QGYOLJOB OLJB0200 / OLJS0200: receiver, length, format, key definitions, their length, list information,
	 * number of records, sort, job selection, its size, number of keys, keys, error code, selection format.
	 */
	void qgyoljob(ProgramParameter[] p) {
		byte[] sel = p[8].getInputData();
		String name = StandinHost.str(sel, 0, 10);
		String user = StandinHost.str(sel, 10, 10);
		String number = StandinHost.str(sel, 20, 6);
		String type = StandinHost.str(sel, 26, 1);
		List<String> statuses = strings(sel, 28, 10);
		List<String> activeStatuses = strings(sel, 36, 4);
		List<String> queueStatuses = strings(sel, 44, 10);
		List<String> queues = strings(sel, 52, 20);
		List<String> currentUsers = strings(sel, 60, 10);
		int keyCount = BinaryConverter.byteArrayToInt(p[10].getInputData(), 0);
		List<Integer> keys = new ArrayList<>();
		List<Integer> lengths = new ArrayList<>();
		for (int i = 0; i < keyCount; i++) {
			int key = BinaryConverter.byteArrayToInt(p[11].getInputData(), i * 4);
			Object[] a = attribute(job, key);
			if (a != null) {
				keys.add(key);
				lengths.add((Integer) a[1]);
			}
		}
		byte[] def = new byte[4 + 20 * keys.size()];
		StandinHost.putInt(def, 0, keys.size());
		int offset = 60;
		for (int i = 0; i < keys.size(); i++) {
			StandinHost.putInt(def, 4 + i * 20, 20);
			StandinHost.putInt(def, 8 + i * 20, keys.get(i));
			StandinHost.put(def, 12 + i * 20, "C", 4);
			StandinHost.putInt(def, 16 + i * 20, lengths.get(i));
			StandinHost.putInt(def, 20 + i * 20, offset);
			offset += (lengths.get(i) + 3) / 4 * 4;
		}
		p[3].setOutputData(java.util.Arrays.copyOf(def, p[3].getOutputDataLength()));
		List<byte[]> records = new ArrayList<>();
		for (StandinHost.Job j : host.jobs) {
			String current = (String) attribute(j, Job.CURRENT_USER)[0];
			boolean selected = (name.equals("*") ? j == job : matches(j.name, name))
					&& (user.equals("*CURRENT") ? j.user.equals(job.currentUser) : matches(j.user, user))
					&& matches(j.number, number) && (type.equals("*") || type.equals(typeCode(j)))
					&& (statuses.isEmpty() || statuses.contains(j.status))
					&& (activeStatuses.isEmpty() || activeStatuses.contains(activeStatus(j)))
					&& (queueStatuses.isEmpty() || !j.status.equals("*JOBQ") || queueStatuses.contains(attribute(j, Job.JOB_QUEUE_STATUS)[0]))
					&& (queues.isEmpty() || queues.contains(jobQueue(j).trim()) || queues.contains(jobQueue(j)))
					&& (currentUsers.isEmpty() || currentUsers.contains(current));
			if (!selected) {
				continue;
			}
			byte[] r = new byte[offset];
			StandinHost.put(r, 0, j.name, 10);
			StandinHost.put(r, 10, j.user, 10);
			StandinHost.put(r, 20, j.number, 6);
			System.arraycopy(internalId(j), 0, r, 26, 16);
			StandinHost.put(r, 42, j.status, 10);
			StandinHost.put(r, 52, typeCode(j), 1);
			StandinHost.put(r, 53, "", 1);
			StandinHost.put(r, 56, "", 1);
			for (int i = 0; i < keys.size(); i++) {
				StandinHost.put(r, BinaryConverter.byteArrayToInt(def, 20 + i * 20), (String) attribute(j, keys.get(i))[0], lengths.get(i));
			}
			records.add(r);
		}
		programs.openList(p[0], p[5], records, false);
	}

	// ---- QGYOLJBL -------------------------------------------------------------------------------

	/**
	 * QGYOLJBL: receiver, length, list information, number of records, message selection, its size, error code.
	 * Each entry and each field carries the offset of the next one; they are made absolute when entries are read.
	 */
	void qgyoljbl(ProgramParameter[] p) throws StandinPrograms.Failure {
		byte[] sel = p[4].getInputData();
		boolean next = !StandinHost.str(sel, 0, 10).startsWith("*PRV");
		byte[] qualified = java.util.Arrays.copyOfRange(sel, 10, 36);
		StandinHost.Job j = find(qualified, java.util.Arrays.copyOfRange(sel, 36, 52));
		long start = BinaryConverter.byteArrayToInt(sel, 52) & 0xFFFFFFFFL;
		int idOffset = BinaryConverter.byteArrayToInt(sel, 64);
		int idCount = BinaryConverter.byteArrayToInt(sel, 68);
		List<byte[]> records = new ArrayList<>();
		List<StandinHost.Msg> log = new ArrayList<>(j.log);
		for (int k = 0; k < log.size(); k++) {
			int index = next ? k : log.size() - 1 - k;
			// A message key is the entry's position in the log counted from 1, so keys 1, 2, 3 are
			// the first, second and third messages. IBM i assigns opaque message keys instead, so
			// keys from a real system do not line up with these.
			long key = index + 1;
			if (next ? key < start : key > start) {
				continue;
			}
			StandinHost.Msg m = log.get(index);
			List<byte[]> fields = new ArrayList<>();
			for (int i = 0; i < idCount; i++) {
				byte[] f = messageField(j, m, BinaryConverter.byteArrayToInt(sel, idOffset + i * 4));
				if (f != null) {
					fields.add(f);
				}
			}
			int size = 64;
			for (byte[] f : fields) {
				size += f.length;
			}
			byte[] r = new byte[size];
			StandinHost.putInt(r, 0, size);
			StandinHost.putInt(r, 4, 64);
			StandinHost.putInt(r, 8, fields.size());
			StandinHost.putInt(r, 12, m.severity);
			StandinHost.put(r, 16, m.id, 7);
			StandinHost.put(r, 23, String.format("%02d", m.type), 2);
			StandinHost.putInt(r, 25, (int) key);
			StandinHost.put(r, 29, m.id.isEmpty() ? "" : "QCPFMSG", 10);
			StandinHost.put(r, 39, m.id.isEmpty() ? "" : "*LIBL", 10);
			String sent = StandinHost.cyymmdd(m.time.getTime());
			StandinHost.put(r, 49, sent.substring(0, 7), 7);
			StandinHost.put(r, 56, sent.substring(7), 6);
			int off = 64;
			for (byte[] f : fields) {
				StandinHost.putInt(f, 0, off + f.length);
				System.arraycopy(f, 0, r, off, f.length);
				off += f.length;
			}
			records.add(r);
		}
		programs.openList(p[0], p[2], records, true);
	}

	/** One field of a job log entry: next offset, length, id, type C/B/M, data length at 28, data at 32. */
	private byte[] messageField(StandinHost.Job j, StandinHost.Msg m, int id) {
		byte[] data;
		char type = 'C';
		String receiver = j.name.equals("QZRCSRVS") ? "QZRCSRVS" : "QCMD";
		switch (id) {
		case 101: data = StandinHost.e("*NO", 9); break;
		case 201: case 501: case 1001: case 604: case 605: case 704: case 705: data = new byte[0]; break;
		case 301: case 302: data = m.text.getBytes(StandinHost.EBCDIC); break;
		case 401: case 402: case 403: case 404: data = help(m).getBytes(StandinHost.EBCDIC); break;
		case 602: case 702: data = StandinHost.e("0", 1); break;
		case 603: data = StandinHost.e(m.type == AS400Message.REQUEST ? receiver : m.program, 12); break;
		case 607: data = StandinHost.e(j.currentUser == null ? j.user : j.currentUser, 10); break;
		case 703: data = StandinHost.e(receiver, 10); break;
		case 801: data = StandinHost.e(m.id.isEmpty() ? "" : "QSYS", 10); break;
		case 1101: data = StandinHost.e(m.type == AS400Message.REQUEST ? "O" : "", 1); break;
		case 1201: type = 'B'; data = BinaryConverter.intToByteArray(m.type == AS400Message.REQUEST ? 1 : 0); break;
		case 606: case 706: type = 'M'; data = new byte[4]; break;
		default: return null;
		}
		byte[] f = new byte[32 + (data.length + 3) / 4 * 4];
		StandinHost.putInt(f, 4, f.length);
		StandinHost.putInt(f, 8, id);
		StandinHost.put(f, 12, String.valueOf(type), 1);
		StandinHost.put(f, 13, "", 15);
		StandinHost.putInt(f, 28, data.length);
		System.arraycopy(data, 0, f, 32, data.length);
		return f;
	}

	/** Second level text: what the message says and where it came from. */
	private static String help(StandinHost.Msg m) {
		if (m.type == AS400Message.REQUEST) {
			return "";
		}
		// This second-level text is pieced together from the first-level text and the sending
		// program. IBM i takes second-level text from the message description in the message file.
		return "Cause . . . . . :   " + m.text + " The message was sent by " + m.program + ".";
	}

	/** Makes the next-entry (base + length), fields and next-field offsets of a job log entry at base absolute. */
	static void rebase(byte[] buffer, int base, int length) {
		StandinHost.putInt(buffer, base, base + length);
		int field = BinaryConverter.byteArrayToInt(buffer, base + 4);
		StandinHost.putInt(buffer, base + 4, base + field);
		int count = BinaryConverter.byteArrayToInt(buffer, base + 8);
		for (int i = 0; i < count; i++) {
			int nextField = BinaryConverter.byteArrayToInt(buffer, base + field);
			StandinHost.putInt(buffer, base + field, base + nextField);
			field = nextField;
		}
	}

	// ---- QWCLOBJL, QWCCVTDT ---------------------------------------------------------------------

	/** QWCLOBJL OBJL0100: qualified user space, format, qualified object, type, member, error code. */
	void qwclobjl(ProgramParameter[] p) throws StandinPrograms.Failure {
		byte[] q = p[2].getInputData();
		String name = StandinHost.str(q, 0, 10);
		String type = StandinHost.str(p[3].getInputData(), 0, 10);
		String lib = host.resolveLib(job, StandinHost.str(q, 10, 10), name, type.replace("*", ""));
		String member = p.length > 4 ? StandinHost.str(p[4].getInputData(), 0, 10) : "";
		if (!host.obj(lib, name, type).exists()) {
			throw new StandinPrograms.Failure("CPF9801", "Object " + name + " in library " + lib + " not found.");
		}
		List<byte[]> entries = new ArrayList<>();
		for (StandinHost.Lock l : host.locks) {
			if (!l.on(lib, name, type, member.equals("*ALL") ? "" : member)) {
				continue;
			}
			byte[] e = new byte[64];
			StandinHost.put(e, 0, l.job.name, 10);
			StandinHost.put(e, 10, l.job.user, 10);
			StandinHost.put(e, 20, l.job.number, 6);
			StandinHost.put(e, 26, l.state, 10);
			StandinHost.putInt(e, 36, 1); // held
			StandinHost.putInt(e, 40, l.member.isEmpty() ? 1 : 2); // object or member lock
			StandinHost.put(e, 44, l.member, 10);
			StandinHost.put(e, 54, "0", 1);
			StandinHost.put(e, 55, "0", 1);
			entries.add(e);
		}
		byte[] header = new byte[30];
		StandinHost.put(header, 0, name, 10);
		StandinHost.put(header, 10, lib, 10);
		StandinHost.put(header, 20, type, 10);
		programs.userSpaceList(p[0].getInputData(), "OBJL0100", header, entries, 64);
	}

	/** QWCCVTDT between *DTS (8 byte system time stamp) and *YYMD / *CURRENT (YYYYMMDDHHMMSSmmm). */
	void qwccvtdt(ProgramParameter[] p) throws StandinPrograms.Failure {
		String from = StandinHost.str(p[0].getInputData(), 0, 10);
		String to = StandinHost.str(p[2].getInputData(), 0, 10);
		long millis;
		if (from.equals("*CURRENT")) {
			millis = System.currentTimeMillis();
		} else if (from.equals("*DTS")) {
			long v = 0;
			for (byte b : java.util.Arrays.copyOf(p[1].getInputData(), 8)) {
				v = (v << 8) | (b & 0xFF);
			}
			millis = (v >>> 12) / 1000L + StandinHost.DTS_BASE;
		} else if (from.equals("*YYMD")) {
			try {
				millis = new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(StandinHost.str(p[1].getInputData(), 0, 17)).getTime();
			} catch (ParseException e) {
				throw new StandinPrograms.Failure("CPF1060", "Date not valid.");
			}
		} else {
			// Only *CURRENT, *DTS and *YYMD are accepted as input formats, and only *DTS and *YYMD
			// as output formats. IBM i's QWCCVTDT also converts *JOB, *SYSVAL, *YMD, *MDY, *DMY,
			// *JUL and their four-digit-year forms, and it takes optional time zone parameters
			// that are ignored here.
			throw new StandinPrograms.Failure("CPF1851", "Value " + from + " for input format not valid.");
		}
		byte[] out;
		if (to.equals("*DTS")) {
			out = StandinHost.dts(millis);
		} else if (to.equals("*YYMD")) {
			out = StandinHost.e(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(millis)), 17);
		} else {
			throw new StandinPrograms.Failure("CPF1851", "Value " + to + " for output format not valid.");
		}
		p[3].setOutputData(java.util.Arrays.copyOf(out, Math.max(p[3].getOutputDataLength(), out.length)));
	}
}
