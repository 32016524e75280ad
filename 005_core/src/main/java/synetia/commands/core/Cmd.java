/*
 * Holds one command definition read from a Cmd XML element: each scalar field is filled from the
 * attribute named in its alias, and each nested Parm element adds one entry to parms. Only name,
 * prompt and parms have getters, and library and ccsid also show up in toString.
 */
package synetia.commands.core;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

public class Cmd {
	@XStreamAsAttribute
	@XStreamAlias("CmdName")
	private String name;

	@XStreamAsAttribute
	@XStreamAlias("CmdLib")
	private String library;

	@XStreamAsAttribute
	@XStreamAlias("CCSID")
	private String ccsid;

	@XStreamAsAttribute
	@XStreamAlias("Prompt")
	private String prompt;

	@XStreamAsAttribute
	@XStreamAlias("HlpPnlGrp")
	private String helpPanelGroup;

	@XStreamAsAttribute
	@XStreamAlias("HlpPnlGrpLib")
	private String helpPanelGroopLib;

	@XStreamAsAttribute
	@XStreamAlias("HlpID")
	private String helpID;

	/**
	 * Parsed from the MaxPos attribute as a number. It stays 0 when the attribute is absent, and a
	 * non-numeric value makes the XStream conversion fail.
	 */
	@XStreamAsAttribute
	@XStreamAlias("MaxPos")
	private int maximumPositionalParms;

	@XStreamAsAttribute
	@XStreamAlias("MsgF")
	private String messageFile;

	@XStreamAsAttribute
	@XStreamAlias("MsgFLib")
	private String messageFileLibrary;

	@XStreamAsAttribute
	@XStreamAlias("ExecBatch")
	private String execBatch;

	@XStreamAsAttribute
	@XStreamAlias("ChgCmdExit")
	private String changeCommandExit;

	@XStreamAsAttribute
	@XStreamAlias("RtvCmdExit")
	private String retrieveCommandExit;

	/**
	 * Implicit list: Parm elements sit directly under Cmd with no wrapper element and are kept in
	 * document order. The field is null when there are none.
	 */
	@XStreamImplicit(itemFieldName = "Parm")
	private List<Parm> parms;

	/**
	 * Returns the stored list itself, so changes the caller makes show up in this Cmd.
	 */
	public List<Parm> getParms() {
		return parms;
	}

	public String getPrompt() {
		return prompt;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "Command [name=" + name + ", library=" + library + ", ccsid=" + ccsid + ", prompt=" + prompt + ", parms=" + parms + "]";
	}

}
