/*
 * IBM i stand-in (stubs/ibmi), own code: the Retrieve Command Definition API (QCDRCMDD, format CMDD0100, destination
 * DEST0100) that JTOpen's Command.getXML calls. It answers the command definition XML (QcdCLCmd / Cmd / Parm / Qual /
 * SpcVal / Values) for the commands the stand-in runs (StandinCommands), with the parameters those commands take.
 */
package com.ibm.as400.access;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the CMDD0100 XML for a command from a table of prompts and parameter strings, and
 * qcdrcmdd copies that XML into the caller's receiver after two length words. The table lists only
 * some of each real command's parameters. Commands outside the table answer CPF9801 instead of a
 * definition, including QSH and FNDSTRPDM, which StandinCommands runs and which IBM i defines.
 */
final class StandinCommandDefinitions {

	/**
	 * Command -> prompt, number of positional parameters, then one entry per parameter:
	 * KEYWORD:kind:prompt:default:special values (blank separated). Kinds: Q qualified object name (library default
	 * *CURLIB for created objects, else *LIBL), N name, C character, P path, I integer, R one of the values, M a list of
	 * the values.
	 */
	private static final Map<String, String[]> TABLE = new LinkedHashMap<>();

	private static final String COMPILE_OPT = "*XREF *NOXREF *GEN *NOGEN *SECLVL *NOSECLVL *SHOWCPY *NOSHOWCPY *SRCSTMT *NOSRCSTMT *EVENTF *NOEVENTF";
	private static final String DDS_OPT = "*SRC *NOSRC *LIST *NOLIST *SECLVL *NOSECLVL *EVENTF *NOEVENTF";
	private static final String OPM_OPT = "*SRCDBG *NOSRCDBG *LSTDBG *NOLSTDBG *XREF *NOXREF *GEN *NOGEN *SOURCE *NOSOURCE *EVENTF *NOEVENTF";
	private static final String TEXT = "TEXT:C:Text 'description':*SRCMBRTXT:*SRCMBRTXT *BLANK";
	private static final String REPLACE = "REPLACE:R:Replace object:*YES:*YES *NO";
	private static final String TGTRLS = "TGTRLS:C:Target release:*CURRENT:*CURRENT *PRV";
	private static final String AUT = "AUT:N:Authority:*LIBCRTAUT:*LIBCRTAUT *CHANGE *ALL *USE *EXCLUDE";
	private static final String DBGVIEW = "DBGVIEW:R:Debugging views:*STMT:*STMT *SOURCE *LIST *COPY *ALL *NONE";
	private static final String SRCSTMF = "SRCSTMF:P:Source stream file::";
	private static final String INCDIR = "INCDIR:P:Include directory:*NONE:*NONE";
	private static final String OBJTYPE = "OBJTYPE:R:Object type::*ALL *LIB *FILE *PGM *MODULE *SRVPGM *CMD *DTAARA *SAVF";

