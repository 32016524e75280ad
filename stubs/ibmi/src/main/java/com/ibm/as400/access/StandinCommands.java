/*
 * IBM i stand-in (stubs/ibmi), own code: the CL commands the stand-in runs on its data folder, with IBM i
 * style completion and escape messages. A compile command does not compile: it checks the source member,
 * creates the object and writes the compile event file (library/EVFEVENT, member = object name).
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses a CL command string into keyword values and checks its name parameters. It then changes
 * the library folders, metadata, library list, job flags or lock list kept by StandinHost, and
 * adds the request and its messages to the job log. Unlike IBM i, most parameters are ignored, and
 * keywords a command does not use are dropped rather than rejected.
 */
final class StandinCommands {

	private static final int COMP = AS400Message.COMPLETION, ESC = AS400Message.ESCAPE, DIAG = AS400Message.DIAGNOSTIC;

	/** Positional parameter keywords per command. */
	private static final Map<String, String[]> POSITIONAL = new LinkedHashMap<>();
	static {
		POSITIONAL.put("CRTLIB", new String[] { "LIB", "TYPE" });
		POSITIONAL.put("DLTLIB", new String[] { "LIB" });
		POSITIONAL.put("ADDLIBLE", new String[] { "LIB", "POSITION" });
		POSITIONAL.put("RMVLIBLE", new String[] { "LIB" });
		POSITIONAL.put("CHGLIBL", new String[] { "LIBL", "CURLIB" });
		POSITIONAL.put("CHGCURLIB", new String[] { "CURLIB" });
		POSITIONAL.put("CRTSRCPF", new String[] { "FILE", "RCDLEN", "MBR" });
		POSITIONAL.put("CRTPF", new String[] { "FILE", "SRCFILE", "SRCMBR" });
		POSITIONAL.put("DLTF", new String[] { "FILE" });
		POSITIONAL.put("DLTOBJ", new String[] { "OBJ", "OBJTYPE" });
		POSITIONAL.put("DLTPGM", new String[] { "PGM" });
		POSITIONAL.put("ADDPFM", new String[] { "FILE", "MBR" });
		POSITIONAL.put("RMVM", new String[] { "FILE", "MBR" });
		POSITIONAL.put("CHGPFM", new String[] { "FILE", "MBR" });
		POSITIONAL.put("CLRPFM", new String[] { "FILE", "MBR" });
		POSITIONAL.put("RNMM", new String[] { "FILE", "MBR", "NEWMBR" });
		POSITIONAL.put("RNMOBJ", new String[] { "OBJ", "OBJTYPE", "NEWOBJ" });
		POSITIONAL.put("CHGOBJD", new String[] { "OBJ", "OBJTYPE" });
		POSITIONAL.put("MOVOBJ", new String[] { "OBJ", "OBJTYPE", "TOLIB" });
		POSITIONAL.put("CPYF", new String[] { "FROMFILE", "TOFILE", "FROMMBR", "TOMBR", "MBROPT", "CRTFILE" });
		POSITIONAL.put("CPYSRCF", new String[] { "FROMFILE", "TOFILE", "FROMMBR", "TOMBR", "MBROPT" });
		POSITIONAL.put("HLDJOB", new String[] { "JOB" });
		POSITIONAL.put("RLSJOB", new String[] { "JOB" });
		POSITIONAL.put("ENDJOB", new String[] { "JOB", "OPTION" });
		POSITIONAL.put("ALCOBJ", new String[] { "OBJ" });
		POSITIONAL.put("DLCOBJ", new String[] { "OBJ" });
		POSITIONAL.put("CRTSAVF", new String[] { "FILE" });
	}

	private final StandinHost host = StandinHost.get();
	private final StandinHost.Job job;
	final List<StandinHost.Msg> messages = new ArrayList<>();

	StandinCommands(StandinHost.Job job) {
		this.job = job;
	}

	/** Runs one command; true when it ended without an escape message. */
	boolean run(String command) {
		messages.clear();
		try {
			Map<String, String> p = parse(command);
			String name = p.remove("");
			int slash = name.indexOf('/');
			if (slash >= 0) {
				name = name.substring(slash + 1);
			}
			checkNames(p);
			execute(name, p);
			return true;
		} catch (Escape e) {
			messages.add(new StandinHost.Msg(e.id, ESC, 40, e.getMessage()));
			return false;
		} catch (IOException e) {
			messages.add(new StandinHost.Msg("CPF9898", ESC, 40, e.toString()));
			return false;
		} finally {
			String program = command.trim().split("\\s+")[0].toUpperCase(Locale.ROOT);
			for (StandinHost.Msg m : messages) {
				m.program = program.substring(program.indexOf('/') + 1);
			}
			job.log.add(new StandinHost.Msg("", AS400Message.REQUEST, 0, command));
			job.log.addAll(messages);
		}
	}

