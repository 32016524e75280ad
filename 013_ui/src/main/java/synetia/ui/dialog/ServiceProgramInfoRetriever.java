/*
 * Fetches the details of one IBM i service program into a shared ServiceProgramInfo by calling
 * system APIs through IBM Toolbox program calls. run() first creates a scratch user space in
 * QTEMP. It then calls the retrieve method, which decodes a fixed 1024-byte receiver, followed by
 * six list methods. Each list method asks the list API for one format, reads the user space's
 * generic header to learn where the entries start, how many there are and how long each is, and
 * walks them. All list methods write into the same user space and share one binary converter and
 * one character converter, so they run one after another. Every failure surfaces as an unchecked
 * exception, and the space is deleted afterwards.
 */
package synetia.ui.dialog;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.UserSpace;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import synetia.common.model.IConnection;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.log.LogService;

/**
 * Results are written into the info object passed in rather than returned. run() declares no
 * checked exceptions, so each failure is rethrown wrapped in a RuntimeException.
 */
class ServiceProgramInfoRetriever implements Runnable {
  // offsets in the generic user space header
  private final int OFFSET_US_LISTSECTION = 124;
  /**
   * Each header field is a 4-byte binary read with AS400Bin4: the list's start offset sits at 124,
   * the entry count at 132 and the entry size at 136.
   */
  private final int OFFSET_US_LIST_ENTRIES = OFFSET_US_LISTSECTION + 8;
  private final int OFFSET_US_LIST_ENTRY_SIZE = OFFSET_US_LISTSECTION + 12;

  private IConnection connection;
  /**
   * Filled in place. The list methods only add to its collections, so running the same instance a
   * second time adds every entry again.
   */
  private ServiceProgramInfo info;
  /**
   * Path of the service program in /QSYS.LIB form. Every method turns it into a qualified object
   * name through QSYSObjectPathName before passing it to an API.
   */
  private String ifsPath;
  private LogService logger;

  public ServiceProgramInfoRetriever(IConnection connection, ServiceProgramInfo info, String ifsPath, LogService logger) {
    this.connection = connection;
    this.info = info;
    this.ifsPath = ifsPath;
    this.logger = logger;
  }

  @Override
  public void run() {
    AS400 system = connection.getSystem();
    UserSpace us = null;
    try {
      // QTEMP belongs to a single job, so the space is made through program call, the same path
      // the later API calls take, rather than through another server job.
      us = new UserSpace(connection.getSystem(), "/QSYS.LIB/QTEMP.LIB/MIWSRVPGM.USRSPC");
      us.setMustUseProgramCall(true);
      // Any space left from an earlier run is removed before a fresh one is made, so each
      // retrieval starts from an empty space.
      if (us.exists())
        us.delete();
      // Created at 65535 bytes, with replace set and an initial byte of zero. Each list method
      // reads exactly this many bytes into its own buffer per read.
      us.create(65535, true, "MIWORKPLAC", (byte) 0x00, "Userspace for loading Service Program Info", "*ALL");

      AS400Bin4 int400 = new AS400Bin4();
      // Text fields come back in the system's CCSID, so the converter is built from that CCSID and
      // reused by every method.
      CharConverter conv = new CharConverter(connection.getSystem().getCcsid(), connection.getSystem());

      // The retrieve call needs no user space. Each following list call overwrites what the
      // previous one wrote, so every method reads the header and all of its entries before the
      // next call starts.
      getServiceProgramInformation(info, system, int400, conv, ifsPath);
      getServiceProgramBounded(info, system, us, int400, conv, ifsPath);
      getServiceProgramDataExports(info, system, us, int400, conv, ifsPath);
      getServiceProgramSignatures(info, system, us, int400, conv, ifsPath);
      getServiceProgramCopyrights(info, system, us, int400, conv, ifsPath);
      getServiceProgramProcedures(info, system, us, int400, conv, ifsPath);
      getServiceProgramModules(info, system, us, int400, conv, ifsPath);

    } catch (Exception e) {
      // Any checked or unchecked failure, including an API error turned into a RuntimeException
      // below, is wrapped once more here.
      throw new RuntimeException(e);
    } finally {
      // Runs whether or not the retrieval failed, so the scratch space is deleted in both cases.
      try {
        if (us != null) {
          if (us.exists())
            us.delete();
        }
      } catch (Exception e) {
        // Only logged, not rethrown, so a cleanup failure never replaces the exception from the
        // try block or turns a successful retrieval into a failure.
        logger.log(LogService.LOG_WARNING, "Could not clean up after getting service program information.", e);
      }
    }

  }