	static {
		def("CRTBNDRPG", "Create Bound RPG Program", 2, "PGM:Q:Program:*CTLSPEC:*CTLSPEC:*CURLIB",
				"SRCFILE:Q:Source file:QRPGLESRC::*LIBL", "SRCMBR:N:Source member:*PGM:*PGM", SRCSTMF,
				"GENLVL:I:Generation severity level:10:", TEXT, "DFTACTGRP:R:Default activation group:*YES:*YES *NO",
				"ACTGRP:N:Activation group:*STGMDL:*STGMDL *NEW *CALLER", "OPTION:M:Compiler options:*XREF:" + COMPILE_OPT,
				DBGVIEW, "OUTPUT:R:Output:*PRINT:*PRINT *NONE", TGTRLS, REPLACE, "USRPRF:R:User profile:*USER:*USER *OWNER", AUT,
				INCDIR);
		def("CRTRPGMOD", "Create RPG Module", 2, "MODULE:Q:Module:*CTLSPEC:*CTLSPEC:*CURLIB",
				"SRCFILE:Q:Source file:QRPGLESRC::*LIBL", "SRCMBR:N:Source member:*MODULE:*MODULE", SRCSTMF,
				"GENLVL:I:Generation severity level:10:", TEXT, "OPTION:M:Compiler options:*XREF:" + COMPILE_OPT, DBGVIEW,
				"OUTPUT:R:Output:*PRINT:*PRINT *NONE", "OPTIMIZE:R:Optimization level:*NONE:*NONE *BASIC *FULL", TGTRLS,
				REPLACE, AUT, INCDIR);
		def("CRTRPGPGM", "Create RPG Program", 2, "PGM:Q:Program:*CTLSPEC:*CTLSPEC:*CURLIB",
				"SRCFILE:Q:Source file:QRPGSRC::*LIBL", "SRCMBR:N:Source member:*PGM:*PGM", "GENLVL:I:Generation severity level:9:",
				TEXT, "OPTION:M:Source listing options:*SRCDBG:" + OPM_OPT, TGTRLS, REPLACE, AUT);
		def("CRTSQLRPGI", "Create SQL ILE RPG Object", 2, "OBJ:Q:Object:::*CURLIB",
				"SRCFILE:Q:Source file:QRPGLESRC::*LIBL", "SRCMBR:N:Source member:*OBJ:*OBJ", SRCSTMF,
				"COMMIT:R:Commitment control:*CHG:*CHG *ALL *CS *NONE *NC *UR *RS *RR", "RDB:N:Relational database:*LOCAL:*LOCAL *NONE",
				"OBJTYPE:R:Object type:*PGM:*PGM *SRVPGM *MODULE", "OPTION:M:Precompiler options:*XREF:" + COMPILE_OPT, TGTRLS,
				TEXT, "DBGVIEW:R:Debugging view:*NONE:*NONE *SOURCE *STMT *LIST", REPLACE, "COMPILEOPT:C:Compiler options:*NONE:*NONE");
		def("CRTSQLRPG", "Create SQL RPG Program", 2, "PGM:Q:Program:::*CURLIB", "SRCFILE:Q:Source file:QRPGSRC::*LIBL",
				"SRCMBR:N:Source member:*PGM:*PGM", "COMMIT:R:Commitment control:*CHG:*CHG *ALL *CS *NONE", "OPTION:M:Precompiler options:*XREF:"
						+ OPM_OPT, TGTRLS, TEXT, REPLACE);
		def("CRTBNDCL", "Create Bound CL Program", 2, "PGM:Q:Program:::*CURLIB", "SRCFILE:Q:Source file:QCLSRC::*LIBL",
				"SRCMBR:N:Source member:*PGM:*PGM", SRCSTMF, TEXT, "DFTACTGRP:R:Default activation group:*YES:*YES *NO",
				"ACTGRP:N:Activation group:*STGMDL:*STGMDL *NEW *CALLER", "OPTION:M:Compiler options:*XREF:" + COMPILE_OPT,
				"USRPRF:R:User profile:*USER:*USER *OWNER", "LOG:R:Log commands:*JOB:*JOB *YES *NO", REPLACE, TGTRLS, AUT,
				"DBGVIEW:R:Debugging view:*STMT:*STMT *SOURCE *LIST *ALL *NONE", INCDIR);
		def("CRTCLMOD", "Create CL Module", 2, "MODULE:Q:Module:::*CURLIB", "SRCFILE:Q:Source file:QCLSRC::*LIBL",
				"SRCMBR:N:Source member:*MODULE:*MODULE", SRCSTMF, TEXT, "OPTION:M:Compiler options:*XREF:" + COMPILE_OPT,
				"LOG:R:Log commands:*JOB:*JOB *YES *NO", REPLACE, "DBGVIEW:R:Debugging view:*STMT:*STMT *SOURCE *LIST *ALL *NONE",
				TGTRLS, AUT, INCDIR);
		def("CRTCLPGM", "Create CL Program", 2, "PGM:Q:Program:::*CURLIB", "SRCFILE:Q:Source file:QCLSRC::*LIBL",
				"SRCMBR:N:Source member:*PGM:*PGM", TEXT, "OPTION:M:Source listing options:*SRCDBG:" + OPM_OPT,
				"USRPRF:R:User profile:*USER:*USER *OWNER", "LOG:R:Log commands:*JOB:*JOB *YES *NO",
				"ALWRTVSRC:R:Allow RTVCLSRC:*YES:*YES *NO", REPLACE, TGTRLS, AUT);
		def("CRTSRVPGM", "Create Service Program", 1, "SRVPGM:Q:Service program:::*CURLIB",
				"MODULE:Q:Module:*SRVPGM:*SRVPGM *ALL:*LIBL", "EXPORT:R:Export:*SRCFILE:*SRCFILE *ALL",
				"SRCFILE:Q:Export source file:QSRVSRC::*LIBL", "SRCMBR:N:Export source member:*SRVPGM:*SRVPGM", SRCSTMF,
				"TEXT:C:Text 'description':*BLANK:*BLANK", "BNDSRVPGM:Q:Bind service program:*NONE:*NONE:*LIBL",
				"BNDDIR:Q:Binding directory:*NONE:*NONE:*LIBL", "ACTGRP:N:Activation group:*CALLER:*CALLER", REPLACE, TGTRLS, AUT);
		def("CRTPGM", "Create Program", 1, "PGM:Q:Program:::*CURLIB", "MODULE:Q:Module:*PGM:*PGM *ALL:*LIBL",
				"TEXT:C:Text 'description':*ENTMODTXT:*ENTMODTXT *BLANK", "ENTMOD:Q:Program entry procedure module:*FIRST:*FIRST *ONLY *PGM:*LIBL",
				"BNDSRVPGM:Q:Bind service program:*NONE:*NONE:*LIBL", "BNDDIR:Q:Binding directory:*NONE:*NONE:*LIBL",
				"ACTGRP:N:Activation group:*ENTMOD:*ENTMOD *NEW *CALLER", REPLACE, TGTRLS, AUT);
		def("CRTPF", "Create Physical File", 3, "FILE:Q:File:::*CURLIB", "SRCFILE:Q:Source file:QDDSSRC::*LIBL",
				"SRCMBR:N:Source member:*FILE:*FILE", "RCDLEN:I:Record length, if no DDS::", TEXT,
				"OPTION:M:Source listing options::" + DDS_OPT, "MBR:N:Member, if desired:*FILE:*FILE *NONE",
				"MAXMBRS:I:Maximum members:1:*NOMAX", AUT);
		def("CRTLF", "Create Logical File", 1, "FILE:Q:File:::*CURLIB", "SRCFILE:Q:Source file:QDDSSRC::*LIBL",
				"SRCMBR:N:Source member:*FILE:*FILE", "MBR:N:Member, if desired:*FILE:*FILE *NONE", TEXT,
				"OPTION:M:Source listing options::" + DDS_OPT, AUT);
		def("CRTDSPF", "Create Display File", 1, "FILE:Q:File:::*CURLIB", "SRCFILE:Q:Source file:QDDSSRC::*LIBL",
				"SRCMBR:N:Source member:*FILE:*FILE", "OPTION:M:Source listing options::" + DDS_OPT, TEXT,
				"DEV:N:Display device:*REQUESTER:*REQUESTER *NONE", "RSTDSP:R:Restore display:*NO:*NO *YES", REPLACE, AUT);
		def("CRTPRTF", "Create Printer File", 1, "FILE:Q:File:::*CURLIB", "SRCFILE:Q:Source file:*NONE:*NONE:*LIBL",
				"SRCMBR:N:Source member:*FILE:*FILE", "OPTION:M:Source listing options::" + DDS_OPT, TEXT,
				"DEV:N:Device:*JOB:*JOB *SYSVAL", REPLACE, AUT);
		def("CRTCMD", "Create Command", 2, "CMD:Q:Command:::*CURLIB", "PGM:Q:Program to process command:::*LIBL",
				"SRCFILE:Q:Source file:QCMDSRC::*LIBL", "SRCMBR:N:Source member:*CMD:*CMD", SRCSTMF, TEXT,
				"OPTION:M:Source listing options::*SOURCE *NOSOURCE *XREF *NOXREF *LIST *NOLIST *EVENTF *NOEVENTF", REPLACE, AUT);
		def("CRTLIB", "Create Library", 2, "LIB:N:Library::", "TYPE:R:Library type:*PROD:*PROD *TEST",
				"TEXT:C:Text 'description':*BLANK:*BLANK");
		def("DLTLIB", "Delete Library", 1, "LIB:N:Library::");
		def("ADDLIBLE", "Add Library List Entry", 2, "LIB:N:Library::",
				"POSITION:R:Library list position:*FIRST:*FIRST *LAST *AFTER *BEFORE *REPLACE");
		def("RMVLIBLE", "Remove Library List Entry", 1, "LIB:N:Library::");
		def("CHGLIBL", "Change Library List", 2, "LIBL:N:Libraries for current thread::*SAME *NONE",
				"CURLIB:N:Current library:*SAME:*SAME *CRTDFT");
		def("CHGCURLIB", "Change Current Library", 1, "CURLIB:N:Current library::*CRTDFT");
		def("CRTSRCPF", "Create Source Physical File", 3, "FILE:Q:File:::*CURLIB", "RCDLEN:I:Record length:92:",
				"MBR:N:Member, if desired:*NONE:*NONE *FILE", "TEXT:C:Text 'description':*BLANK:*BLANK");
		def("DLTF", "Delete File", 1, "FILE:Q:File:::*LIBL");
		def("DLTOBJ", "Delete Object", 2, "OBJ:Q:Object:::*LIBL", OBJTYPE);
		def("DLTPGM", "Delete Program", 1, "PGM:Q:Program:::*LIBL");
		def("ADDPFM", "Add Physical File Member", 2, "FILE:Q:Physical file:::*LIBL", "MBR:N:Member::",
				"TEXT:C:Text 'description':*BLANK:*BLANK", "SRCTYPE:N:Source type:*NONE:*NONE");
		def("RMVM", "Remove Member", 2, "FILE:Q:File:::*LIBL", "MBR:N:Member::*ALL");
		def("CHGPFM", "Change Physical File Member", 2, "FILE:Q:Physical file:::*LIBL", "MBR:N:Member::",
				"SRCTYPE:N:Source type:*SAME:*SAME *NONE", "TEXT:C:Text 'description':*SAME:*SAME *BLANK");
		def("CLRPFM", "Clear Physical File Member", 2, "FILE:Q:Physical file:::*LIBL", "MBR:N:Member:*FIRST:*FIRST *LAST");
		def("RNMM", "Rename Member", 3, "FILE:Q:Database file:::*LIBL", "MBR:N:Member::", "NEWMBR:N:New member::");
		def("RNMOBJ", "Rename Object", 3, "OBJ:Q:Object:::*LIBL", OBJTYPE, "NEWOBJ:N:New object::");
		def("CHGOBJD", "Change Object Description", 2, "OBJ:Q:Object:::*LIBL", OBJTYPE,
				"TEXT:C:Text 'description':*SAME:*SAME *BLANK");
		def("MOVOBJ", "Move Object", 3, "OBJ:Q:Object:::*LIBL", OBJTYPE, "TOLIB:N:To library::");
		def("CPYF", "Copy File", 6, "FROMFILE:Q:From file:::*LIBL", "TOFILE:Q:To file:::*LIBL",
				"FROMMBR:N:From member:*FIRST:*FIRST *ALL", "TOMBR:N:To member or label:*FIRST:*FIRST *FROMMBR",
				"MBROPT:R:Replace or add records:*NONE:*NONE *ADD *REPLACE *UPDADD", "CRTFILE:R:Create file:*NO:*NO *YES");
		def("CPYSRCF", "Copy Source File", 5, "FROMFILE:Q:From file:::*LIBL", "TOFILE:Q:To file:::*LIBL",
				"FROMMBR:N:From member::*ALL", "TOMBR:N:To member or label:*FROMMBR:*FROMMBR *FIRST",
				"MBROPT:R:Replace or add records:*REPLACE:*REPLACE *ADD");
		def("HLDJOB", "Hold Job", 1, "JOB:C:Job name:*:*");
		def("RLSJOB", "Release Job", 1, "JOB:C:Job name:*:*");
		def("ENDJOB", "End Job", 2, "JOB:C:Job name::", "OPTION:R:How to end:*CNTRLD:*CNTRLD *IMMED");
		def("ALCOBJ", "Allocate Object", 1, "OBJ:C:Object specifications::", "WAIT:I:Wait time:*CLS:*CLS");
		def("DLCOBJ", "Deallocate Object", 1, "OBJ:C:Object specifications::");
		def("CRTSAVF", "Create Save File", 1, "FILE:Q:Save file:::*CURLIB", "TEXT:C:Text 'description':*BLANK:*BLANK");
	}

