package synetia.ui.compile;

import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.text.MessageFormat;
import java.util.List;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.Constants;
import synetia.ui.api.EventFile;
import synetia.ui.api.EventFileEntry;
import synetia.ui.api.ICompileResultService;
import synetia.ui.api.IEventFileLoader;
import synetia.ui.debug.Option;
import synetia.ui.eventfile.NoEventFileException;
import synetia.ui.parser.CommandParameter;
import synetia.ui.parser.CommandParameterParser;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Background job that runs one compile command and then loads the EVFEVENT event file into the
 * compile result view.
 */
public class CompileJob extends Job {

	private static final String OBJ = "OBJ";
	private static final String MODULE = "MODULE";
	private static final String QGPL = "QGPL";
	private static final String PGM = "PGM";
	private static final String CURLIB = "*CURLIB";
	private static final String FILE = "FILE";
	private static final String EVFEVENT = "EVFEVENT";

	@Inject
	private UISynchronize sync;

	private Debug logger = Debug.getInstance();

	@Inject
	private IConnectionUtilities connUtil;

	@Inject
	private ICompileResultService compileResultService;

	@Inject
	private IEventFileLoader eventFileLoader;

	@Inject
	@Named("compile.command")
	private String command;

	@Inject
	private IRemoteObject sourceObject;

	@Inject
	private EPartService fPartService;

	public CompileJob() {
		super("Compile");
		setPriority(Job.SHORT);
	}

	@PostConstruct
	public void postConstruct() {
		setName(String.format(Messages.ui_compile_job_name, sourceObject.getName()));
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		IConnection connection = sourceObject.getConnection();

		boolean compileSuccess = true;
		EventFileEntry notCreated = null;

		// A failed remote command does not end the job. The event file is still read, and the
		// exception becomes a synthetic error entry used when the event file reports no errors of
		// its own.
		try {
			connUtil.executeRemoteCommand(connection, command);
		} catch (Exception e) {
			compileSuccess = false;
			notCreated = createNotCreatedEventEntry(e);
			logger.error("Error during compilation of " + sourceObject.getName(), e);
			sync.asyncExec(new Runnable() {
				@Override
				public void run() {
					// Show the compile result part when issues occur during compile
					MPart part = fPartService.findPart("synetia.ui.part.compileresult");
					if (part != null) {
						fPartService.activate(part, false);
					}
					Notifier.error(Messages.ui_compile_notify_title, e.getLocalizedMessage());
				}
			});

		}

		// Determine the event file from the library given in the compile command

		try {
			String eventFileLibrary = retrieveEventFileLibrary(sourceObject, command.toString());
			QSYSObjectPathName eventFilePath = null;
			if (sourceObject instanceof SourceMember) {
				// For a member, the event file path keeps the member name from the source path.
				// For a stream file, the member name is the file's base name, e.g.
				// "/home/x/prog.rpgle" gives "prog".
				eventFilePath = new QSYSObjectPathName(sourceObject.getPath());
				eventFilePath.setObjectName(EVFEVENT);
				eventFilePath.setLibraryName(eventFileLibrary);
			} else if (sourceObject instanceof StreamFile) {
				eventFilePath = new QSYSObjectPathName();
				eventFilePath.setLibraryName(eventFileLibrary);
				eventFilePath.setObjectName(EVFEVENT);
				eventFilePath.setObjectType(FILE);
				eventFilePath.setMemberName(FilenameUtils.getBaseName(sourceObject.getPath()));
			}

			// With no library the event file cannot be located, so only the success notice is
			// shown.
			if (eventFilePath.getLibraryName() == null || eventFilePath.getLibraryName().trim().isEmpty()) {
				sendEventFileCleanMessage(compileSuccess);
				return Status.OK_STATUS;
			}

			EventFile eventFile = eventFileLoader.loadEventFile(sourceObject.getConnection(), eventFilePath.getPath());

			CompileResult result = new CompileResult(eventFile);
			result.setMember(sourceObject);

			// Build a compile message if the compile failed but the event file
			// contains no errors
			if (!compileSuccess && !result.hasErrors() && notCreated != null) {
				// The entry is linked to the source through a file id taken from the source name's
				// hashCode, registered in the event file first so the entry can resolve its file.
				eventFile.addFile(sourceObject.getName().hashCode(), sourceObject.getPath());
				notCreated.setEventFile(eventFile);
				notCreated.setFileId(sourceObject.getName().hashCode());
				result.addEntry(notCreated);
			}
			sync.asyncExec(() -> {
				compileResultService.addCompileResult(sourceObject.getPath(), result);
			});
			if (!result.hasErrors()) {
				sendEventFileCleanMessage(compileSuccess);
			}
			return Status.OK_STATUS;
		} catch (Exception e) {
			logger.error("Error retrieving event file content.", e);
			if (compileSuccess) {
				eventFileIssueCompileSuccess(e);
				return Status.OK_STATUS;
			} else {
				eventFileIssueCompileFail(e);
				return new Status(Status.WARNING, Constants.PLUGIN_ID, Messages.ui_compile_job_result_error);
			}
		}
	}

