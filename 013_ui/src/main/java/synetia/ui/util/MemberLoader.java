/*
 * Reads the member list of one remote source file and puts those members in the workspace store in
 * place of the members stored for that file before. For each member it also builds a property map,
 * and writes the map to the object properties store, flagged as not loaded, when the member is new
 * or its source type, description or change date differs from what is stored. On success the file
 * is marked as having its children loaded, and an event with the members, viewer id, connection
 * name and path is posted. A missing file ends with a WARNING status and a user notification on
 * the UI thread; any other exception ends with an ERROR status. The file must be injected or set
 * through setFile before the job runs.
 */
package synetia.ui.util;

import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synetia.common.ObjectNotFoundException;
import synetia.common.debug.Debug;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.SourceMember;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.api.IObjectPropertiesStore;
import synetia.services.api.ObjectProperty;
import synetia.ui.Constants;
import synetia.ui.api.WorkspaceUtil;
import synetia.ui.debug.Option;
import synetia.ui.explorer.MemberDescription;
import synetia.ui.explorer.MemberList;

import org.apache.commons.codec.binary.Hex;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UISynchronize;

/**
 * Class to load the members of a file from the remote system to the local
 * workspace.
 * 
 */
public class MemberLoader extends Job {
	
	private Debug logger = Debug.getInstance();

	/**
	 * Used to run the not-found notification on the UI thread, since the job runs on a worker
	 * thread.
	 */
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
	/**
	 * Optional here, so it can also be supplied through setFile.
	 */
	@Inject @Named("synetia.ui.file") @Optional
	private IRemoteObject file;
	
	/**
	 * Stays -1 unless setSourceId is called; the value is posted as viewerId.
	 */
	private Long sourceId = -1l;

	public MemberLoader() {
		super(Messages.ui_mbrloader_job_title);
		setPriority(Job.SHORT);
	}

	@Override
	public IStatus run(IProgressMonitor monitor) {
		logger.traceEntry(Option.loading, monitor);
		IStatus status = doRun(monitor);
		logger.traceExit(Option.loading, status);
		return status;
	}

	private IStatus doRun(IProgressMonitor pMonitor) {
		try {
			// Loaded before the store is touched, so if loading throws, the members stored earlier
			// stay unchanged.
			List<IRemoteObject> members = loadMembers(getFile());
			
			List<IRemoteObject> storedMembers = workspaceStore.getMembers(getFile());
			// The old members are all removed before the new ones are added, so members deleted on
			// the remote system disappear from the store.
			for(IRemoteObject member : storedMembers) {
				workspaceStore.remove(member);
			}
			for(IRemoteObject member : members) {
				workspaceStore.add(member);
			}
			file.setChildrenLoaded(true);
				
			Map<String, Object> map = new HashMap<>();
			map.put(IEventBroker.DATA, members);
			map.put("viewerId", getSourceId());
			map.put("connection", getFile().getConnection().getName());
			map.put("path", getFile().getPath());
			eventBroker.post("synetia/ui/loader/member/loaded", map);
		} catch(ObjectNotFoundException onfe) {
			// Both the logging and the notification run inside this UI-thread task, and the job
			// returns its WARNING status without waiting for it.
			sync.asyncExec(new Runnable() {
				@Override
				public void run() {
					logger.error("Error loading member list of " + getFile().getName(), onfe);
					Notifier.warn(
							Messages.ui_mbrloader_notify_title,
							onfe.getMessage());
				}
			});			
			// A missing file is reported as a warning rather than an error, and the status carries
			// no exception.
			return new Status(IStatus.WARNING, Constants.PLUGIN_ID, onfe.getMessage());
		}catch (Exception e) {
			logger.error("Error loading member list of " + getFile().getName(), e);
			return new Status(IStatus.ERROR, Constants.PLUGIN_ID, String.format(
					Messages.ui_mbrloader_job_error, getFile().getName()), e);
		} 

		return new Status(IStatus.OK, Constants.PLUGIN_ID, String.format(
				Messages.ui_mbrloader_job_success, getFile().getName()));
	}

