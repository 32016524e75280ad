/*
 * IBM i stand-in (stubs/ibmi), own code: text search on the data folder. FNDSTRPDM with PARM(*EVENTF) writes its
 * hits as an event file (current library EVFEVENT, member EVFEVENT; FILEID and FNDSTR ERROR records), and QSH runs
 * the one shell line a search sends: grep [-nirs...] PATTERN PATH... > RESULTFILE (output "file:line:text").
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StandinSearch {

	private final StandinHost host = StandinHost.get();
	private final StandinHost.Job job;

	StandinSearch(StandinHost.Job job) {
		this.job = job;
	}

	/** FNDSTRPDM STRING() FILE(LIB/FILE) MBR() CASE() COL(from to) PARM(*EVENTF); returns the number of hits. */
	int findString(Map<String, String> p) throws StandinCommands.Escape, IOException {
		String string = unquote(p.getOrDefault("STRING", ""));
		String file = p.getOrDefault("FILE", "");
		int slash = file.indexOf('/');
		String name = file.substring(slash + 1);
		String lib = host.resolveLib(job, slash < 0 ? "*LIBL" : file.substring(0, slash), name, "FILE");
		File srcf = host.obj(lib, name, "FILE");
		if (string.isEmpty()) {
			throw new StandinCommands.Escape("CPD0071", "Required parameter STRING missing.");
		}
		if (!srcf.isDirectory()) {
			throw new StandinCommands.Escape("CPF9812", "File " + name + " in library " + lib + " not found.");
		}
		String mbr = p.getOrDefault("MBR", "*ALL");
		boolean ignoreCase = !"*MATCH".equals(p.get("CASE"));
		String[] col = p.getOrDefault("COL", "1 *RCDLEN").trim().split("\\s+");
		int from = Integer.parseInt(col[0]);
		int to = col.length < 2 || col[1].equals("*RCDLEN") ? Integer.MAX_VALUE : Integer.parseInt(col[1]);

		List<String> events = new ArrayList<>();
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		events.add("TIMESTAMP  0 " + now);
		events.add("PROCESSOR  0 000 1");
		int fileId = 0, hits = 0;
		for (File m : host.children(srcf)) {
			String mname = StandinHost.nameOf(m);
			if (!m.isFile() || !(mbr.equals("*ALL") || mbr.equals(mname) || mbr.endsWith("*") && mname.startsWith(mbr.substring(0, mbr.length() - 1)))) {
				continue;
			}
			List<String> lines = host.readLines(m);
			List<String> found = new ArrayList<>();
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				String area = line.substring(0, Math.min(line.length(), to)).toUpperCase(Locale.ROOT);
				int at = from - 1 >= area.length() ? -1 : (ignoreCase ? area : line.substring(0, area.length())).indexOf(ignoreCase ? string.toUpperCase(Locale.ROOT) : string, from - 1);
				if (at >= 0) {
					// the message is the search string, a blank and the record's text (as on 7.3 and later)
					String msg = string + " " + line;
					msg = msg.substring(0, Math.min(msg.length(), 235));
					found.add(String.format(Locale.ROOT, "ERROR      0 %03d 0 %06d %06d %03d %06d %03d FNDSTR  I 00 %03d %s", fileId + 1, i + 1, i + 1,
							at + 1, i + 1, at + string.length(), msg.length(), msg));
				}
			}
			if (!found.isEmpty()) {
				fileId++;
				String path = lib + "/" + name + "(" + mname + ")";
				events.add(String.format(Locale.ROOT, "FILEID     0 %03d 000000 %03d %s %s 0", fileId, path.length(), path, now));
				events.addAll(found);
				events.add(String.format(Locale.ROOT, "FILEEND    0 %03d %06d", fileId, lines.size()));
				hits += found.size();
			}
		}
		File evf = host.obj(job.curlib.isEmpty() ? "QGPL" : job.curlib, "EVFEVENT", "FILE");
		if (!evf.exists()) {
			evf.mkdirs();
			host.setMeta(evf, "PF", "Compile events", "D", "300", job.currentUser);
		}
		File member = new File(evf, "EVFEVENT.MBR");
		host.writeLines(member, events);
		host.setMeta(member, "", "");
		return hits;
	}

	/** QSH CMD('grep ... > file'): runs the grep and writes its output to the IFS file; returns the exit status. */
	int qsh(String cmd) throws StandinCommands.Escape, IOException {
		List<String> words = new ArrayList<>();
		List<Boolean> glob = new ArrayList<>();
		shellWords(unquote(cmd), words, glob);
		int gt = words.indexOf(">");
		if (words.isEmpty() || !words.get(0).endsWith("/grep") || gt < 0 || gt != words.size() - 2) {
			throw new StandinCommands.Escape("QSH0005", "Command ended normally with exit status 127: only grep ... > file is served.");
		}
		String options = "";
		int i = 1;
		for (; i < gt && words.get(i).startsWith("-"); i++) {
			options += words.get(i).substring(1);
		}
		Pattern pattern = Pattern.compile(basicRegex(words.get(i++)), options.contains("i") ? Pattern.CASE_INSENSITIVE : 0);
		List<File> files = new ArrayList<>();
		for (; i < gt; i++) {
			expand(words.get(i), glob.get(i), files);
		}
		boolean recursive = options.contains("r");
		List<String> out = new ArrayList<>();
		for (File f : files) {
			grep(f, pattern, options.contains("n"), recursive || files.size() > 1, recursive, out);
		}
		File result = host.ifs(words.get(gt + 1));
		result.getParentFile().mkdirs();
		Files.write(result.toPath(), out, StandardCharsets.UTF_8);
		return out.isEmpty() ? 1 : 0;
	}

	/** grep's basic regular expression as a Java one: escaped, {}()|+? are operators; bare, they are plain characters. */
	static String basicRegex(String pattern) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char ch = pattern.charAt(i);
			boolean escaped = ch == '\\' && i + 1 < pattern.length();
			if (escaped) {
				ch = pattern.charAt(++i);
			}
			boolean operator = "{}()|+?".indexOf(ch) >= 0;
			out.append(escaped != operator ? "\\" : "").append(ch);
		}
		return out.toString();
	}

	private void grep(File f, Pattern pattern, boolean numbers, boolean names, boolean recursive, List<String> out) throws IOException {
		if (!f.exists()) {
			return; // grep names a missing file on stderr only; /dev/null (not in the data folder) reads as empty
		}
		if (f.isDirectory()) {
			if (recursive) {
				for (File c : host.children(f)) {
					grep(c, pattern, numbers, names, true, out);
				}
			}
			return;
		}
		List<String> lines = f.getName().endsWith(".MBR") ? host.readLines(f) : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1);
		for (int n = 0; n < lines.size(); n++) {
			if (pattern.matcher(lines.get(n)).find()) {
				out.add((names ? host.ifsPath(f) + ":" : "") + (numbers ? (n + 1) + ":" : "") + lines.get(n));
			}
		}
	}

	/** A path with * as wildcard in its last part (where the shell left it unquoted). */
	private void expand(String path, boolean wildcard, List<File> files) {
		if (!wildcard) {
			files.add(host.ifs(path));
			return;
		}
		int slash = path.lastIndexOf('/');
		File dir = host.ifs(slash <= 0 ? "/" : path.substring(0, slash));
		String name = path.substring(slash + 1);
		Pattern p = Pattern.compile(("\\Q" + name + "\\E").replace("\u0000", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
		for (File c : host.children(dir)) {
			if (p.matcher(c.getName()).matches()) {
				files.add(c);
			}
		}
	}

	/** Splits a shell line into words: '...' quotes, \ escapes, an unquoted * is kept as \0 (wildcard), > stands alone. */
	private static void shellWords(String line, List<String> words, List<Boolean> glob) {
		StringBuilder w = null;
		boolean quote = false, wild = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (!quote && (Character.isWhitespace(c) || c == '>')) {
				if (w != null) {
					words.add(w.toString());
					glob.add(wild);
					w = null;
					wild = false;
				}
				if (c == '>') {
					words.add(">");
					glob.add(false);
				}
				continue;
			}
			if (w == null) {
				w = new StringBuilder();
			}
			if (c == '\'') {
				quote = !quote;
			} else if (!quote && c == '\\' && i + 1 < line.length()) {
				w.append(line.charAt(++i));
			} else if (!quote && c == '*') {
				w.append('\u0000');
				wild = true;
			} else {
				w.append(c);
			}
		}
		if (w != null) {
			words.add(w.toString());
			glob.add(wild);
		}
		for (int i = 0; i < words.size(); i++) {
			if (!glob.get(i)) {
				words.set(i, words.get(i).replace('\u0000', '*'));
			}
		}
	}

	/** 'text' with doubled quotes to text. */
	static String unquote(String s) {
		Matcher m = Pattern.compile("^'(.*)'$", Pattern.DOTALL).matcher(s.trim());
		return m.matches() ? m.group(1).replace("''", "'") : s.trim();
	}
}