  /**
   * Calls the retrieve API with format SPGI0100 and copies fields out of the receiver at fixed
   * offsets. Text fields are trimmed, one-character flags become booleans by comparing with Y, and
   * 4-byte fields are decoded as big-endian binary with AS400Bin4.
   */
  private void getServiceProgramInformation(ServiceProgramInfo info, AS400 system, AS400Bin4 int400, CharConverter conv, String ifsPath) throws Exception {
    DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
    QSYSObjectPathName serviceProgramPath = new QSYSObjectPathName(ifsPath);
    ProgramCall program = new ProgramCall(system);
    String programName = "/QSYS.LIB/QBNRSPGM.PGM"; // Get Service Program Info
    ProgramParameter[] parameterList = new ProgramParameter[5];
    AS400Text text400 = new AS400Text(20, system);
    // Output-only receiver of 1024 bytes. The next parameter passes that same length, so the API
    // writes no more than this buffer holds.
    parameterList[0] = new ProgramParameter(1024);
    parameterList[1] = new ProgramParameter(int400.toBytes(1024));
    // AS400Text of length 20 pads the 8-character format name with blanks to fill the fixed-width
    // field.
    parameterList[2] = new ProgramParameter(text400.toBytes("SPGI0100")); // Format
    parameterList[3] = new ProgramParameter(text400.toBytes(serviceProgramPath.toQualifiedObjectName()));
    // An error code structure of zero bytes means errors come back as messages, so program.run()
    // returns false instead of filling this parameter.
    parameterList[4] = new ProgramParameter(int400.toBytes(0));

    program.setProgram(programName, parameterList);

    // False when the API signalled an error. The else branch turns the returned messages into the
    // exception text.
    if (program.run()) {
      // Scratch buffer reused for each 4-byte binary field: the field is copied in, then decoded.
      byte[] byteArr = new byte[4];
      byte[] outputData = parameterList[0].getOutputData();
      info.name = conv.byteArrayToString(outputData, 8, 10).trim();
      info.library = conv.byteArrayToString(outputData, 18, 10).trim();
      info.owner = conv.byteArrayToString(outputData, 28, 10).trim();
      info.attribute = conv.byteArrayToString(outputData, 38, 10).trim();
      // The timestamp field holds 13 characters. Dropping the first leaves 12 digits that match
      // the two-digit year, month, day, hour, minute and second pattern above.
      info.created = dateFormat.parse(conv.byteArrayToString(outputData, 48, 13).substring(1));
      info.exportSourceName = conv.byteArrayToString(outputData, 61, 10).trim();
      info.exportSourceLibrary = conv.byteArrayToString(outputData, 71, 10).trim();
      info.exportSourceMember = conv.byteArrayToString(outputData, 81, 10).trim();
      info.activationGroup = conv.byteArrayToString(outputData, 91, 30).trim();
      info.currentSignature = conv.byteArrayToString(outputData, 121, 16).trim();

      // Only O maps to owner; any other character, blank included, gives current user.
      info.userProfile = (conv.byteArrayToString(outputData, 137, 1).equals("O") ? "owner" : "current user");
      System.arraycopy(outputData, 140, byteArr, 0, 4);
      info.ccsid = int400.toInt(byteArr);
      info.description = conv.byteArrayToString(outputData, 156, 50).trim();
      info.sharedActivationGroup = conv.byteArrayToString(outputData, 206, 1).equals("Y");
      info.allowUpdate = conv.byteArrayToString(outputData, 207, 1).equals("Y");
      System.arraycopy(outputData, 208, byteArr, 0, 4);
      info.numberUnresolvedReferences = int400.toInt(byteArr);
      info.useAdoptedAuthority = conv.byteArrayToString(outputData, 212, 1).equals("Y");
      info.allowBoundServiceProgramLibraryUpdate = conv.byteArrayToString(outputData, 213, 1).equals("Y");
      String storageModel = conv.byteArrayToString(outputData, 225, 1);
      // 0 means single-level storage, 1 teraspace, and any other value falls back to inherit.
      info.storageModel = storageModel.equals("0") ? "single-level storage" : storageModel.equals("1") ? "teraspace" : "inherit";
      // S at offset 307 gives system domain; anything else gives user domain.
      info.domain = conv.byteArrayToString(outputData, 307, 1).equals("S") ? "system domain" : "user domain";
      String state = conv.byteArrayToString(outputData, 306, 1);
      info.state = state.equals("I") ? "inherit state" : (state.equals("S") ? "system state" : "user state");
      System.arraycopy(outputData, 308, byteArr, 0, 4);
      info.associatedSpaceSize = int400.toInt(byteArr);
      System.arraycopy(outputData, 312, byteArr, 0, 4);
      info.staticStorageSize = int400.toInt(byteArr);
      System.arraycopy(outputData, 316, byteArr, 0, 4);
      info.size = int400.toInt(byteArr);
      info.releaseCreated = conv.byteArrayToString(outputData, 320, 6).trim();
      info.releaseEarliestRun = conv.byteArrayToString(outputData, 326, 6).trim();
      info.releaseCreatedFor = conv.byteArrayToString(outputData, 332, 6).trim();
      info.allowStaticStorageInitialization = conv.byteArrayToString(outputData, 338, 1).equals("Y");
    } else {
      String message = buildExceptionMessage(program);
      throw new RuntimeException(message);
    }


  }