	static final class Escape extends Exception {
		private static final long serialVersionUID = 1L;
		final String id;

		Escape(String id, String text) {
			super(text);
			this.id = id;
		}
	}

	private void ok(String id, String text) {
		messages.add(new StandinHost.Msg(id, COMP, 0, text));
	}

	private void diag(String id, String text) {
		messages.add(new StandinHost.Msg(id, DIAG, 30, text));
	}

	private void execute(String cmd, Map<String, String> p) throws Escape, IOException {
		switch (cmd) {
		case "CRTLIB": {
			String lib = p.get("LIB");
			File dir = host.lib(lib);
			if (dir.exists()) {
				throw new Escape("CPF2111", "Library " + lib + " already exists.");
			}
			dir.mkdirs();
			host.setMeta(dir, p.getOrDefault("TYPE", "PROD").replace("*", ""), text(p), "", "", job.currentUser);
			ok("CPC2102", "Library " + lib + " created.");
			return;
		}
		case "DLTLIB": {
			String lib = p.get("LIB");
			File dir = host.lib(lib);
			if (!dir.isDirectory() || lib.equals("QSYS")) {
				throw new Escape("CPF2110", "Library " + lib + " not found.");
			}
			delete(dir);
			host.setMeta(dir, (String[]) null);
			ok("CPC2194", "Library " + lib + " deleted.");
			return;
		}
		case "ADDLIBLE": {
			String lib = p.get("LIB");
			if (!host.lib(lib).isDirectory()) {
				throw new Escape("CPF2110", "Library " + lib + " not found.");
			}
			if (job.libl.contains(lib)) {
				throw new Escape("CPF2103", "Library " + lib + " already exists in library list.");
			}
			// Every position but *LAST puts the library first. On IBM i, *AFTER, *BEFORE and
			// *REPLACE act relative to a reference library, which this stub neither takes nor
			// checks.
			if ("*LAST".equals(p.get("POSITION"))) {
				job.libl.add(lib);
			} else {
				job.libl.add(0, lib);
			}
			ok("CPC2196", "Library " + lib + " added to library list.");
			return;
		}
		case "RMVLIBLE": {
			String lib = p.get("LIB");
			if (!job.libl.remove(lib)) {
				throw new Escape("CPF2104", "Library " + lib + " not removed from the library list.");
			}
			ok("CPC2197", "Library " + lib + " removed from library list.");
			return;
		}
		case "CHGLIBL": {
			if (p.containsKey("LIBL") && !p.get("LIBL").equals("*SAME")) {
				List<String> libs = new ArrayList<>();
				for (String lib : p.get("LIBL").split("\\s+")) {
					if (lib.isEmpty() || lib.equals("*NONE")) {
						continue;
					}
					if (!host.lib(lib).isDirectory()) {
						diag("CPF2110", "Library " + lib + " not found.");
						throw new Escape("CPF2184", "Library list not replaced.");
					}
					libs.add(lib);
				}
				job.libl.clear();
				job.libl.addAll(libs);
			}
			changeCurlib(p.get("CURLIB"));
			ok("CPC2180", "Library list changed.");
			return;
		}
		case "CHGCURLIB":
			changeCurlib(p.get("CURLIB"));
			ok("CPC2198", "Current library changed to " + p.get("CURLIB") + ".");
			return;
		case "CRTSRCPF":
		case "CRTPF":
			createFile(cmd, p);
			return;
		case "DLTF": {
			String[] f = qual(p.get("FILE"), "FILE");
			File file = host.obj(f[0], f[1], "FILE");
			if (!file.exists()) {
				throw new Escape("CPF2105", "Object " + f[1] + " in " + f[0] + " type *FILE not found.");
			}
			delete(file);
			host.setMeta(file, (String[]) null);
			ok("CPC2191", "Object " + f[1] + " in " + f[0] + " type *FILE deleted.");
			return;
		}
		case "DLTPGM":
			p.put("OBJ", p.get("PGM"));
			p.put("OBJTYPE", "*PGM");
			// fall through
		case "DLTOBJ": {
			String type = p.getOrDefault("OBJTYPE", "*ALL").replace("*", "");
			String[] o = qual(p.get("OBJ"), type);
			File obj = host.obj(o[0], o[1], type);
			if (!obj.exists()) {
				throw new Escape("CPF2105", "Object " + o[1] + " in " + o[0] + " type *" + type + " not found.");
			}
			delete(obj);
			host.setMeta(obj, (String[]) null);
			ok("CPC2191", "Object " + o[1] + " in " + o[0] + " type *" + type + " deleted.");
			return;
		}
		case "ADDPFM": {
			String[] f = qual(p.get("FILE"), "FILE");
			File file = existingFile(f);
			String m = p.get("MBR");
			File mbr = new File(file, m + ".MBR");
			if (mbr.exists()) {
				diag("CPF5812", "Member " + m + " already exists in file " + f[1] + " in library " + f[0] + ".");
				throw new Escape("CPF7306", "Member " + m + " not added to file " + f[1] + " in " + f[0] + ".");
			}
			Files.createFile(mbr.toPath());
			host.setMeta(mbr, srcType(p, ""), text(p));
			ok("CPC7305", "Member " + m + " added to file " + f[1] + " in " + f[0] + ".");
			return;
		}
		case "RMVM": {
			String[] f = qual(p.get("FILE"), "FILE");
			File file = existingFile(f);
			String m = p.get("MBR");
			File mbr = new File(file, m + ".MBR");
			if (!mbr.exists()) {
				diag("CPF3C27", "Member " + m + " not found in file " + f[1] + ".");
				throw new Escape("CPF7310", "Member " + m + " not removed from file " + f[1] + " in " + f[0] + ".");
			}
			Files.delete(mbr.toPath());
			host.setMeta(mbr, (String[]) null);
			ok("CPC7309", "Member " + m + " removed from file " + f[1] + " in " + f[0] + ".");
			return;
		}
		case "CHGPFM": {
			File mbr = existingMember(qual(p.get("FILE"), "FILE"), p.get("MBR"));
			String[] old = host.meta(mbr);
			host.setMeta(mbr, srcType(p, old[0]), p.containsKey("TEXT") ? text(p) : old[1]);
			ok("CPC7303", "Member " + p.get("MBR") + " in file " + qual(p.get("FILE"), "FILE")[1] + " changed.");
			return;
		}
		case "CLRPFM": {
			// Only *FIRST is resolved by existingMember, so *LAST is looked up as a member
			// literally named *LAST. IBM i clears the file's last member instead.
			File mbr = existingMember(qual(p.get("FILE"), "FILE"), p.getOrDefault("MBR", "*FIRST"));
			host.writeLines(mbr, new ArrayList<>());
			ok("CPC3101", "Member " + StandinHost.nameOf(mbr) + " file " + StandinHost.nameOf(mbr.getParentFile()) + " in "
					+ StandinHost.nameOf(mbr.getParentFile().getParentFile()) + " cleared.");
			return;
		}
		case "RNMM": {
			String[] f = qual(p.get("FILE"), "FILE");
			File mbr = existingMember(f, p.get("MBR"));
			File to = new File(mbr.getParentFile(), p.get("NEWMBR") + ".MBR");
			if (to.exists()) {
				throw new Escape("CPF3178", "Member " + p.get("NEWMBR") + " already exists in file " + f[1] + ".");
			}
			String[] meta = host.meta(mbr);
			Files.move(mbr.toPath(), to.toPath());
			host.setMeta(mbr, (String[]) null);
			host.setMeta(to, meta);
			ok("CPC3201", "Member " + p.get("MBR") + " in file " + f[1] + " in " + f[0] + " renamed to " + p.get("NEWMBR") + ".");
			return;
		}
		case "RNMOBJ":
		case "MOVOBJ": {
			String type = p.getOrDefault("OBJTYPE", "").replace("*", "");
			String[] o = qual(p.get("OBJ"), type);
			File obj = host.obj(o[0], o[1], type);
			if (!obj.exists()) {
				throw new Escape("CPF2105", "Object " + o[1] + " in " + o[0] + " type *" + type + " not found.");
			}
			File to = cmd.equals("RNMOBJ") ? host.obj(o[0], p.get("NEWOBJ"), type) : host.obj(p.get("TOLIB"), o[1], type);
			if (!to.getParentFile().isDirectory()) {
				throw new Escape("CPF2110", "Library " + p.get("TOLIB") + " not found.");
			}
			if (to.exists()) {
				throw new Escape("CPF2112", "Object " + StandinHost.nameOf(to) + " in " + StandinHost.nameOf(to.getParentFile())
						+ " type *" + type + " already exists.");
			}
			String[] meta = host.meta(obj);
			Files.move(obj.toPath(), to.toPath());
			host.setMeta(obj, (String[]) null);
			host.setMeta(to, meta);
			if (cmd.equals("RNMOBJ")) {
				ok("CPC2192", "Object " + o[1] + " in " + o[0] + " type *" + type + " renamed " + p.get("NEWOBJ") + ".");
			} else {
				ok("CPC2193", "Object " + o[1] + " type *" + type + " moved from " + o[0] + " to " + p.get("TOLIB") + ".");
			}
			return;
		}
		case "CHGOBJD": {
			String type = p.getOrDefault("OBJTYPE", "").replace("*", "");
			String[] o = qual(p.get("OBJ"), type);
			File obj = host.obj(o[0], o[1], type);
			if (!obj.exists()) {
				throw new Escape("CPF2105", "Object " + o[1] + " in " + o[0] + " type *" + type + " not found.");
			}
			String[] meta = host.meta(obj);
			if (p.containsKey("TEXT") && !p.get("TEXT").equals("*SAME")) {
				meta[1] = text(p);
			}
			host.setMeta(obj, meta);
			ok("CPC2103", "Object " + o[1] + " in " + o[0] + " type *" + type + " changed.");
			return;
		}
		case "CPYF":
		case "CPYSRCF":
			copy(p);
			return;
		case "HLDJOB":
		case "RLSJOB":
		case "ENDJOB": {
			String[] j = p.getOrDefault("JOB", "").split("/");
			StandinHost.Job target = j.length == 3 ? host.findJob(j[2], j[1], j[0]) : host.findJob(j[j.length - 1], "", "*");
			if (target == null) {
				throw new Escape("CPF1321", "Job " + p.get("JOB") + " not found.");
			}
			String qualified = target.number + "/" + target.user + "/" + target.name;
			if (target.status.equals("*OUTQ")) {
				throw new Escape("CPF1362", "Job " + qualified + " has completed.");
			}
			if (cmd.equals("HLDJOB")) {
				if (target.held) {
					throw new Escape("CPF1347", "Job " + qualified + " already held.");
				}
				target.held = true;
				ok("CPC1128", "Job " + qualified + " held by " + job.currentUser + ".");
			} else if (cmd.equals("RLSJOB")) {
				if (!target.held) {
					throw new Escape("CPF1352", "Job " + qualified + " not held.");
				}
				target.held = false;
				ok("CPC1129", "Job " + qualified + " released by " + job.currentUser + ".");
			} else {
				// The job ends at once whatever OPTION says, whereas with *CNTRLD IBM i gives the
				// job a delay time to end on its own.
				target.status = "*OUTQ";
				target.held = false;
				target.ended = new Date();
				host.locks.removeIf(l -> l.job == target);
				target.log.add(new StandinHost.Msg("CPF1164", AS400Message.COMPLETION, 0, "Job " + qualified + " ended on "
						+ new SimpleDateFormat("MM/dd/yy 'at' HH:mm:ss").format(target.ended) + "; ENDJOB by " + job.currentUser + "."));
				ok("CPC1125", "Job " + qualified + " was ended by user " + job.currentUser + ".");
			}
			return;
		}
		case "ALCOBJ":
		case "DLCOBJ":
			// OBJ((LIB/OBJ TYPE STATE MEMBER) ...): locks of this job, refused when another job holds a conflicting one
			for (String group : p.getOrDefault("OBJ", "").split("\\)\\s*\\(")) {
				String[] v = group.replace("(", " ").replace(")", " ").trim().split("\\s+");
				if (v.length < 3) {
					throw new Escape("CPD0071", "Required parameter missing.");
				}
				String[] o = qual(v[0], v[1].replace("*", ""));
				String member = v.length > 3 ? v[3] : "";
				if (!host.obj(o[0], o[1], v[1]).exists()) {
					throw new Escape("CPF1085", "Objects not allocated.");
				}
				if (cmd.equals("ALCOBJ")) {
					for (StandinHost.Lock l : host.locks) {
						// Any pair of locks other than two *SHRRD locks conflicts here. Two
						// *SHRUPD locks, or *SHRRD against *SHRUPD, from different jobs clash,
						// which IBM i allows. The WAIT time is never read, so a conflict fails at
						// once instead of waiting.
						if (l.job != job && l.on(o[0], o[1], v[1], member) && !(v[2].equals("*SHRRD") && l.state.equals("*SHRRD"))) {
							diag("CPF1002", "Cannot allocate object " + o[1] + ".");
							throw new Escape("CPF1085", "Objects not allocated.");
						}
					}
					host.locks.add(new StandinHost.Lock(job, o[0], o[1], v[1], member, v[2]));
				} else {
					StandinHost.Lock held = null;
					for (StandinHost.Lock l : host.locks) {
						if (l.job == job && l.on(o[0], o[1], v[1], member) && l.state.equals(v[2])) {
							held = l;
						}
					}
					if (held == null) {
						throw new Escape("CPF1005", "Object " + o[1] + " not deallocated.");
					}
					host.locks.remove(held);
				}
			}
			return;
		case "CRTBNDRPG": case "CRTRPGPGM": case "CRTBNDCL": case "CRTCLPGM": case "CRTSQLRPGI": case "CRTSQLRPG":
		case "CRTRPGMOD": case "CRTCLMOD": case "CRTSRVPGM": case "CRTLF": case "CRTDSPF": case "CRTPRTF": case "CRTCMD":
		case "CRTPGM":
			compile(cmd, p);
			return;
		case "FNDSTRPDM":
			ok("CPC2206", new StandinSearch(job).findString(p) + " records found.");
			return;
		case "QSH":
			ok("QSH0005", "Command ended normally with exit status " + new StandinSearch(job).qsh(p.getOrDefault("CMD", "")) + ".");
			return;
		default:
			throw new Escape("CPD0030", "Command " + cmd + " in library *LIBL not found.");
		}
	}