	/**
	 * Loads all members of the file given by the file parameter from the
	 * remote system and stores their properties locally.
	 * 
	 * @param file the source file whose members are loaded
	 * @return the loaded members
	 * @throws Exception if the file does not exist or the member list cannot be read
	 */
	public List<IRemoteObject> loadMembers(IRemoteObject file) throws Exception {
		try {
			logger.debug(Option.loading, MessageFormat.format("start: Load members of {0}", 
					file == null ? "null" : file.getName()));
			// Checked first so that a missing file surfaces as ObjectNotFoundException, which
			// doRun treats as a warning rather than an error.
			if(!connUtil.doesObjectExist(file.getConnection(), file.getPath())) {
				throw new ObjectNotFoundException(String.format(Messages.ui_mbrloader_notfound, file.getName()));
			}
			// The 100 is only an initial capacity and places no limit on the number of members.
			List<IRemoteObject> members = new ArrayList<IRemoteObject>(100);

			MemberList memberList = new MemberList(file.getConnection().getSystem(), 
					new QSYSObjectPathName(file.getPath()));
			// text description
			memberList.addAttribute(MemberList.TEXT_DESCRIPTION);
			// Fetches the list from the system with the attributes requested so far, so every
			// addAttribute call must come before it.
			memberList.refresh();
			
			MemberDescription[] memberDescriptions = memberList.getMemberDescriptions();
			
			logger.debug(Option.loading, "Adding members to SyneTia Store.");
			for (MemberDescription desc : memberDescriptions) {
				// 1: creation date, 6: last change date
				Date createDate = (Date) desc.getValue(MemberList.CREATION_DATE);
				Date changeDate = (Date) desc.getValue(MemberList.CHANGE_DATE);
				
				// The raw date is the timestamp in milliseconds, written as a decimal string and
				// then hex-encoded byte by byte; for example, a time of 1000 gives "1000", whose
				// bytes 0x31 0x30 0x30 0x30 give "31303030".
				String createDateHex = 
						Hex.encodeHexString(String.valueOf(createDate.getTime()).getBytes());
				String changeDateHex = 
						Hex.encodeHexString(String.valueOf(changeDate.getTime()).getBytes());
				// 7: member name
				IFile memberFile = WorkspaceUtil.buildMemberFile(file, desc.getValue(MemberList.MEMBER_NAME).toString());
				SourceMember member = 
						new SourceMember(file.getConnection(), memberFile, null);
				// 10: source type
				String sourceType	= desc.getValue(MemberList.SOURCE_TYPE).toString();
				member.setSourceType(sourceType);
				member.setRawCreationDate(createDateHex);
				member.setRawChangeDate(changeDateHex);
				members.add(member);
				
				HashMap<ObjectProperty, Object> properties = new HashMap<ObjectProperty, Object>();
				// The same values go to the member object above and to this map, which is stored
				// only when the check below finds a change.
				properties.put(ObjectProperty.name, desc.getValue(MemberList.MEMBER_NAME).toString());
				properties.put(ObjectProperty.rawcreationdate, createDateHex);
				properties.put(ObjectProperty.rawchangedate, changeDateHex);
				properties.put(ObjectProperty.creationdate, createDate);
				properties.put(ObjectProperty.changedate, changeDate);
				properties.put(ObjectProperty.sourcefile, file.getName());
				properties.put(ObjectProperty.sourcetype, sourceType);
				String description = desc.getValue(MemberList.TEXT_DESCRIPTION).toString();
				properties.put(ObjectProperty.textdescription, description);
				
				// Only source type, text description and raw change date are compared, so a
				// difference in name, creation date or source file alone does not rewrite the
				// entry. When nothing compared differs, the stored map is kept as it is, along
				// with any notloaded value in it.
				if(objectPropertiesStore.get(member) == null ||
				   !sourceType.equals(objectPropertiesStore.get(member).get(ObjectProperty.sourcetype)) ||
				   !description.equals(objectPropertiesStore.get(member).get(ObjectProperty.textdescription)) ||
				   !changeDateHex.equals(objectPropertiesStore.get(member).get(ObjectProperty.rawchangedate))) {
					logger.debug(Option.loading, "Adding member " + member.getPath());
					// Marks the member so that its content is known to be out of date until it is
					// fetched again.
					properties.put(ObjectProperty.notloaded, true);
					objectPropertiesStore.put(member, properties);
				}
			}
			logger.debug(Option.loading, 
					MessageFormat.format("end  : Load members of {0}. {1} entries found...", 
							file == null ? "null" : file.getName(),
							members.size()));
			return members;
		} catch(Exception e) {
			logger.debug(Option.loading, MessageFormat.format("ERROR  : Load members of {0}. Message {1}...", 
					file == null ? "null" : file.getName(),
					e.getMessage()));
			// Rethrown after logging, so that doRun decides between the WARNING and ERROR status.
			throw e;
		}
	}

	public IRemoteObject getFile() {
		return file;
	}

	public void setFile(IRemoteObject file) {
		this.file = file;
	}

	public Long getSourceId() {
		return sourceId;
	}

	public void setSourceId(Long sourceId) {
		this.sourceId = sourceId;
	}

	@Override
	public boolean belongsTo(Object family) {
		// Groups jobs by the name of the file's connection, so a join or cancel for that
		// connection reaches this loader.
		return file.getConnection().getName().equals(family);
	}
	
}