  /**
   * Joins the text of each returned message, putting the platform line separator between messages
   * and none after the last one. An empty message list gives an empty string.
   */
  private String buildExceptionMessage(ProgramCall program) {
    StringBuffer buffer = new StringBuffer();
    AS400Message[] messagelist = program.getMessageList();
    for (int i = 0; i < messagelist.length; i++) {
      buffer.append(messagelist[i].toString());
      if (i + 1 < messagelist.length)
        buffer.append(System.getProperty("line.separator"));
    }
    return buffer.toString();
  }

  /**
   * Lists format SPGL0800 into the user space and adds each entry's 16-character signature,
   * trimmed, to info.signatures in list order.
   */
  private void getServiceProgramSignatures(ServiceProgramInfo info, AS400 system, UserSpace us, AS400Bin4 int400, CharConverter conv, String ifsPath)
      throws Exception {

    // Offset of the signature inside one list entry, counted from the entry's start.
    int OFFSET_LIST_SIGNATURE_SRVPGM_SIGNATURE = 20;
    QSYSObjectPathName serviceProgramPath = new QSYSObjectPathName(ifsPath);
    QSYSObjectPathName usPath = new QSYSObjectPathName(us.getPath());

    ProgramCall program = new ProgramCall(system);
    String programName = "/QSYS.LIB/QBNLSPGM.PGM"; // List Service Program Info
    ProgramParameter[] parameterList = new ProgramParameter[4];
    AS400Text text400 = new AS400Text(20, system);
    // The user space is named by a 20-character qualified name: its name padded to 10, followed by
    // its library padded to 10.
    parameterList[0] = new ProgramParameter(text400.toBytes(StringUtils.rightPad(us.getName(), 10) + StringUtils.rightPad(usPath.getLibraryName(), 10)));
    parameterList[1] = new ProgramParameter(text400.toBytes("SPGL0800")); // Format
    parameterList[2] = new ProgramParameter(text400.toBytes(serviceProgramPath.toQualifiedObjectName()));
    parameterList[3] = new ProgramParameter(int400.toBytes(0));

    byte[] byteArr = new byte[4];
    // Sized to the whole user space. The first read brings in the header plus every entry that
    // fits after it.
    byte[] userSpaceBytes = new byte[65535];
    int entrySize = 0;
    int listPosition = 0;
    int listEntries = 0;
    int userspacePosition = 0;
    int userspaceOffset = 0;
    int entryPosition = 0;

    program.setProgram(programName, parameterList);

    if (program.run()) {

      // The first read starts at offset 0, so the header offsets can be used directly as buffer
      // indexes.
      us.read(userSpaceBytes, userspacePosition);
      System.arraycopy(userSpaceBytes, OFFSET_US_LISTSECTION, byteArr, 0, 4);
      listPosition = int400.toInt(byteArr);
      System.arraycopy(userSpaceBytes, OFFSET_US_LIST_ENTRIES, byteArr, 0, 4);
      listEntries = int400.toInt(byteArr);
      System.arraycopy(userSpaceBytes, OFFSET_US_LIST_ENTRY_SIZE, byteArr, 0, 4);
      entrySize = int400.toInt(byteArr);

      // userspaceOffset is where entry 0 sits in the buffer. entryPosition counts entries from
      // that point, and both are reset whenever the window moves.
      userspaceOffset = listPosition;
      for (int i = 0; i < listEntries; i++) {
        // The window moves when the field would run past the buffer. For example, with entries of
        // 100 bytes starting at 200, entry 653 ends its check at 65530 and stays in place, while
        // entry 654 reaches 65630 and triggers a new read.
        if ((entryPosition * entrySize + OFFSET_LIST_SIGNATURE_SRVPGM_SIGNATURE + userspaceOffset + 10) > userSpaceBytes.length) {
          // The new read starts exactly at entry i, at i * entrySize + listPosition, so that entry
          // now lies at buffer offset 0.
          userspacePosition = us.read(userSpaceBytes, i * entrySize + listPosition);
          userspaceOffset = 0;
          entryPosition = 0;
        }
        // The field's position is the start of the current entry in the window plus its fixed
        // offset inside the entry.
        String signature = conv.byteArrayToString(userSpaceBytes, entryPosition * entrySize + OFFSET_LIST_SIGNATURE_SRVPGM_SIGNATURE + userspaceOffset, 16).trim();
        info.signatures.add(signature);
        entryPosition++;
      }

    } else {
      String message = buildExceptionMessage(program);
      throw new RuntimeException(message);
    }


  }