	/** Like the command analyzer: a name parameter holding no valid IBM i name ends the command. */
	private void checkNames(Map<String, String> p) throws Escape {
		for (String key : new String[] { "LIB", "FILE", "MBR", "NEWMBR", "OBJ", "NEWOBJ", "TOLIB", "FROMFILE", "TOFILE",
				"FROMMBR", "TOMBR", "PGM", "SRVPGM", "MODULE" }) {
			String value = p.getOrDefault(key, "");
			if (value.isEmpty() || value.matches(".*[('\"].*")) {
				continue;
			}
			for (String part : value.split("/", -1)) {
				if (!part.startsWith("*") && !part.matches("[A-Z$#@][A-Z0-9$#@_.]{0,9}\\*?")) {
					diag("CPD0078", "Value '" + part + "' for parameter " + key + " not a valid name.");
					throw new Escape("CPF0006", "Errors occurred in command.");
				}
			}
		}
	}

	private void changeCurlib(String curlib) throws Escape {
		if (curlib == null || curlib.equals("*SAME")) {
			return;
		}
		if (curlib.equals("*CRTDFT")) {
			job.curlib = "";
			return;
		}
		if (!host.lib(curlib).isDirectory()) {
			throw new Escape("CPF2110", "Library " + curlib + " not found.");
		}
		job.curlib = curlib;
	}

