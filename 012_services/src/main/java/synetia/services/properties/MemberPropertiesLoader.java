/*
 * Runs as an Eclipse background job that reads the IBM i member description of the injected remote
 * object, passes eleven description fields through MemberPropertyValueMapper into a property map,
 * stores that map under the object and posts a "description loaded" event. The three injected
 * fields are set only when the job is built through dependency injection; a job made with the
 * plain constructor has them null and run fails. All work happens inside run, and the order is
 * always fetch, then store, then notify.
 */
package synetia.services.properties;

import com.ibm.as400.access.MemberDescription;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import synetia.common.model.IRemoteObject;
import synetia.services.api.IObjectPropertiesStore;
import synetia.services.api.ObjectProperty;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.services.events.IEventBroker;

public class MemberPropertiesLoader extends Job {

	@Inject
	private IEventBroker eventBroker;

	@Inject
	private IObjectPropertiesStore objectPropertiesStore;

	@Inject
	private IRemoteObject object;

	private MemberPropertyValueMapper valueMapper;

	public MemberPropertiesLoader()
	{
		// Fixed job name shown in progress views; unlike ObjectPropertiesLoader it does not add
		// the object's name.
		super("Retrieving member description information");
		// LONG priority tells the Eclipse job scheduler that this is long-running remote work, so
		// shorter jobs are preferred ahead of it.
		this.setPriority(Job.LONG);
		this.valueMapper = new MemberPropertyValueMapper();
	}

	@Override
	public IStatus run(IProgressMonitor monitor) {
		try
		{
			MemberDescription memberDesc = new MemberDescription(object.getConnection().getSystem(), object.getPath());
			// refresh retrieves all values from the system in one request, so the getValue calls
			// below read from that result.
			memberDesc.refresh();

			// Values come from getValue, so they keep their raw typed form, such as dates or
			// numbers, rather than being turned into text.
			Map<ObjectProperty, Object> properties = new HashMap<ObjectProperty, Object>();
			properties.put(ObjectProperty.changedate, valueMapper.map(ObjectProperty.changedate, memberDesc.getValue(MemberDescription.CHANGE_DATE_AND_TIME)));
			properties.put(ObjectProperty.creationdate, valueMapper.map(ObjectProperty.creationdate, memberDesc.getValue(MemberDescription.CREATION_DATE_TIME)));
			properties.put(ObjectProperty.lastuseddate, valueMapper.map(ObjectProperty.lastuseddate, memberDesc.getValue(MemberDescription.DATE_LAST_USED)));
			properties.put(ObjectProperty.filename, valueMapper.map(ObjectProperty.filename, memberDesc.getValue(MemberDescription.FILE_NAME)));
			properties.put(ObjectProperty.library, valueMapper.map(ObjectProperty.library, memberDesc.getValue(MemberDescription.LIBRARY_NAME)));
			properties.put(ObjectProperty.name, valueMapper.map(ObjectProperty.name, memberDesc.getValue(MemberDescription.MEMBER_NAME)));
			properties.put(ObjectProperty.textdescription, valueMapper.map(ObjectProperty.textdescription, memberDesc.getValue(MemberDescription.MEMBER_TEXT_DESCRIPTION)));
			properties.put(ObjectProperty.daysused, valueMapper.map(ObjectProperty.daysused, memberDesc.getValue(MemberDescription.NUMBER_OF_DAYS_USED)));
			properties.put(ObjectProperty.restoredate, valueMapper.map(ObjectProperty.restoredate, memberDesc.getValue(MemberDescription.RESTORE_DATE_AND_TIME)));
			properties.put(ObjectProperty.savedate, valueMapper.map(ObjectProperty.savedate, memberDesc.getValue(MemberDescription.SAVE_DATE_AND_TIME)));
			properties.put(ObjectProperty.attribute, valueMapper.map(ObjectProperty.attribute, memberDesc.getValue(MemberDescription.SOURCE_TYPE)));

			// The map is stored before the event is posted, so a subscriber reacting to the event
			// already finds the properties in the store.
			objectPropertiesStore.put(object, properties);

			Map<String, Object> map = new HashMap<String, Object>();
			// The event carries the object itself plus its connection name and path, so
			// subscribers can filter on either without reaching into the object.
			map.put(IEventBroker.DATA, object);
			map.put("connection", object.getConnection().getName());
			map.put("path", object.getPath());
			eventBroker.post("synetia/ui/loader/description/loaded", map);

			return new Status(IStatus.OK, "synetia.services", "Finished loading of member description of " + object.getName() + ".");
		}
		catch (Exception e)
		{
			// Any failure, such as a connection error or the refresh throwing, ends here, so
			// nothing is stored and no event is posted, and the cause travels in the ERROR status.
			return new Status(IStatus.ERROR, "synetia.services", "Error during loading of member description of " + object.getName() + ".", e);
		}
	}

}