  /**
   * Lists format SPGL0200 into the user space and builds one BoundServiceProgram for each entry,
   * holding its name, library, signature and activation, in list order.
   */
  private void getServiceProgramBounded(ServiceProgramInfo info, AS400 system, UserSpace us, AS400Bin4 int400, CharConverter conv, String ifsPath)
      throws Exception {

    // Entry layout: name at 20, library at 30, signature at 40, and a 10-character activation at
    // 56, each offset built from the previous one plus that field's width.
    int OFFSET_LIST_BOUND_SRVPGM_NAME = 20;
    int OFFSET_LIST_BOUND_SRVPGM_LIBRARY = OFFSET_LIST_BOUND_SRVPGM_NAME + 10;
    int OFFSET_LIST_BOUND_SRVPGM_SIGNATURE = OFFSET_LIST_BOUND_SRVPGM_LIBRARY + 10;
    int OFFSET_LIST_BOUND_SRVPGM_ACTIVATION = OFFSET_LIST_BOUND_SRVPGM_SIGNATURE + 16;

    QSYSObjectPathName serviceProgramPath = new QSYSObjectPathName(ifsPath);
    QSYSObjectPathName usPath = new QSYSObjectPathName(us.getPath());

    ProgramCall program = new ProgramCall(system);
    String programName = "/QSYS.LIB/QBNLSPGM.PGM"; // List Service Program Info
    ProgramParameter[] parameterList = new ProgramParameter[4];
    AS400Text text400 = new AS400Text(20, system);
    // Same 20-character qualified user space name as in the other list methods.
    parameterList[0] = new ProgramParameter(text400.toBytes(StringUtils.rightPad(us.getName(), 10) + StringUtils.rightPad(usPath.getLibraryName(), 10)));
    parameterList[1] = new ProgramParameter(text400.toBytes("SPGL0200")); // Format
    parameterList[2] = new ProgramParameter(text400.toBytes(serviceProgramPath.toQualifiedObjectName()));
    parameterList[3] = new ProgramParameter(int400.toBytes(0));

    byte[] byteArr = new byte[4];
    byte[] userSpaceBytes = new byte[65535];
    int entrySize = 0;
    int listPosition = 0;
    int listEntries = 0;
    int userspacePosition = 0;
    int userspaceOffset = 0;
    int entryPosition = 0;

    program.setProgram(programName, parameterList);

    if (program.run()) {

      us.read(userSpaceBytes, userspacePosition);
      System.arraycopy(userSpaceBytes, OFFSET_US_LISTSECTION, byteArr, 0, 4);
      listPosition = int400.toInt(byteArr);
      System.arraycopy(userSpaceBytes, OFFSET_US_LIST_ENTRIES, byteArr, 0, 4);
      listEntries = int400.toInt(byteArr);
      System.arraycopy(userSpaceBytes, OFFSET_US_LIST_ENTRY_SIZE, byteArr, 0, 4);
      entrySize = int400.toInt(byteArr);

      userspaceOffset = listPosition;
      for (int i = 0; i < listEntries; i++) {
        // Checks the end of the last field, the activation, so every field of the entry lies in
        // the same window before any of them is read.
        if ((entryPosition * entrySize + OFFSET_LIST_BOUND_SRVPGM_ACTIVATION + userspaceOffset + 10) > userSpaceBytes.length) {
          userspacePosition = us.read(userSpaceBytes, i * entrySize + listPosition);
          userspaceOffset = 0;
          entryPosition = 0;
        }
        String name = conv.byteArrayToString(userSpaceBytes, entryPosition * entrySize + OFFSET_LIST_BOUND_SRVPGM_NAME + userspaceOffset, 10).trim();
        String library = conv.byteArrayToString(userSpaceBytes, entryPosition * entrySize + OFFSET_LIST_BOUND_SRVPGM_LIBRARY + userspaceOffset, 10).trim();
        // A blank library is shown as *LIBL rather than as an empty string.
        if (StringUtils.isBlank(library))
          library = "*LIBL";
        String signature = conv.byteArrayToString(userSpaceBytes, entryPosition * entrySize + OFFSET_LIST_BOUND_SRVPGM_SIGNATURE + userspaceOffset, 16).trim();
        String activation = conv.byteArrayToString(userSpaceBytes, entryPosition * entrySize + OFFSET_LIST_BOUND_SRVPGM_ACTIVATION + userspaceOffset, 10).trim();

        // Each setter returns the same object, which lets the calls be chained before the object
        // is added.
        BoundServiceProgram bound = new BoundServiceProgram()
            .setActivation(activation)
            .setLibrary(library)
            .setServiceProgram(name)
            .setSignature(signature);

        info.bounded.add(bound);
        entryPosition++;
      }

    } else {
      String message = buildExceptionMessage(program);
      throw new RuntimeException(message);
    }
  }