	private static void def(String name, String prompt, int maxPos, String... parms) {
		String[] entry = new String[parms.length + 2];
		entry[0] = prompt;
		entry[1] = String.valueOf(maxPos);
		System.arraycopy(parms, 0, entry, 2, parms.length);
		TABLE.put(name, entry);
	}

	/** QCDRCMDD: qualified command name, receiver length, DEST0100, receiver, CMDD0100, error code. */
	static void qcdrcmdd(ProgramParameter[] p) throws StandinPrograms.Failure {
		byte[] q = p[0].getInputData();
		String name = StandinHost.str(q, 0, 10);
		// The library appears only in the not-found message. The lookup goes by command name
		// alone, and every answer names CmdLib QSYS, whereas the real API looks in the given
		// library.
		String lib = StandinHost.str(q, 10, 10);
		// The destination format in p[2] and the error code structure in p[5] are never read. A
		// failure is always thrown as a Failure rather than reported through the error code
		// parameter.
		String format = StandinHost.str(p[4].getInputData(), 0, 8);
		if (!format.equals("CMDD0100")) {
			throw new StandinPrograms.Failure("CPF3C21", "Format name " + format + " is not valid.");
		}
		String xml = xml(name);
		if (xml == null) {
			throw new StandinPrograms.Failure("CPF9801", "Object " + name + " in library " + lib + " not found.");
		}
		byte[] data = xml.getBytes(StandardCharsets.UTF_8);
		int len = p[3].getOutputDataLength();
		byte[] out = new byte[len];
		int returned = Math.min(len - 8, data.length);
		StandinHost.putInt(out, 0, returned);
		StandinHost.putInt(out, 4, data.length);
		System.arraycopy(data, 0, out, 8, returned);
		p[3].setOutputData(out);
	}

