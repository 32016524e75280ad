/*
 * Runs as an Eclipse background job that fetches the full IBM i object description of the injected
 * remote object and copies forty-one fields into a property map, each passed through
 * ObjectPropertyValueMapper. For objects marked as source or data files it then replaces the
 * attribute with the value from the object's own enum, flags the entry as loaded, stores it and
 * posts a "description loaded" event. Injection has to run first: postConstruct and run both read
 * the injected object. Failures are logged and returned as an ERROR status instead of being
 * thrown.
 */
package synetia.services.properties;

import com.ibm.as400.access.ObjectDescription;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import synetia.common.debug.Debug;
import synetia.common.model.IRemoteObject;
import synetia.services.api.IObjectPropertiesStore;
import synetia.services.api.ObjectProperty;
import synetia.services.debug.Option;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.services.events.IEventBroker;

public class ObjectPropertiesLoader extends Job {

	private Debug logger = Debug.getInstance();

	@Inject
	private IEventBroker eventBroker;

	@Inject
	private IObjectPropertiesStore objectPropertiesStore;

	@Inject
	private IRemoteObject object;

	/**
	 * Each job owns its own mapper instance, created in the constructor.
	 */
	private ObjectPropertyValueMapper valueMapper;

	public ObjectPropertiesLoader()
	{
		// Temporary name, since field injection has not run yet; postConstruct replaces it once
		// the object is known.
		super("Retrieving object description information");
		this.setPriority(Job.LONG);
		this.valueMapper = new ObjectPropertyValueMapper();
	}

	/**
	 * Runs after field injection, which is why the object's name can be read here but not in the
	 * constructor.
	 */
	@PostConstruct
	public void postConstruct()
	{
		this.setName("Retrieving object description information for " + this.object.getName());
	}