  /**
   * Lists format SPGL0700 and adds each exported data item name to info.dataExports. Each entry
   * carries its own name length, because names vary in size.
   */
  private void getServiceProgramDataExports(ServiceProgramInfo info, AS400 system, UserSpace us, AS400Bin4 int400, CharConverter conv, String ifsPath)
      throws Exception {

    // A 4-byte name length sits at 24, and the name text starts right after it at 28.
    int OFFSET_LIST_DATA_NAME_LENGTH = 24;
    int OFFSET_LIST_DATA_NAME = OFFSET_LIST_DATA_NAME_LENGTH + 4;

    QSYSObjectPathName serviceProgramPath = new QSYSObjectPathName(ifsPath);
    QSYSObjectPathName usPath = new QSYSObjectPathName(us.getPath());

    ProgramCall program = new ProgramCall(system);
    String programName = "/QSYS.LIB/QBNLSPGM.PGM"; // List Service Program Info
    ProgramParameter[] parameterList = new ProgramParameter[4];
    AS400Text text400 = new AS400Text(20, system);
    parameterList[0] = new ProgramParameter(text400.toBytes(StringUtils.rightPad(us.getName(), 10) + StringUtils.rightPad(usPath.getLibraryName(), 10)));
    parameterList[1] = new ProgramParameter(text400.toBytes("SPGL0700")); // Format
    parameterList[2] = new ProgramParameter(text400.toBytes(serviceProgramPath.toQualifiedObjectName()));
    parameterList[3] = new ProgramParameter(int400.toBytes(0));

    byte[] byteArr = new byte[4];
    byte[] userSpaceBytes = new byte[65535];
    int entrySize = 0;
    int listPosition = 0;
    int listEntries = 0;
    int userspacePosition = 0;
    int userspaceOffset = 0;
    int entryPosition = 0;

    program.setProgram(programName, parameterList);

    if (program.run()) {

      us.read(userSpaceBytes, userspacePosition);
      System.arraycopy(userSpaceBytes, OFFSET_US_LISTSECTION, byteArr, 0, 4);
      listPosition = int400.toInt(byteArr);
      System.arraycopy(userSpaceBytes, OFFSET_US_LIST_ENTRIES, byteArr, 0, 4);
      listEntries = int400.toInt(byteArr);
      System.arraycopy(userSpaceBytes, OFFSET_US_LIST_ENTRY_SIZE, byteArr, 0, 4);
      entrySize = int400.toInt(byteArr);

      userspaceOffset = listPosition;
      for (int i = 0; i < listEntries; i++) {
        if ((entryPosition * entrySize + OFFSET_LIST_DATA_NAME + userspaceOffset + 10) > userSpaceBytes.length) {
          userspacePosition = us.read(userSpaceBytes, i * entrySize + listPosition);
          userspaceOffset = 0;
          entryPosition = 0;
        }
        // The length is read from the current window, so a window move has to happen before this
        // read.
        System.arraycopy(userSpaceBytes, entryPosition * entrySize + userspaceOffset + OFFSET_LIST_DATA_NAME_LENGTH, byteArr, 0, 4);
        int length = int400.toInt(byteArr);
        // Entries whose stored length is zero add nothing. Only positive lengths become names.
        if (length > 0) {
          String name = conv.byteArrayToString(userSpaceBytes, entryPosition * entrySize + OFFSET_LIST_DATA_NAME + userspaceOffset, length).trim();
          info.dataExports.add(name);
        }
        entryPosition++;
      }

    } else {
      String message = buildExceptionMessage(program);
      throw new RuntimeException(message);
    }
  }