	private void createFile(String cmd, Map<String, String> p) throws Escape, IOException {
		String[] f = qual(p.get("FILE"), "FILE");
		File lib = host.lib(f[0]);
		if (!lib.isDirectory()) {
			throw new Escape("CPF2110", "Library " + f[0] + " not found.");
		}
		File file = host.obj(f[0], f[1], "FILE");
		if (file.exists()) {
			diag("CPF5813", "File " + f[1] + " in library " + f[0] + " already exists.");
			throw new Escape("CPF7302", "File " + f[1] + " not created in library " + f[0] + ".");
		}
		boolean source = cmd.equals("CRTSRCPF");
		int rcdlen = source ? 92 : 132;
		// CRTPF reads no DDS, so without RCDLEN the file gets 132-byte records even when SRCFILE
		// and SRCMBR name no existing member. IBM i builds the record format from the DDS source
		// and fails when that source is missing.
		if (p.containsKey("RCDLEN")) {
			rcdlen = Integer.parseInt(p.get("RCDLEN").trim());
		}
		file.mkdirs();
		host.setMeta(file, "PF", text(p), source ? "S" : "D", String.valueOf(rcdlen), job.currentUser);
		String mbr = p.getOrDefault("MBR", source ? "*NONE" : "*FILE");
		if (!mbr.equals("*NONE")) {
			File m = new File(file, (mbr.equals("*FILE") ? f[1] : mbr) + ".MBR");
			Files.createFile(m.toPath());
			host.setMeta(m, "", text(p));
		}
		ok("CPC7301", "File " + f[1] + " created in library " + f[0] + ".");
	}