	@Override
	public IStatus run(IProgressMonitor monitor) {
		
		this.logger.debug(Option.general, "Starting Eclipse Job: " + this.getName() + " for object " + this.object.getName() );
		
		try
		{
			ObjectDescription objDesc = new ObjectDescription(object.getConnection().getSystem(), object.getPath());
			// One refresh pulls every value from the system; the reads that follow work on that
			// single snapshot.
			objDesc.refresh();

			// Most fields use getValueAsString and are stored as text, but change date, creation
			// date, journal, omitted entries, images and status use getValue and keep their raw
			// type, so readers of the store must not assume every value is a String.
			Map<ObjectProperty, Object> properties = new HashMap<ObjectProperty, Object>();
			properties.put(ObjectProperty.attribute, valueMapper.map(ObjectProperty.attribute, objDesc.getValueAsString(ObjectDescription.EXTENDED_ATTRIBUTE)));
			properties.put(ObjectProperty.auditing, valueMapper.map(ObjectProperty.auditing, objDesc.getValueAsString(ObjectDescription.AUDITING)));
			properties.put(ObjectProperty.changedate, valueMapper.map(ObjectProperty.changedate, objDesc.getValue(ObjectDescription.CHANGE_DATE)));
			properties.put(ObjectProperty.changedbyprogram, valueMapper.map(ObjectProperty.changedbyprogram, objDesc.getValueAsString(ObjectDescription.CHANGED_BY_PROGRAM)));
			properties.put(ObjectProperty.compiler, valueMapper.map(ObjectProperty.compiler, objDesc.getValueAsString(ObjectDescription.COMPILER)));
			properties.put(ObjectProperty.compression, valueMapper.map(ObjectProperty.compression, objDesc.getValueAsString(ObjectDescription.COMPRESSION)));
			properties.put(ObjectProperty.creationdate, valueMapper.map(ObjectProperty.creationdate, objDesc.getValue(ObjectDescription.CREATION_DATE)));
			properties.put(ObjectProperty.creatorsystem, valueMapper.map(ObjectProperty.creatorsystem, objDesc.getValueAsString(ObjectDescription.CREATOR_SYSTEM)));
			properties.put(ObjectProperty.creatoruserprofile, valueMapper.map(ObjectProperty.creatoruserprofile, objDesc.getValueAsString(ObjectDescription.CREATOR_USER_PROFILE)));
			properties.put(ObjectProperty.daysused, valueMapper.map(ObjectProperty.daysused, objDesc.getValueAsString(ObjectDescription.DAYS_USED)));
			properties.put(ObjectProperty.digitallysigned, valueMapper.map(ObjectProperty.digitallysigned, objDesc.getValueAsString(ObjectDescription.DIGITALLY_SIGNED)));
			properties.put(ObjectProperty.domain, valueMapper.map(ObjectProperty.domain, objDesc.getValueAsString(ObjectDescription.DOMAIN)));
			properties.put(ObjectProperty.journal, valueMapper.map(ObjectProperty.journal, objDesc.getValue(ObjectDescription.JOURNAL)));
			properties.put(ObjectProperty.journalomittedentries, valueMapper.map(ObjectProperty.journalomittedentries, objDesc.getValue(ObjectDescription.JOURNAL_OMITTED_ENTRIES)));
			properties.put(ObjectProperty.journalimages, valueMapper.map(ObjectProperty.journalimages, objDesc.getValue(ObjectDescription.JOURNAL_IMAGES)));
			// Journal start date is read as text, unlike the other journal fields around it.
			properties.put(ObjectProperty.journalstartdate, valueMapper.map(ObjectProperty.journalstartdate, objDesc.getValueAsString(ObjectDescription.JOURNAL_START_DATE)));
			properties.put(ObjectProperty.journalstatus, valueMapper.map(ObjectProperty.journalstatus, objDesc.getValue(ObjectDescription.JOURNAL_STATUS)));
			properties.put(ObjectProperty.lastuseddate, valueMapper.map(ObjectProperty.lastuseddate, objDesc.getValueAsString(ObjectDescription.LAST_USED_DATE)));
			properties.put(ObjectProperty.library, valueMapper.map(ObjectProperty.library, objDesc.getValueAsString(ObjectDescription.LIBRARY)));
			properties.put(ObjectProperty.licensedprogram, valueMapper.map(ObjectProperty.licensedprogram, objDesc.getValueAsString(ObjectDescription.LICENSED_PROGRAM)));
			properties.put(ObjectProperty.name, valueMapper.map(ObjectProperty.name, objDesc.getValueAsString(ObjectDescription.NAME)));
			properties.put(ObjectProperty.objectsize, valueMapper.map(ObjectProperty.objectsize, objDesc.getValueAsString(ObjectDescription.OBJECT_SIZE)));
			properties.put(ObjectProperty.ptf, valueMapper.map(ObjectProperty.ptf, objDesc.getValueAsString(ObjectDescription.PTF)));
			properties.put(ObjectProperty.resetdate, valueMapper.map(ObjectProperty.resetdate, objDesc.getValueAsString(ObjectDescription.RESET_DATE)));
			properties.put(ObjectProperty.restoredate, valueMapper.map(ObjectProperty.restoredate, objDesc.getValueAsString(ObjectDescription.RESTORE_DATE)));
			properties.put(ObjectProperty.saveactivedate, valueMapper.map(ObjectProperty.saveactivedate, objDesc.getValueAsString(ObjectDescription.SAVE_ACTIVE_DATE)));
			properties.put(ObjectProperty.savecommand, valueMapper.map(ObjectProperty.savecommand, objDesc.getValueAsString(ObjectDescription.SAVE_COMMAND)));
			properties.put(ObjectProperty.savedate, valueMapper.map(ObjectProperty.savedate, objDesc.getValueAsString(ObjectDescription.SAVE_DATE)));
			properties.put(ObjectProperty.savedevice, valueMapper.map(ObjectProperty.savedevice, objDesc.getValueAsString(ObjectDescription.SAVE_DEVICE)));
			properties.put(ObjectProperty.savefile, valueMapper.map(ObjectProperty.savefile, objDesc.getValueAsString(ObjectDescription.SAVE_FILE)));
			properties.put(ObjectProperty.savefilelabel, valueMapper.map(ObjectProperty.savefilelabel, objDesc.getValueAsString(ObjectDescription.SAVE_LABEL)));
			properties.put(ObjectProperty.savefilesequenceid, valueMapper.map(ObjectProperty.savefilesequenceid, objDesc.getValueAsString(ObjectDescription.SAVE_SEQUENCE_NUMBER)));
			properties.put(ObjectProperty.savefilevolumeid, valueMapper.map(ObjectProperty.savefilevolumeid, objDesc.getValueAsString(ObjectDescription.SAVE_VOLUME_ID)));
			properties.put(ObjectProperty.sourcefile, valueMapper.map(ObjectProperty.sourcefile, objDesc.getValueAsString(ObjectDescription.SOURCE_FILE)));
			properties.put(ObjectProperty.sourcefileupdateddate, valueMapper.map(ObjectProperty.sourcefileupdateddate, objDesc.getValueAsString(ObjectDescription.SOURCE_FILE_UPDATED_DATE)));
			properties.put(ObjectProperty.storagestatus, valueMapper.map(ObjectProperty.storagestatus, objDesc.getValueAsString(ObjectDescription.STORAGE_STATUS)));
			properties.put(ObjectProperty.textdescription, valueMapper.map(ObjectProperty.textdescription, objDesc.getValueAsString(ObjectDescription.TEXT_DESCRIPTION)));
			properties.put(ObjectProperty.type, valueMapper.map(ObjectProperty.type, objDesc.getValueAsString(ObjectDescription.TYPE)));
			properties.put(ObjectProperty.usageinfoupdated, valueMapper.map(ObjectProperty.usageinfoupdated, objDesc.getValueAsString(ObjectDescription.USAGE_INFO_UPDATED)));
			properties.put(ObjectProperty.userchanged, valueMapper.map(ObjectProperty.userchanged, objDesc.getValueAsString(ObjectDescription.USER_CHANGED)));
			properties.put(ObjectProperty.userdefinedattribute, valueMapper.map(ObjectProperty.userdefinedattribute, objDesc.getValueAsString(ObjectDescription.USER_DEFINED_ATTRIBUTE)));
			
			// With a null attribute, or one that is neither source file nor data file, the
			// EXTENDED_ATTRIBUTE value put above stays in place.
			if (this.object.getAttribute() != null)
			{
				if (this.object.getAttribute().equals(IRemoteObject.Attribute.sourcefile)) {
					// HashMap.put overwrites the attribute entry, so for a source file the enum's
					// attr() value, still run through the mapper, replaces the value read from the
					// description.
					properties.put(ObjectProperty.attribute, valueMapper.map(ObjectProperty.attribute, IRemoteObject.Attribute.sourcefile.attr()));
				}
				else if (this.object.getAttribute().equals(IRemoteObject.Attribute.datafile)) {
					properties.put(ObjectProperty.attribute, valueMapper.map(ObjectProperty.attribute, IRemoteObject.Attribute.datafile.attr()));				
				}
			}

			// Records that this entry holds values fetched by this job; it is put last so nothing
			// above can overwrite it.
			properties.put(ObjectProperty.notloaded, Boolean.FALSE);
			
			// The store is filled before the event goes out, so subscribers handling the event can
			// already read the properties.
			objectPropertiesStore.put(object, properties);

			Map<String, Object> map = new HashMap<String, Object>();
			// Same event topic and payload keys as the member loader, so one subscriber handles
			// object and member descriptions alike.
			map.put(IEventBroker.DATA, object);
			map.put("connection", object.getConnection().getName());
			map.put("path", object.getPath());
			eventBroker.post("synetia/ui/loader/description/loaded", map);

			// Logged only on success; the failure path logs through error instead.
			this.logger.debug(Option.general, "Ending Eclipse Job: " + this.getName());
			return new Status(IStatus.OK, "synetia.services", "Finished loading of object description of " + object.getName() + ".");
		}
		catch (Exception e)
		{
			// Logging the full exception keeps the stack trace, which the status message alone
			// would lose.
			this.logger.error(e.getMessage(), e);
			// If the exception has no message, MessageFormat inserts the text "null" for the
			// cause.
			return new Status(IStatus.ERROR, "synetia.services", MessageFormat.format("Error during loading of object description of {0}. Cause: {1}", object.getName(), e.getMessage()), e);
		}
	}
	
}