  private void getServiceProgramCopyrights(ServiceProgramInfo info, AS400 system, UserSpace us, AS400Bin4 int400, CharConverter conv, String ifsPath)
      throws Exception {

    // A 4-byte text length sits at 24, followed by the text itself at 28.
    int OFFSET_LIST_COPYRIGHT_LENGTH = 24;
    int OFFSET_LIST_COPYRIGHT_TEXT = OFFSET_LIST_COPYRIGHT_LENGTH + 4;

    QSYSObjectPathName serviceProgramPath = new QSYSObjectPathName(ifsPath);
    QSYSObjectPathName usPath = new QSYSObjectPathName(us.getPath());

    ProgramCall program = new ProgramCall(system);
    String programName = "/QSYS.LIB/QBNLSPGM.PGM"; // List Service Program Info
    ProgramParameter[] parameterList = new ProgramParameter[4];
    AS400Text text400 = new AS400Text(20, system);
    parameterList[0] = new ProgramParameter(text400.toBytes(StringUtils.rightPad(us.getName(), 10) + StringUtils.rightPad(usPath.getLibraryName(), 10)));
    parameterList[1] = new ProgramParameter(text400.toBytes("SPGL0500")); // Format
    parameterList[2] = new ProgramParameter(text400.toBytes(serviceProgramPath.toQualifiedObjectName()));
    parameterList[3] = new ProgramParameter(int400.toBytes(0));

    byte[] byteArr = new byte[4];
    byte[] userSpaceBytes = new byte[65535];
    int entrySize = 0;
    int listPosition = 0;
    int listEntries = 0;
    int userspacePosition = 0;
    int userspaceOffset = 0;
    int entryPosition = 0;

    program.setProgram(programName, parameterList);

    if (program.run()) {

      us.read(userSpaceBytes, userspacePosition);
      System.arraycopy(userSpaceBytes, OFFSET_US_LISTSECTION, byteArr, 0, 4);
      listPosition = int400.toInt(byteArr);
      System.arraycopy(userSpaceBytes, OFFSET_US_LIST_ENTRIES, byteArr, 0, 4);
      listEntries = int400.toInt(byteArr);
      System.arraycopy(userSpaceBytes, OFFSET_US_LIST_ENTRY_SIZE, byteArr, 0, 4);
      entrySize = int400.toInt(byteArr);

      userspaceOffset = listPosition;
      for (int i = 0; i < listEntries; i++) {
        if ((entryPosition * entrySize + OFFSET_LIST_COPYRIGHT_TEXT + userspaceOffset + 10) > userSpaceBytes.length) {
          userspacePosition = us.read(userSpaceBytes, i * entrySize + listPosition);
          userspaceOffset = 0;
          entryPosition = 0;
        }
        System.arraycopy(userSpaceBytes, entryPosition * entrySize + userspaceOffset + OFFSET_LIST_COPYRIGHT_LENGTH, byteArr, 0, 4);
        int length = int400.toInt(byteArr);
        // Unlike the export and procedure lists, no length test is made here, so a zero-length
        // entry adds an empty string.
        String copyright = conv.byteArrayToString(userSpaceBytes, entryPosition * entrySize + OFFSET_LIST_COPYRIGHT_TEXT + userspaceOffset, length).trim();
        info.copyrights.add(copyright);
        entryPosition++;
      }

    } else {
      String message = buildExceptionMessage(program);
      throw new RuntimeException(message);
    }
  }

