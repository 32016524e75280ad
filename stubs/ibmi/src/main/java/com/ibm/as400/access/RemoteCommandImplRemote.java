/*
 * IBM i stand-in (stubs/ibmi), own code: server side of CommandCall and ProgramCall in JTOpen's proxy mode,
 * in place of JTOpen's class of this name. Commands run in StandinCommands, programs in StandinPrograms.
 */
package com.ibm.as400.access;

import java.io.IOException;
import java.util.List;

class RemoteCommandImplRemote implements RemoteCommandImpl {

	private AS400ImplRemote system;
	private AS400Message[] messageList = new AS400Message[0];

	@Override
	public void setSystem(AS400Impl impl) throws IOException {
		system = (AS400ImplRemote) impl;
	}

	private void keep(List<StandinHost.Msg> messages) {
		messageList = new AS400Message[messages.size()];
		for (int i = 0; i < messageList.length; i++) {
			messageList[i] = messages.get(i).toMessage();
		}
	}

	@Override
	public AS400Message[] getMessageList() {
		return messageList;
	}

	@Override
	public boolean runCommand(String command) {
		return runCommand(command, OFF_THREAD, MESSAGE_OPTION_DEFAULT);
	}

	@Override
	public boolean runCommand(String command, Boolean threadSafety, int messageCount) {
		// threadSafety and messageCount are ignored; each command runs in a new StandinCommands on
		// the signed-on job.
		StandinCommands commands = new StandinCommands(system.job());
		boolean ok = commands.run(command);
		keep(commands.messages);
		return ok;
	}

	@Override
	public boolean runProgram(String library, String name, ProgramParameter[] parameterList) throws ObjectDoesNotExistException {
		return runProgram(library, name, parameterList, OFF_THREAD, MESSAGE_OPTION_DEFAULT);
	}

	@Override
	public boolean runProgram(String library, String name, ProgramParameter[] parameterList, Boolean threadSafety)
			throws ObjectDoesNotExistException {
		return runProgram(library, name, parameterList, threadSafety, MESSAGE_OPTION_DEFAULT);
	}

	@Override
	public boolean runProgram(String library, String name, ProgramParameter[] parameterList, Boolean threadSafety,
			int messageCount) throws ObjectDoesNotExistException {
		StandinPrograms programs = new StandinPrograms(system.job());
		boolean ok = programs.run(library, name, parameterList);
		keep(programs.messages);
		return ok;
	}

	@Override
	public String getJobInfo(Boolean threadSafety) {
		StandinHost.Job job = system.job();
		// name (10), user (10), number (6), as the client cuts it
		return String.format("%-10s%-10s%-6s", job.name, job.user, job.number);
	}

	@Override
	public int getThreadsafeIndicator(String command) {
		// Every command reports not threadsafe whatever it is, where JTOpen looks up the command's
		// definition.
		return THREADSAFE_INDICATED_NO;
	}

	@Override
	public boolean isNative() {
		return false;
	}

	@Override
	public boolean runCommand(byte[] command, String commandString) {
		throw new UnsupportedOperationException("runCommand(byte[])");
	}

	@Override
	public boolean runCommand(byte[] command, Boolean threadSafety, int messageCount) {
		throw new UnsupportedOperationException("runCommand(byte[])");
	}

	@Override
	public byte[] runServiceProgram(String library, String name, String procedureName, ProgramParameter[] parameterList) {
		throw new UnsupportedOperationException("runServiceProgram " + name + "." + procedureName);
	}

	@Override
	public byte[] runServiceProgram(String library, String name, String procedureName, int returnValueFormat,
			ProgramParameter[] parameterList, Boolean threadSafety, int procedureNameCCSID, int messageCount,
			boolean alignOn16Bytes) {
		throw new UnsupportedOperationException("runServiceProgram " + name + "." + procedureName);
	}
}