	private void copy(Map<String, String> p) throws Escape, IOException {
		String[] from = qual(p.get("FROMFILE"), "FILE");
		String[] to = qual(p.get("TOFILE"), "FILE");
		File fromFile = existingFile(from);
		File toFile = host.obj(to[0], to[1], "FILE");
		if (!toFile.exists()) {
			if (!"*YES".equals(p.get("CRTFILE"))) {
				throw new Escape("CPF2817", "Copy command ended because of error. File " + to[1] + " in library " + to[0] + " not found.");
			}
			toFile.mkdirs();
			String[] meta = host.meta(fromFile);
			meta[4] = job.currentUser;
			host.setMeta(toFile, meta);
		}
		String fromMbr = p.getOrDefault("FROMMBR", "*FIRST");
		List<File> members = new ArrayList<>();
		if (fromMbr.equals("*ALL")) {
			members.addAll(host.children(fromFile));
		} else {
			members.add(existingMember(from, fromMbr));
		}
		String opt = p.getOrDefault("MBROPT", "*NONE");
		int records = 0;
		for (File m : members) {
			String toName = p.getOrDefault("TOMBR", "*FROMMBR");
			toName = toName.equals("*FROMMBR") || toName.equals("*FIRST") || members.size() > 1 ? StandinHost.nameOf(m) : toName;
			File target = new File(toFile, toName + ".MBR");
			List<String> lines = host.readLines(m);
			if (target.exists() && opt.equals("*NONE")) {
				throw new Escape("CPF2817", "Copy command ended because of error. Member " + toName + " already exists.");
			}
			// Any option other than *ADD replaces the target member whole, and that includes
			// *UPDADD, which on IBM i updates matching keyed records and adds the others.
			if (target.exists() && opt.equals("*ADD")) {
				List<String> all = host.readLines(target);
				all.addAll(lines);
				host.writeLines(target, all);
			} else {
				Files.copy(m.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				if (!target.exists() || host.meta(target)[0].isEmpty()) {
					host.setMeta(target, host.meta(m));
				}
				host.setMeta(target, host.meta(m));
			}
			records += lines.size();
			ok("CPC2955", lines.size() + " records copied from member " + StandinHost.nameOf(m) + ".");
		}
		if (members.size() > 1) {
			ok("CPC2956", members.size() + " members copied, " + records + " records.");
		}
	}

	/** Creates the object of a compile command and writes its event file. */
	private void compile(String cmd, Map<String, String> p) throws Escape, IOException {
		String objKey = p.containsKey("PGM") ? "PGM" : p.containsKey("MODULE") && !cmd.equals("CRTSRVPGM") && !cmd.equals("CRTPGM") ? "MODULE"
				: p.containsKey("SRVPGM") ? "SRVPGM" : p.containsKey("OBJ") ? "OBJ" : p.containsKey("FILE") ? "FILE" : "CMD";
		String type;
		switch (cmd) {
		case "CRTRPGMOD": case "CRTCLMOD": type = "MODULE"; break;
		case "CRTSRVPGM": type = "SRVPGM"; break;
		case "CRTLF": case "CRTDSPF": case "CRTPRTF": type = "FILE"; break;
		case "CRTCMD": type = "CMD"; break;
		case "CRTSQLRPGI": type = p.getOrDefault("OBJTYPE", "*PGM").replace("*", ""); break;
		default: type = "PGM";
		}
		String[] o = qual(p.get(objKey), type);
		if (o[0].equals("*CURLIB") || o[0].equals("*LIBL") || o[0].isEmpty()) {
			o[0] = job.curlib.isEmpty() ? "QGPL" : job.curlib;
		}
		if (!host.lib(o[0]).isDirectory()) {
			throw new Escape("CPF2110", "Library " + o[0] + " not found.");
		}
		String text = text(p);
		String attr = cmd.contains("CL") ? "CLLE" : cmd.contains("RPG") ? "RPGLE" : cmd.substring(3);
		String srcRef = "";
		// CRTSRVPGM and CRTPGM read no source and bind nothing, and the listed modules and service
		// programs are never checked. IBM i fails when a module is not found.
		if (!cmd.equals("CRTSRVPGM") && !cmd.equals("CRTPGM")) {
			String defaultFile = cmd.contains("CL") ? "QCLSRC" : cmd.contains("RPG") ? "QRPGLESRC" : cmd.equals("CRTCMD") ? "QCMDSRC" : "QDDSSRC";
			String[] sf = qual(p.getOrDefault("SRCFILE", defaultFile), "FILE");
			String mbrName = p.getOrDefault("SRCMBR", "*" + objKey);
			if (mbrName.startsWith("*")) {
				mbrName = o[1];
			}
			File mbr;
			if (p.containsKey("SRCSTMF")) {
				srcRef = p.get("SRCSTMF").replace("'", "");
				mbr = host.ifs(srcRef);
				if (!mbr.isFile()) {
					throw new Escape("CPF9898", "Stream file " + srcRef + " not found.");
				}
			} else {
				mbr = host.mbr(sf[0], sf[1], mbrName);
				if (!mbr.isFile()) {
					throw new Escape("CPF9815", "Member " + mbrName + " file " + sf[1] + " in library " + sf[0] + " not found.");
				}
				srcRef = sf[0] + "/" + sf[1] + "(" + mbrName + ")";
				String[] meta = host.meta(mbr);
				attr = meta[0].isEmpty() ? attr : meta[0];
				if (text.isEmpty() || text.equals("*SRCMBRTXT")) {
					text = meta[1];
				}
			}
			List<String> errors = StandinCompileCheck.errors(host.readLines(mbr), cmd.contains("CL"), cmd.contains("RPG"));
			// The event file is written for every compile, whatever OPTION says, while IBM i
			// writes it only when *EVENTF is requested.
			writeEvents(o[0], o[1], srcRef, host.readLines(mbr).size(), errors);
			if (!errors.isEmpty()) {
				throw cmd.contains("RPG") ? new Escape("RNS9308", "Compilation stopped. Severity 30 errors found in program.")
						: new Escape("CPF9898", o[1] + " not created: " + errors.size() + " severity 30 errors found in the source.");
			}
		}
		File obj = host.obj(o[0], o[1], type);
		if (obj.exists() && "*NO".equals(p.get("REPLACE"))) {
			throw new Escape("CPF5D0C", "Object " + o[1] + " in " + o[0] + " type *" + type + " already exists.");
		}
		if (type.equals("FILE")) {
			obj.mkdirs();
			host.setMeta(obj, cmd.substring(3), text, "D", "132", job.currentUser);
		} else {
			Files.write(obj.toPath(), ("created by " + cmd + " from " + srcRef + "\n").getBytes());
			host.setMeta(obj, attr, text, "", "", job.currentUser);
		}
		switch (cmd) {
		case "CRTBNDRPG": case "CRTSQLRPGI":
			ok("RNS9304", "Program " + o[1] + " placed in library " + o[0] + ". 00 highest severity. Created on "
					+ new SimpleDateFormat("yy-MM-dd 'at' HH:mm:ss").format(new Date()) + ".");
			return;
		case "CRTRPGMOD":
			ok("RNS9305", "Module " + o[1] + " placed in library " + o[0] + ". 00 highest severity. Created on "
					+ new SimpleDateFormat("yy-MM-dd 'at' HH:mm:ss").format(new Date()) + ".");
			return;
		case "CRTCLMOD":
			ok("CPC5D07", "Module " + o[1] + " created in library " + o[0] + ".");
			return;
		case "CRTSRVPGM":
			ok("CPC5D0B", "Service program " + o[1] + " created in library " + o[0] + ".");
			return;
		case "CRTLF": case "CRTDSPF": case "CRTPRTF":
			ok("CPC7301", "File " + o[1] + " created in library " + o[0] + ".");
			return;
		case "CRTCMD":
			ok("CPC0202", "Command " + o[1] + " created in library " + o[0] + ".");
			return;
		default:
			ok("CPC0904", "Program " + o[1] + " created in library " + o[0] + ".");
		}
	}

	private void writeEvents(String lib, String object, String source, int lines, List<String> errors) throws IOException {
		File evf = host.obj(lib, "EVFEVENT", "FILE");
		if (!evf.exists()) {
			evf.mkdirs();
			host.setMeta(evf, "PF", "Compile events", "D", "300", job.currentUser);
		}
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		List<String> events = new ArrayList<>();
		events.add("TIMESTAMP  0 " + now);
		events.add("PROCESSOR  0 000 1");
		events.add(String.format(Locale.ROOT, "FILEID     0 001 000000 %03d %s %s 0", source.length(), source, now));
		events.addAll(errors);
		events.add(String.format(Locale.ROOT, "FILEEND    0 001 %06d", lines));
		File mbr = new File(evf, object + ".MBR");
		host.writeLines(mbr, events);
		host.setMeta(mbr, "", "");
	}

	// ---- helpers --------------------------------------------------------------------------------

	private File existingFile(String[] f) throws Escape {
		File file = host.obj(f[0], f[1], "FILE");
		if (!file.isDirectory()) {
			throw new Escape("CPF9812", "File " + f[1] + " in library " + f[0] + " not found.");
		}
		return file;
	}

	private File existingMember(String[] f, String m) throws Escape {
		File file = existingFile(f);
		if (m == null || m.equals("*FIRST")) {
			List<File> members = host.children(file);
			if (members.isEmpty()) {
				throw new Escape("CPF3C27", "File " + f[1] + " in library " + f[0] + " has no members.");
			}
			return members.get(0);
		}
		File mbr = new File(file, m + ".MBR");
		if (!mbr.isFile()) {
			throw new Escape("CPF9815", "Member " + m + " file " + f[1] + " in library " + f[0] + " not found.");
		}
		return mbr;
	}

	/** LIB/NAME with *LIBL / *CURLIB resolved through the job. */
	private String[] qual(String value, String type) throws Escape {
		if (value == null || value.isEmpty()) {
			throw new Escape("CPD0071", "Required parameter missing.");
		}
		int slash = value.indexOf('/');
		String lib = slash < 0 ? "*LIBL" : value.substring(0, slash);
		String name = slash < 0 ? value : value.substring(slash + 1);
		return new String[] { host.resolveLib(job, lib, name, type.isEmpty() ? "FILE" : type), name };
	}

	private static String text(Map<String, String> p) {
		String t = p.getOrDefault("TEXT", "");
		if (t.startsWith("'") && t.endsWith("'") && t.length() >= 2) {
			t = t.substring(1, t.length() - 1).replace("''", "'");
		}
		return t.equals("*BLANK") ? "" : t;
	}

	private static String srcType(Map<String, String> p, String old) {
		String t = p.getOrDefault("SRCTYPE", old);
		return t.equals("*SAME") ? old : t.equals("*NONE") ? "" : t;
	}

	private static void delete(File f) throws IOException {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		Files.deleteIfExists(f.toPath());
	}

	/**
	 * Splits "CMD KEY(value) POSITIONAL ..." into keyword values (upper case outside quotes); the command name is
	 * under the key "".
	 */
	static Map<String, String> parse(String command) {
		Map<String, String> result = new LinkedHashMap<>();
		List<String> tokens = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		int depth = 0;
		boolean quote = false;
		for (char c : command.trim().toCharArray()) {
			if (c == '\'') {
				quote = !quote;
			}
			if (!quote && depth == 0 && Character.isWhitespace(c)) {
				if (cur.length() > 0) {
					tokens.add(cur.toString());
					cur.setLength(0);
				}
				continue;
			}
			if (!quote && c == '(') {
				depth++;
			} else if (!quote && c == ')') {
				depth--;
			}
			cur.append(quote || c == '\'' ? c : Character.toUpperCase(c));
		}
		if (cur.length() > 0) {
			tokens.add(cur.toString());
		}
		String name = tokens.isEmpty() ? "" : tokens.get(0);
		result.put("", name);
		String[] positional = POSITIONAL.getOrDefault(name.substring(name.indexOf('/') + 1), new String[0]);
		int pos = 0;
		for (int i = 1; i < tokens.size(); i++) {
			String t = tokens.get(i);
			int open = t.indexOf('(');
			if (open > 0 && t.endsWith(")") && t.charAt(0) != '\'') {
				result.put(t.substring(0, open), t.substring(open + 1, t.length() - 1).trim());
			} else if (pos < positional.length) {
				result.put(positional[pos++], t);
			}
		}
		return result;
	}
}