  /**
   * Lists format SPGL0600 and adds each procedure name to info.procedures, using the length stored
   * in each entry the same way the data export list does.
   */
  private void getServiceProgramProcedures(ServiceProgramInfo info, AS400 system, UserSpace us, AS400Bin4 int400, CharConverter conv, String ifsPath)
      throws Exception {

    // A 4-byte name length sits at 24, and the name starts at 28.
    int OFFSET_LIST_PROCEDURE_NAME_LENGTH = 24;
    int OFFSET_LIST_PROCEDURE_NAME = OFFSET_LIST_PROCEDURE_NAME_LENGTH + 4;

    QSYSObjectPathName serviceProgramPath = new QSYSObjectPathName(ifsPath);
    QSYSObjectPathName usPath = new QSYSObjectPathName(us.getPath());

    ProgramCall program = new ProgramCall(system);
    String programName = "/QSYS.LIB/QBNLSPGM.PGM"; // List Service Program Info
    ProgramParameter[] parameterList = new ProgramParameter[4];
    AS400Text text400 = new AS400Text(20, system);
    parameterList[0] = new ProgramParameter(text400.toBytes(StringUtils.rightPad(us.getName(), 10) + StringUtils.rightPad(usPath.getLibraryName(), 10)));
    parameterList[1] = new ProgramParameter(text400.toBytes("SPGL0600")); // Format
    parameterList[2] = new ProgramParameter(text400.toBytes(serviceProgramPath.toQualifiedObjectName()));
    parameterList[3] = new ProgramParameter(int400.toBytes(0));

    byte[] byteArr = new byte[4];
    byte[] userSpaceBytes = new byte[65535];
    int entrySize = 0;
    int listPosition = 0;
    int listEntries = 0;
    int userspacePosition = 0;
    int userspaceOffset = 0;
    int entryPosition = 0;

    program.setProgram(programName, parameterList);

    if (program.run()) {

      us.read(userSpaceBytes, userspacePosition);
      System.arraycopy(userSpaceBytes, OFFSET_US_LISTSECTION, byteArr, 0, 4);
      listPosition = int400.toInt(byteArr);
      System.arraycopy(userSpaceBytes, OFFSET_US_LIST_ENTRIES, byteArr, 0, 4);
      listEntries = int400.toInt(byteArr);
      System.arraycopy(userSpaceBytes, OFFSET_US_LIST_ENTRY_SIZE, byteArr, 0, 4);
      entrySize = int400.toInt(byteArr);

      userspaceOffset = listPosition;
      for (int i = 0; i < listEntries; i++) {
        if ((entryPosition * entrySize + OFFSET_LIST_PROCEDURE_NAME + userspaceOffset + 10) > userSpaceBytes.length) {
          userspacePosition = us.read(userSpaceBytes, i * entrySize + listPosition);
          userspaceOffset = 0;
          entryPosition = 0;
        }
        System.arraycopy(userSpaceBytes, entryPosition * entrySize + userspaceOffset + OFFSET_LIST_PROCEDURE_NAME_LENGTH, byteArr, 0, 4);
        int length = int400.toInt(byteArr);
        // Zero-length entries are skipped, so info.procedures holds only the entries that carry a
        // name.
        if (length > 0) {
          String procedure = conv.byteArrayToString(userSpaceBytes, entryPosition * entrySize + OFFSET_LIST_PROCEDURE_NAME + userspaceOffset, length).trim();
          info.procedures.add(procedure);
        }
        entryPosition++;
      }

    } else {
      String message = buildExceptionMessage(program);
      throw new RuntimeException(message);
    }
  }

