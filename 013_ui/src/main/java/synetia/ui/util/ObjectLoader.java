package synetia.ui.util;

import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.UserSpace;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synetia.common.ObjectNotFoundException;
import synetia.common.debug.Debug;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.QSYSObject;
import synetia.common.model.RemoteObject;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.api.IObjectPropertiesStore;
import synetia.services.api.ObjectProperty;
import synetia.services.util.ObjectHelper;
import synetia.ui.Constants;
import synetia.ui.api.WorkspaceUtil;
import synetia.ui.debug.Option;

import org.apache.commons.codec.binary.Hex;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UISynchronize;

/**
 * ObjectLoader: implements a Job that will assist in retrieving the objects
 * from the library using the QUSLOBJ API through ProgramCall
 * 
 *
 */
public class ObjectLoader extends Job {

	private final int OFFSET_US_LISTSECTION = 124; // offset to the list data section
	private final int OFFSET_US_LIST_ENTRIES = 132; // number of list entries
	private final int OFFSET_US_LIST_ENTRY_SIZE = 136; // size of each list entry
	// ------------------------------------------------------------
	// List format OBJL0300
	// ------------------------------------------------------------
	// Offsets
	private final int OFFSET_LIST_OBJECT_NAME = 0; // object name
	private final int OFFSET_LIST_OBJECT_LIBRARY = 10; // object library
	private final int OFFSET_LIST_OBJECT_TYPE = 20; // object type
	private final int OFFSET_LIST_OBJECT_ATTR = 31; // object extended
													// attribute
	private final int OFFSET_LIST_OBJECT_TEXT_DESCR = 41; // object text
															// description
	private final int OFFSET_LIST_OBJECT_USER_DEFINED_ATTR = 91; // user
																	// defined
																	// extended
																	// attribute
	private final int OFFSET_LIST_OBJECT_OWNER = 112; // object owner
	private final int OFFSET_LIST_OBJECT_DOMAIN = 122; // domain
	private final int OFFSET_LIST_OBJECT_CREATION_DATE = 124; // creation date
	private final int OFFSET_LIST_OBJECT_CHANGE_DATE = 132; // change date
	private final int OFFSET_LIST_OBJECT_STORAGE = 140; // storage used
	private final int OFFSET_LIST_OBJECT_COMPRESSION_STATUS = 150; // compression
																	// status
	private final int OFFSET_LIST_OBJECT_ALLOW_CHANGE_BY_PROGRAM = 151; // allow
																			// changes
																			// by
																			// program
	private final int OFFSET_LIST_OBJECT_CHANGED_BY_PROGRAM = 152; // changed
																	// by
																	// program
	private final int OFFSET_LIST_OBJECT_AUDITING_VALUE = 153; // auditing
																// value
	private final int OFFSET_LIST_OBJECT_DIGITALLY_SIGNED = 163; // digitally
																	// signed

	private Debug logger = Debug.getInstance();

	/**
	 * Every load fills the same QTEMP/QUSLOBJ user space, so loads take turns. A private lock, not
	 * the AS400 object, which JTOpen itself synchronizes on for every new call.
	 */
	private static final Object USER_SPACE_LOCK = new Object();

	@Inject
	private UISynchronize sync;
	@Inject
	private IEclipseContext context;
	@Inject
	private IConnectionUtilities connUtil;
	@Inject
	private IEventBroker eventBroker;
	@Inject
	private IWorkspaceStore workspaceStore;
	@Inject
	private IObjectPropertiesStore objectPropertiesStore;

	private AS400Bin4 as400Binary;
	private CharConverter conv;
	@Inject
	@Named("synetia.ui.library")
	@Optional
	private IRemoteObject library;
	private Long sourceId = -1L;

	/**
	 * Constructor
	 */
	public ObjectLoader() {
		super(MessageFormat.format(Messages.ui_objloader_title, "*NOTSET"));
		this.setPriority(ObjectLoader.SHORT);
	}

	/**
	 * Run the Job to retrieve the object. When retrieved, an event is posted
	 * once complete.
	 */
	public IStatus run(IProgressMonitor monitor) {

		logger.traceEntry(Option.loading, monitor);
		IStatus status = doRun(monitor);
		logger.traceExit(Option.loading, status);

		return status;

	}