	/** The CMDD0100 XML of a command, or null when the stand-in does not run it. */
	static String xml(String command) {
		String[] entry = TABLE.get(command);
		if (entry == null) {
			return null;
		}
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<QcdCLCmd DTDVersion=\"1.0\">\n");
		// CCSID 37, ExecBatch and the exit-program attributes are the same for every command here,
		// while the real API reports each command's own values.
		x.append("<Cmd CmdName=\"").append(command).append("\" CmdLib=\"QSYS\" CCSID=\"37\" Prompt=\"").append(esc(entry[0]))
				.append("\" MaxPos=\"").append(entry[1]).append("\" ExecBatch=\"YES\" ChgCmdExit=\"NO\" RtvCmdExit=\"NO\">\n");
		int maxPos = Integer.parseInt(entry[1]);
		for (int i = 2; i < entry.length; i++) {
			String[] f = entry[i].split(":", -1);
			String kwd = f[0], kind = f[1], dft = f[3];
			String[] values = f[4].isEmpty() ? new String[0] : f[4].split(" ");
			boolean rstd = kind.equals("R") || kind.equals("M");
			String type = kind.equals("Q") ? "QUAL" + (i - 1) : kind.equals("I") ? "INT2" : kind.equals("P") ? "PNAME"
					: kind.equals("N") ? "NAME" : "CHAR";
			String len = kind.equals("I") ? "" : kind.equals("P") ? "5000" : kind.equals("C") ? "50" : "10";
			x.append("<Parm Kwd=\"").append(kwd).append('"');
			if (i - 1 <= maxPos) {
				x.append(" PosNbr=\"").append(i - 1).append('"');
			}
			x.append(" KeyParm=\"NO\" Type=\"").append(type).append("\" Min=\"").append(dft.isEmpty() && i - 1 <= maxPos ? 1 : 0)
					.append("\" Max=\"").append(kind.equals("M") ? values.length : 1).append("\" Prompt=\"").append(esc(f[2]))
					.append('"');
			if (!kind.equals("Q")) {
				if (!len.isEmpty()) {
					x.append(" Len=\"").append(len).append('"');
				}
				if (!dft.isEmpty()) {
					x.append(" Dft=\"").append(esc(dft)).append('"');
				}
			}
			x.append(" Rstd=\"").append(rstd ? "YES" : "NO").append("\" AlwUnprt=\"YES\" AlwVar=\"YES\" Expr=\"")
					.append(kind.equals("C") ? "YES" : "NO").append("\" Full=\"NO\" DspInput=\"YES\" Choice=\"")
					.append(esc(choice(kind, values))).append("\">\n");
			if (kind.equals("Q")) {
				x.append("<Qual Type=\"NAME\" Min=\"").append(dft.isEmpty() ? 1 : 0).append("\" Max=\"1\" Len=\"10\"")
						.append(dft.isEmpty() ? "" : " Dft=\"" + esc(dft) + "\"").append(">\n");
				spcVal(x, values);
				x.append("</Qual>\n<Qual Type=\"NAME\" Min=\"0\" Max=\"1\" Len=\"10\" Dft=\"").append(f[5])
						.append("\" Prompt=\"Library\">\n");
				spcVal(x, f[5].equals("*CURLIB") ? new String[] { "*CURLIB" } : new String[] { "*LIBL", "*CURLIB" });
				x.append("</Qual>\n");
			} else if (rstd) {
				x.append("<Values>\n");
				for (String v : values) {
					x.append("<Value Val=\"").append(esc(v)).append("\"/>\n");
				}
				x.append("</Values>\n");
			} else {
				spcVal(x, values);
			}
			x.append("</Parm>\n");
		}
		return x.append("</Cmd>\n</QcdCLCmd>\n").toString();
	}

	private static void spcVal(StringBuilder x, String[] values) {
		if (values.length == 0) {
			return;
		}
		x.append("<SpcVal>\n");
		for (String v : values) {
			x.append("<Value Val=\"").append(esc(v)).append("\" MapTo=\"").append(esc(v)).append("\"/>\n");
		}
		x.append("</SpcVal>\n");
	}

	private static String choice(String kind, String[] values) {
		String lead = kind.equals("Q") || kind.equals("N") ? "Name" : kind.equals("I") ? "Number" : kind.equals("P") ? "Path name"
				: kind.equals("C") ? "Character value" : "";
		StringBuilder c = new StringBuilder(lead);
		for (String v : values) {
			c.append(c.length() > 0 ? ", " : "").append(v);
		}
		return c.toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