  /**
   * Lists format SPGL0100 and adds one BoundModule with its module name and library for each
   * entry, in list order.
   */
  private void getServiceProgramModules(ServiceProgramInfo info, AS400 system, UserSpace us, AS400Bin4 int400, CharConverter conv, String ifsPath)
      throws Exception {

    // Module name at 20 and library at 30, both 10 characters wide.
    int OFFSET_LIST_MODULE_NAME = 20;
    int OFFSET_LIST_MODULE_LIBRARY = OFFSET_LIST_MODULE_NAME + 10;

    QSYSObjectPathName serviceProgramPath = new QSYSObjectPathName(ifsPath);
    QSYSObjectPathName usPath = new QSYSObjectPathName(us.getPath());

    ProgramCall program = new ProgramCall(system);
    String programName = "/QSYS.LIB/QBNLSPGM.PGM"; // List Service Program Info
    ProgramParameter[] parameterList = new ProgramParameter[4];
    AS400Text text400 = new AS400Text(20, system);
    parameterList[0] = new ProgramParameter(text400.toBytes(StringUtils.rightPad(us.getName(), 10) + StringUtils.rightPad(usPath.getLibraryName(), 10)));
    parameterList[1] = new ProgramParameter(text400.toBytes("SPGL0100")); // Format
    parameterList[2] = new ProgramParameter(text400.toBytes(serviceProgramPath.toQualifiedObjectName()));
    parameterList[3] = new ProgramParameter(int400.toBytes(0));

    byte[] byteArr = new byte[4];
    byte[] userSpaceBytes = new byte[65535];
    int entrySize = 0;
    int listPosition = 0;
    int listEntries = 0;
    int userspacePosition = 0;
    int userspaceOffset = 0;
    int entryPosition = 0;

    program.setProgram(programName, parameterList);

    if (program.run()) {

      us.read(userSpaceBytes, userspacePosition);
      System.arraycopy(userSpaceBytes, OFFSET_US_LISTSECTION, byteArr, 0, 4);
      listPosition = int400.toInt(byteArr);
      System.arraycopy(userSpaceBytes, OFFSET_US_LIST_ENTRIES, byteArr, 0, 4);
      listEntries = int400.toInt(byteArr);
      System.arraycopy(userSpaceBytes, OFFSET_US_LIST_ENTRY_SIZE, byteArr, 0, 4);
      entrySize = int400.toInt(byteArr);

      userspaceOffset = listPosition;
      for (int i = 0; i < listEntries; i++) {
        // The check covers the library, the later of the two fields, so both come from the same
        // window.
        if ((entryPosition * entrySize + OFFSET_LIST_MODULE_LIBRARY + userspaceOffset + 10) > userSpaceBytes.length) {
          userspacePosition = us.read(userSpaceBytes, i * entrySize + listPosition);
          userspaceOffset = 0;
          entryPosition = 0;
        }
        String module = conv.byteArrayToString(userSpaceBytes, entryPosition * entrySize + OFFSET_LIST_MODULE_NAME + userspaceOffset, 10).trim();
        String library = conv.byteArrayToString(userSpaceBytes, entryPosition * entrySize + OFFSET_LIST_MODULE_LIBRARY + userspaceOffset, 10).trim();
        // A blank library becomes *LIBL, the same rule the bound service program list follows.
        if (StringUtils.isBlank(library))
          library = "*LIBL";
        info.modules.add(new BoundModule().setLibrary(library).setName(module));
        entryPosition++;
      }

    } else {
      String message = buildExceptionMessage(program);
      throw new RuntimeException(message);
    }
  }

}