	private IStatus doRun(IProgressMonitor monitor) {


		try {

			List<IRemoteObject> files = null;
			// Children are fetched from the system only once per library; later runs reuse what
			// the workspace store already holds.
			if (!getLibrary().areChildrenLoaded()) {
				logger.info(Option.loading, "Loading " + getLibrary().getName());

				files = loadFiles(getLibrary());

			// The library's stored children are removed before the fresh list is added, so objects
			// deleted on the system disappear.
			List<IRemoteObject> objects = workspaceStore.getObjects(getLibrary());
			for (IRemoteObject ro : objects) {
				workspaceStore.remove(ro);
			}
			for (IRemoteObject file : files) {
				workspaceStore.add(file);
			}
		} else {
			files = workspaceStore.getObjects(getLibrary());
		}
		// Set even when the children came from the store, so following runs take the cached path.
		library.setChildrenLoaded(true);
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(IEventBroker.DATA, files);
		map.put("viewerId", getSourceId());
		map.put("connection", getLibrary().getConnection().getName());
		map.put("path", getLibrary().getPath());

		// post the event of completion
		eventBroker.post("synetia/ui/loader/objects/loaded", map);

		return new Status(Status.OK, Constants.PLUGIN_ID, String.format(Messages.ui_objloader_success, getLibrary().getName()));

	}catch(ObjectNotFoundException onfe) {
		// The notification must run on the UI thread, so it is queued through UISynchronize from
		// the job thread.
		this.sync.asyncExec(new Runnable() {
			public void run() {
				Notifier.warn(Messages.ui_objloader_notify_title, onfe.getMessage());
			}
		});
		return new Status(Status.WARNING, Constants.PLUGIN_ID, onfe.getMessage());
	} catch (Exception e) {
		logger.error(e.getMessage(),e);
		return new Status(Status.ERROR, Constants.PLUGIN_ID, String.format(Messages.ui_objloader_error, getLibrary().getName()), e);
	}
	}

	/**
	 * Use QUSLOBJ API through ProgramCall to retrieve the file objects under
	 * the specified library
	 * 
	 * @param library - Library we want to get list the files from
	 * @return List<IRemoteObject> representing the library files.
	 * @throws Exception
	 */
	public List<IRemoteObject> loadFiles(IRemoteObject library) throws Exception {
		synchronized (USER_SPACE_LOCK) {
			return listFiles(library);
		}
	}