	private EventFileEntry createNotCreatedEventEntry(Exception e) {
		EventFileEntry notCreated = new EventFileEntry();
		// Severity 30 with code E marks the entry as an error, so the result then counts as having
		// errors.
		notCreated.setMessage(e.getMessage() + " See spoolfile or joblog for more information.");
		notCreated.setSeverityCode("E");
		notCreated.setSeverityLevel(30);
		notCreated.setColumnEnd(1);
		notCreated.setColumnStart(1);
		notCreated.setMessageId("CPF9898");
		return notCreated;
	}

	private void sendEventFileCleanMessage(boolean compileSuccess) {
		// Returns at once on failure, so only the info branch below is ever reached.
		if (!compileSuccess) {
			return;
		}

		String message = String.format(Messages.ui_compile_job_ok, sourceObject.getName())
				+ (compileSuccess ? "" : Messages.ui_compile_issues);

		sync.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (compileSuccess) {
					Notifier.info(Messages.ui_compile_notify_title, message);
				} else {
					Notifier.warn(Messages.ui_compile_notify_title, message);
				}
			}
		});
	}

	private void eventFileIssueCompileSuccess(Exception e) {
		sync.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (e instanceof NoEventFileException) {
					Notifier.warn(String.format(Messages.ui_compile_job_ok, sourceObject.getName()), e.getMessage());
				} else {
					Notifier.warn(String.format(Messages.ui_compile_job_ok, sourceObject.getName()),
							Messages.ui_compile_job_result_error);
				}
			}
		});
	}

	private void eventFileIssueCompileFail(Exception e) {
		sync.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (e instanceof NoEventFileException) {
					Notifier.warn(Messages.ui_compile_job_result_notify_title, e.getMessage());
				} else {
					Notifier.error(Messages.ui_compile_job_result_notify_title, Messages.ui_compile_job_result_error);
				}
			}
		});
	}

	@Override
	public boolean belongsTo(Object family) {
		return sourceObject.getConnection().getName().equals(family);
	}

	/**
	 * Determines the library of the event file. First the library of the output
	 * object of the compile command is used, then the object library of the
	 * connection, then the library of the source member. If none of these is
	 * found or the library is *CURLIB, the current library of the connection is
	 * used.
	 *
	 * @param source  the compiled source
	 * @param command the compile command
	 * @return the event file library
	 */
	private String retrieveEventFileLibrary(IRemoteObject source, String command) {
		String library = CURLIB;

		// Splits only at the first space. A command with no space throws
		// ArrayIndexOutOfBoundsException here, which the caller's catch turns into an event file
		// error.
		String[] commandParts = command.split(" ", 2);
		String buildOptions = commandParts[1];
		library = getEventFileLibraryByCommandName(commandParts[0], buildOptions);

		// The connection's object library is tried only when set; the member's library is the last
		// fallback and is used only for source members.
		if (library == null && !StringUtils.isEmpty(source.getConnection().getObjectLibrary())) {
			library = source.getConnection().getObjectLibrary();
		} else if (library == null && source instanceof SourceMember) {
			library = ((SourceMember) source).getLibrary();
		}
		if (library == null || library.equals(CURLIB)) {
			library = connUtil.getCurrentLibrary(source.getConnection());
		} else {
			logger.debug(Option.compile,
					MessageFormat.format("Event file library for compilation of {0} is {1}.", source.getName(), library));
		}

		return library;
	}

	/**
	 * Parses the parameters of the compile command to find the value of the
	 * output object parameter (e.g. PGM, MODULE or OBJ, depending on the
	 * command). If the value is qualified as library/object, the library is
	 * returned, otherwise null.
	 *
	 * @param command      the command name
	 * @param buildOptions the parameters of the command
	 * @return the library of the output object or null
	 */
	private String getEventFileLibraryByCommandName(String command, String buildOptions) {

		// convert to a list of parameters
		List<CommandParameter> parameters = new CommandParameterParser().parse(buildOptions.trim());

		String outputValue;
		command = command.trim().toUpperCase();

		if (command.equals("CRTBNDCL")) {
			outputValue = getOutputParameter(parameters, PGM);
		} else if (command.equals("CRTBNDRPG")) {
			outputValue = getOutputParameter(parameters, PGM);
		} else if (command.equals("CRTRPGMOD")) {
			outputValue = getOutputParameter(parameters, MODULE);
		} else if (command.equals("CRTCLMOD")) {
			outputValue = getOutputParameter(parameters, MODULE);
		} else if (command.equals("CRTSQLRPG")) {
			outputValue = getOutputParameter(parameters, PGM);
		} else if (command.equals("CRTSQLRPGI")) {
			outputValue = getOutputParameter(parameters, OBJ);
		} else if (command.equals("RUCRTTST")) {
			outputValue = getOutputParameter(parameters, "TSTPGM");
		} else {
			// other commands: try the common output parameters
			outputValue = getOutputParameter(parameters, PGM);
			if (outputValue == null) {
				outputValue = getOutputParameter(parameters, MODULE);
				if (outputValue == null) {
					outputValue = getOutputParameter(parameters, OBJ);
				}
			}

		}

		// If the first parameter has no name, assume that its value is the output
		// object of the command
		if (outputValue == null && parameters.size() > 0) {
			CommandParameter firstValue = parameters.get(0);
			if (firstValue.key == null) {
				outputValue = firstValue.value; // likely pgm output
			}
		}

		if (outputValue == null) {
			String msg = "Could not determine library for the event file from the command: " + command + " "
					+ buildOptions;
			// The exception is created only to put a stack trace in the debug log and is never
			// thrown.
			logger.debug(Option.compile, msg, new RuntimeException(msg));
			logger.debug(Option.compile, "The above stack is debug output only.");
			return null;
		}

		// Only a qualified value gives a library: "MYLIB/PGM1" gives "MYLIB", while "PGM1" gives
		// null so the caller falls back further.
		if (outputValue.contains("/")) {
			String[] parameterValueParts = outputValue.split("/", 2);
			return parameterValueParts[0];
		}
		return null;
	}

	/**
	 * This method retrieves the value of a specific parameter for an object. Used
	 * to retrieve the compile result parameter e.g. (MODULE, PGM) by parsing the
	 * parameters of the compile command.
	 *
	 * @param parameters The list of parameters for the object
	 * @param key        The key for the parameter of the object to retrieve the
	 *                   value
	 * @return the value of the parameter
	 */
	private String getOutputParameter(List<CommandParameter> parameters, String key) {
		for (CommandParameter p : parameters) {
			// Keywords are compared case-insensitively, and the first match wins.
			if (p.key != null && p.key.equalsIgnoreCase(key)) {
				return p.value;
			}
		}

		return null;
	}

}
