/*
 * IBM i stand-in (stubs/ibmi), own code: the service program APIs QBNRSPGM (SPGI0100 into a receiver) and QBNLSPGM
 * (SPGL0100 modules, SPGL0200 bound service programs, SPGL0500 copyrights, SPGL0600 procedure exports, SPGL0700 data
 * exports, SPGL0800 signatures into a user space), answered from the *SRVPGM object in the data folder. That object
 * is a properties file; every key is optional:
 *   module=MOD1 LIB1, MOD2        (default: the service program's own name in its library, as MODULE(*SRVPGM))
 *   bndsrvpgm=QC2LE QSYS, ...     export=proc1, proc2     data=var1     copyright=text     signature=16 hex chars
 *   actgrp=*CALLER                ccsid=37
 */
package com.ibm.as400.access;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class StandinSrvpgm {

	private final StandinHost host = StandinHost.get();
	private final StandinHost.Job job;
	private final StandinPrograms programs;

	StandinSrvpgm(StandinHost.Job job, StandinPrograms programs) {
		this.job = job;
		this.programs = programs;
	}

	private File srvpgm(byte[] qualified, String[] libOut) throws StandinPrograms.Failure {
		String name = StandinHost.str(qualified, 0, 10);
		String lib = host.resolveLib(job, StandinHost.str(qualified, 10, 10), name, "SRVPGM");
		File obj = host.obj(lib, name, "SRVPGM");
		if (!obj.isFile()) {
			throw new StandinPrograms.Failure("CPF9801", "Object " + name + " in library " + lib + " type *SRVPGM not found.");
		}
		libOut[0] = lib;
		return obj;
	}

	private static List<String> items(Properties p, String key) {
		List<String> items = new ArrayList<>();
		for (String s : p.getProperty(key, "").split(",")) {
			if (!s.isBlank()) {
				items.add(s.trim());
			}
		}
		return items;
	}

	private static String signature(Properties p, String name) {
		String s = p.getProperty("signature", String.format("%016X", (long) name.hashCode() & 0xFFFFFFFFL));
		return s.length() > 16 ? s.substring(0, 16) : s;
	}

	/** QBNRSPGM: receiver, length, format SPGI0100, qualified service program, error code. */
	void qbnrspgm(ProgramParameter[] p) throws StandinPrograms.Failure {
		String[] lib = new String[1];
		File obj = srvpgm(p[3].getInputData(), lib);
		String name = StandinHost.nameOf(obj);
		Properties props = new Properties();
		StandinHost.load(props, obj);
		String[] meta = host.meta(obj);
		byte[] r = new byte[Math.max(p[0].getOutputDataLength(), 340)];
		StandinHost.put(r, 8, "", r.length - 8);
		StandinHost.putInt(r, 0, 340);
		StandinHost.putInt(r, 4, 340);
		StandinHost.put(r, 8, name, 10);
		StandinHost.put(r, 18, lib[0], 10);
		StandinHost.put(r, 28, host.owner(obj), 10);
		StandinHost.put(r, 38, meta[0].isEmpty() ? "RPGLE" : meta[0], 10);
		StandinHost.put(r, 48, StandinHost.cyymmdd(StandinPrograms.created(obj)), 13);
		StandinHost.put(r, 91, props.getProperty("actgrp", "*CALLER"), 30);
		StandinHost.put(r, 121, signature(props, name), 16);
		StandinHost.put(r, 137, "U", 1);
		StandinHost.putInt(r, 140, Integer.parseInt(props.getProperty("ccsid", "37")));
		StandinHost.put(r, 156, meta[1], 50);
		StandinHost.put(r, 206, "Y", 1);
		StandinHost.put(r, 207, "Y", 1);
		StandinHost.putInt(r, 208, 0);
		StandinHost.put(r, 212, "N", 1);
		StandinHost.put(r, 213, "N", 1);
		StandinHost.put(r, 225, "0", 1);
		StandinHost.put(r, 307, "U", 1);
		StandinHost.putInt(r, 308, 0);
		StandinHost.putInt(r, 312, 0);
		StandinHost.putInt(r, 316, (int) obj.length());
		// The three release fields are always V7R5M0 in this stub. IBM i reports the releases the
		// program was actually created on and for.
		StandinHost.put(r, 320, "V7R5M0", 6);
		StandinHost.put(r, 326, "V7R5M0", 6);
		StandinHost.put(r, 332, "V7R5M0", 6);
		StandinHost.put(r, 338, "Y", 1);
		p[0].setOutputData(java.util.Arrays.copyOf(r, p[0].getOutputDataLength()));
	}

	/** QBNLSPGM: qualified user space, format, qualified service program, error code. */
	void qbnlspgm(ProgramParameter[] p) throws StandinPrograms.Failure {
		String format = StandinHost.str(p[1].getInputData(), 0, 8);
		String[] lib = new String[1];
		File obj = srvpgm(p[2].getInputData(), lib);
		String name = StandinHost.nameOf(obj);
		Properties props = new Properties();
		StandinHost.load(props, obj);
		List<byte[]> entries = new ArrayList<>();
		int size;
		switch (format) {
		case "SPGL0100": // modules: name at 20, library at 30
		case "SPGL0200": // bound service programs: name 20, library 30, signature 40, activation 56
			boolean modules = format.equals("SPGL0100");
			size = modules ? 40 : 68;
			List<String> list = items(props, modules ? "module" : "bndsrvpgm");
			if (modules && list.isEmpty()) {
				list.add(name + " " + lib[0]);
			}
			for (String item : list) {
				String[] q = (item + " ").split("\\s+");
				byte[] e = entry(name, lib[0], size);
				StandinHost.put(e, 20, q[0], 10);
				StandinHost.put(e, 30, q.length > 1 ? q[1] : (modules ? lib[0] : "*LIBL"), 10);
				if (!modules) {
					StandinHost.put(e, 40, signature(new Properties(), q[0]), 16);
					// Every bound service program shows *IMMED activation here. IBM i can also
					// report *DEFER.
					StandinHost.put(e, 56, "*IMMED", 10);
				}
				entries.add(e);
			}
			break;
		case "SPGL0500": // copyrights, SPGL0600 procedure exports, SPGL0700 data exports: length 24, text 28
		case "SPGL0600":
		case "SPGL0700":
			size = 28 + 256;
			for (String item : items(props, format.equals("SPGL0500") ? "copyright" : format.equals("SPGL0600") ? "export" : "data")) {
				byte[] e = entry(name, lib[0], size);
				int len = Math.min(item.length(), 256);
				StandinHost.putInt(e, 24, len);
				StandinHost.put(e, 28, item.substring(0, len), 256);
				entries.add(e);
			}
			break;
		case "SPGL0800": // signatures: 16 bytes at 20
			size = 36;
			byte[] e = entry(name, lib[0], size);
			StandinHost.put(e, 20, signature(props, name), 16);
			entries.add(e);
			break;
		default:
			throw new StandinPrograms.Failure("CPF3C21", "Format name " + format + " is not valid.");
		}
		byte[] header = new byte[20];
		StandinHost.put(header, 0, name, 10);
		StandinHost.put(header, 10, lib[0], 10);
		programs.userSpaceList(p[0].getInputData(), format, header, entries, size);
	}

	private static byte[] entry(String name, String lib, int size) {
		byte[] e = new byte[size];
		StandinHost.put(e, 0, name, 10);
		StandinHost.put(e, 10, lib, 10);
		return e;
	}
}