	private List<IRemoteObject> listFiles(IRemoteObject library) throws Exception {

		boolean objExist = this.connUtil.doesObjectExist(library.getConnection(), library.getPath());
		
		if(!objExist) throw new ObjectNotFoundException (String.format(Messages.ui_objloader_notfound, library.getName())) ;
		ObjectHelper.forgetSourceFiles(library); // a listing reads the library's source files anew
		
		List<IRemoteObject> files = new ArrayList<IRemoteObject>(20);

		byte[] byteArr = new byte[4];
		byte[] userSpaceBytes = new byte[65535];
		int entrySize = 0;
		int listPosition = 0;
		int listEntries = 0;
		// QTEMP is per job, so every load on the connection reuses the same QUSLOBJ user space
		// name and it is recreated each time.
		UserSpace us = new UserSpace(library.getConnection().getSystem(), QSYSObjectPathName.toPath("QTEMP", "QUSLOBJ", "USRSPC"));
		us.setMustUseProgramCall(true);

		// A failure to create the user space or to build the converter surfaces as a
		// RuntimeException, not as the checked Exception wrapped at the end of this method.
		try {
			// Creates the user space at 327675 bytes, five times the 65535-byte read buffer; the
			// true flag replaces any user space already left in QTEMP under this name.
			us.create(327675, true, "MIWORKPLAC", (byte) 0x00, "Userspace for SyneTia loading objects", "*ALL");
			as400Binary = new AS400Bin4();
			conv = null;
			try {
				conv = new CharConverter(library.getConnection().getSystem().getCcsid(), library.getConnection().getSystem());
			} catch (Exception e) {
				throw new RuntimeException("Error during CharConverter building.", e);
			}

		} catch (Exception e) {
			throw new RuntimeException("Error during userspace creation in method loadObjects.", e);
		}

		ProgramCall program = new ProgramCall(library.getConnection().getSystem());
		String programName = "/QSYS.LIB/QUSLOBJ.PGM";
		ProgramParameter[] parameterList = new ProgramParameter[4];
		// Required parameter 1: Qualified user space name.
		AS400Text text = new AS400Text(20, library.getConnection().getSystem());
		parameterList[0] = new ProgramParameter(text.toBytes("QUSLOBJ   QTEMP     "));
		// Required parameter 2: Format.
		parameterList[1] = new ProgramParameter(text.toBytes("OBJL0300"));
		// Required parameter 4: Object type.
		parameterList[3] = new ProgramParameter(text.toBytes("*ALL      "));

		int userspacePosition = 0;
		int userspaceOffset = 0;
		int entryPosition = 0;
		QSYSObjectPathName objBuffer = new QSYSObjectPathName(library.getName(), "*ALL", "*ALL");

		try {

			if (library.getConnection().isConnected() && us.exists()) {
				// Required parameter 3: Qualified object name
				parameterList[2] = new ProgramParameter(text.toBytes(objBuffer.toQualifiedObjectName()));
				// Set up the list
				program.setProgram(programName, parameterList);

				// Run the program.
				if (program.run()) {

					// The first read fills the buffer from position 0, covering the generic header
					// whose list offset, entry count and entry size are read next.
					us.read(userSpaceBytes, userspacePosition);
					// get beginning position of list
					System.arraycopy(userSpaceBytes, OFFSET_US_LISTSECTION, byteArr, 0, 4);
					listPosition = as400Binary.toInt(byteArr);

					// get number of entries in list
					System.arraycopy(userSpaceBytes, OFFSET_US_LIST_ENTRIES, byteArr, 0, 4);
					listEntries = as400Binary.toInt(byteArr);

					// get size of an entry
					System.arraycopy(userSpaceBytes, OFFSET_US_LIST_ENTRY_SIZE, byteArr, 0, 4);
					entrySize = as400Binary.toInt(byteArr);

					String name = null;
					String type = null;
					String attr = null;
					String textDesc = null;
					String creationDate = null;
					String changeDate = null;

					userspaceOffset = listPosition;
					// An entry count of zero yields an empty list; the loop trusts the header
					// values as returned.
					for (int i = 0; i < listEntries; i++) {

						// refill the buffer when the fields of this entry would not fit
						if (((entryPosition * entrySize) + OFFSET_LIST_OBJECT_CHANGE_DATE) + userspaceOffset + 8 > userSpaceBytes.length) {
							// After a reload the current entry sits at buffer offset 0, so both
							// the list offset and the in-buffer entry counter restart from zero.
							userspacePosition = us.read(userSpaceBytes, (i * entrySize) + listPosition);
							userspaceOffset = 0;
							entryPosition = 0;
						}

						// translate that byte array to string from the EBCDIC byte array
						name = conv.byteArrayToString(userSpaceBytes, ((entryPosition * entrySize) + OFFSET_LIST_OBJECT_NAME) + userspaceOffset, 10)
								.trim();

						type = conv.byteArrayToString(userSpaceBytes, ((entryPosition * entrySize) + OFFSET_LIST_OBJECT_TYPE) + userspaceOffset, 10)
								.trim();

						attr = conv.byteArrayToString(userSpaceBytes, ((entryPosition * entrySize) + OFFSET_LIST_OBJECT_ATTR) + userspaceOffset, 10)
								.trim();

						textDesc = conv.byteArrayToString(userSpaceBytes, ((entryPosition * entrySize) + OFFSET_LIST_OBJECT_TEXT_DESCR) + userspaceOffset,
								50).trim();

						int arrayStart = (entryPosition * entrySize) + OFFSET_LIST_OBJECT_CREATION_DATE + userspaceOffset;
						int arrayEnd = arrayStart + 8;
						// Dates are kept as the hex of the raw 8 bytes, unconverted, so they can
						// be stored and compared as strings.
						creationDate = Hex.encodeHexString(Arrays.copyOfRange(userSpaceBytes, arrayStart, arrayEnd));

						arrayStart = (entryPosition * entrySize) + OFFSET_LIST_OBJECT_CHANGE_DATE + userspaceOffset;
						arrayEnd = arrayStart + 8;
						changeDate = Hex.encodeHexString(Arrays.copyOfRange(userSpaceBytes, arrayStart, arrayEnd));

						IResource fileResource = WorkspaceUtil.buildObjectResource(library, name, RemoteObject.getTypeByValue(type));
						IRemoteObject object = QSYSObject.create(library.getConnection(), fileResource,
								RemoteObject.getTypeByValue(type), type, null, attr);

						HashMap<ObjectProperty, Object> properties = new HashMap<ObjectProperty, Object>();
						properties.put(ObjectProperty.notloaded, Boolean.TRUE);
						properties.put(ObjectProperty.name, name);
						properties.put(ObjectProperty.library, library.getName());
						properties.put(ObjectProperty.rawcreationdate, creationDate);
						properties.put(ObjectProperty.rawchangedate, changeDate);
						properties.put(ObjectProperty.type, type);
						properties.put(ObjectProperty.attribute, attr);
						properties.put(ObjectProperty.textdescription, textDesc);

						// Objects already in the store with matching properties keep the attribute
						// recorded earlier, which avoids repeating the source-file check against
						// the system. A file whose stored properties cannot be read is stored anew.
						boolean known = objectPropertiesStore.contains(object, properties);
						Map<ObjectProperty, Object> objDescProperties = known && type.equals(IRemoteObject.Type.file.abbr())
								? objectPropertiesStore.get(object) : null;
						if (known && (!type.equals(IRemoteObject.Type.file.abbr()) || objDescProperties != null)) {
							// known object: take the attribute from the stored properties
							if (type.equals(IRemoteObject.Type.file.abbr())) {
								try {
									Object value = objDescProperties.get(ObjectProperty.attribute);
									IRemoteObject.Attribute attribute = null;
									for (IRemoteObject.Attribute at : IRemoteObject.Attribute.values()) {
										if (at.attr().equals(value)) {
											attribute = at;
											break;
										}
									}

									// try to guess at this point but leaving
									// the attr even if not used in the enum
									// i.e. AS400
									if (attribute != null) {
										object = QSYSObject.create(library.getConnection(), fileResource,
												RemoteObject.getTypeByValue(type), type, attribute, attr);
									}
									// Runs even when no enum value matched, so the attribute may
									// be set to null while the raw attr string stays on the
									// object.
									object.setAttribute(attribute);
								} catch (IllegalArgumentException ae) {
									// record was retrieved but on querying it,
									// the expected return type of enum is not
									// there.
								}
							}
						} else {
							if (type.equals(IRemoteObject.Type.file.abbr())) {
								if (attr.equals(IRemoteObject.Attribute.physicalfile.attr())) {
									try {
										// Only physical files need this extra system lookup to
										// tell source files from data files; any failure falls
										// back to data file.
										if (ObjectHelper.isSourceFile(object)) {
											object = QSYSObject.create(library.getConnection(), fileResource,
													RemoteObject.getTypeByValue(type), type, IRemoteObject.Attribute.sourcefile, attr);
											object.setAttribute(IRemoteObject.Attribute.sourcefile);
										} else {
											object = QSYSObject.create(library.getConnection(), fileResource,
													RemoteObject.getTypeByValue(type), type, IRemoteObject.Attribute.datafile, attr);
											object.setAttribute(IRemoteObject.Attribute.datafile);
										}
									} catch (Exception e) {
										// assume a database file...
										object = QSYSObject.create(library.getConnection(), fileResource,
												RemoteObject.getTypeByValue(type), type, IRemoteObject.Attribute.datafile, attr);
										object.setAttribute(IRemoteObject.Attribute.datafile);
										logger.warning(MessageFormat.format("Could not determine if {0} is source file. Assume database file.", name), e);
									}
									// Stores the resolved source/data attribute instead of the raw
									// one, so a later contains() check sees the same value.
									properties.put(ObjectProperty.attribute, object.getAttribute().attr());
								}

								else if (attr.equals(IRemoteObject.Attribute.logicalfile.attr())) {
									object.setAttribute(IRemoteObject.Attribute.logicalfile);
								}

								else if (attr.equals(IRemoteObject.Attribute.savefile.attr())) {
									object.setAttribute(IRemoteObject.Attribute.savefile);
								}

								else if (attr.equals(IRemoteObject.Attribute.printerfile.attr())) {
									object.setAttribute(IRemoteObject.Attribute.printerfile);
								}

								else if (attr.equals(IRemoteObject.Attribute.displayfile.attr())) {
									object.setAttribute(IRemoteObject.Attribute.displayfile);
								}
							}
							// Only new or changed objects are written to the properties store.
							objectPropertiesStore.put(object, properties);
						}
						object.setRawCreationDate(creationDate);
						object.setRawChangeDate(changeDate);
						files.add(object);

						entryPosition++;
					}

				} else {
					// Get error list.
					AS400Message[] msgList = program.getMessageList();
					StringBuilder as400ErrorMsg = new StringBuilder();
					for (int j = 0; j < msgList.length; j++) {
						as400ErrorMsg.append(MessageFormat.format("{0} - {1} ", msgList[j].getID(), msgList[j].getText()));
					}
					Exception e = new Exception(String.format(Messages.ui_objloader_pgmcall_error, library.getName()));
					logger.error(MessageFormat.format("Error during loading of objects in library {0}. Messages are: {1}", library.getName(), as400ErrorMsg
							.toString()), e);
					throw e;
				}
			}

			// Skipped when an exception is thrown above, which leaves the user space in QTEMP
			// until the next create replaces it.
			us.delete(); // deleting the userspace
			return files;

		} catch (Exception e) {
			throw new Exception(String.format(Messages.ui_objloader_error, library.getName()), e);
		}

	}

	/**
	 * Getters & Setters
	 * 
	 */
	public IRemoteObject getLibrary() {
		return library;
	}

	public void setLibrary(IRemoteObject library) {
		this.library = library;
		this.setName(MessageFormat.format(Messages.ui_objloader_title, library.getName()));
	}

	public Long getSourceId() {
		return sourceId;
	}

	public void setSourceId(Long sourceId) {
		this.sourceId = sourceId;
	}

	/**
	 * Jobs are grouped by connection name, so callers can find or cancel all loads of one
	 * connection.
	 */
	public boolean belongsTo(Object family) {
		return library.getConnection().getName().equals(family);
	}

}
