package synetia.services.properties;

import com.thoughtworks.xstream.io.xml.StaxDriver;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import synetia.common.debug.Debug;
import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;
import synetia.extra.xstream.XStream;
import synetia.services.api.IObjectPropertiesStore;
import synetia.services.api.ObjectProperty;
import synetia.services.debug.Option;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.osgi.framework.Bundle;
import org.osgi.service.event.Event;

/**
 * Storage space for properties of remote objects. The properties are stored as XML files in the
 * bundle's state location next to a directory structure that resembles the remote object tree
 * structure.
 */
public class ObjectPropertiesStore implements IObjectPropertiesStore {

	private Debug logger = Debug.getInstance();

	@Inject
	private IEclipseContext context;

	/*
	 * The location of the object properties store in the file system.
	 */
	private IPath bundleStateLocation;

	/*
	 * The suffix used for property files.
	 */
	private static final Object OBJECT_PROPERTIES_FILENAME_SUFFIX = ".properties";

	@PostConstruct
	public void init() {
		Bundle bundle = Platform.getBundle("synetia.services");
		this.bundleStateLocation = Platform.getStateLocation(bundle);
	}

	/*
	 * Saves object description in a file in the properties places (bundle's state location) that is named after the object's
	 * fully qualified object path.
	 * The directory structure in the properties place resembles the object tree structure.
	 * 
	 * (non-Javadoc)
	 * @see synetia.services.api.IObjectPropertiesStore#put(synetia.common.model.IRemoteObject, java.util.Map)
	 */
	@Override
	public synchronized void put(IRemoteObject object, Map<ObjectProperty, Object> objectProperties) {

		// Delete the properties file if it exists and it is out-dated, i.e.
		// when the change dates (rawchangedate) do not represent the same date.
		// For streamfiles, we compare the change date property.
		File propertiesFile = getObjectPropertiesFile(object);
		// When the file exists, a notloaded marker forces a rewrite; otherwise the stored change
		// date decides whether the file is reused or replaced.
		if (propertiesFile.exists()) {
			Object notloaded = objectProperties.get(ObjectProperty.notloaded);

			// Special treatment for calling the put method for an object that failed to load
			// object properties in the first place.
			if (notloaded != null && ((Boolean) notloaded).equals(Boolean.TRUE)) {
				// A file written for an object whose properties failed to load is always replaced,
				// whatever its change date.
				propertiesFile.delete();
			} else {
				Map<ObjectProperty, Object> existingObjectProperties = this.load(propertiesFile);
				boolean unreadable = existingObjectProperties == null;
				if (unreadable)
					existingObjectProperties = Collections.emptyMap();
				// Objects with a rawchangedate are compared by that key; stream files carry only
				// changedate, so that key is compared instead.
				Object raChangeDate = objectProperties.get(ObjectProperty.rawchangedate);
				Object existingChangeDate;
				if (raChangeDate == null) {
					// Note: For streamfiles, we use their change date.
					raChangeDate = objectProperties.get(ObjectProperty.changedate);
					existingChangeDate = existingObjectProperties.get(ObjectProperty.changedate);
				} else {
					raChangeDate = objectProperties.get(ObjectProperty.rawchangedate);
					existingChangeDate = existingObjectProperties.get(ObjectProperty.rawchangedate);
				}
				// Objects.equals treats two missing dates as equal, so a map without either date
				// key can still keep the stored file.
				if (!unreadable && Objects.equals(raChangeDate, existingChangeDate)) {
					// An equal date only keeps the stored file when the new map also holds
					// rawcreationdate; any other map replaces it.
					if (objectProperties.containsKey(ObjectProperty.rawcreationdate)) {
						// It is OK, we can skip persisting answer - the file we have stored is good.
						return;
					}
					propertiesFile.delete();
				} else {
					propertiesFile.delete();
				}
			}
		}
		// Connection directories are created on first write; without them createNewFile would fail
		// and store would only log the error.
		if (!propertiesFile.getParentFile().exists())
			propertiesFile.getParentFile().mkdirs();
		// Runs inside the synchronized put, so two loaders writing the same object cannot
		// interleave the delete and the write.
		store(objectProperties, propertiesFile);
	}

	/**
	 * Write errors are logged, not thrown, so callers cannot tell whether the file was written.
	 * The writer is closed only on success.
	 */
	private void store(Map<ObjectProperty, Object> objectProperties, File propertiesFile) {
		try {
			// The stream truncates an existing file anyway; createNewFile only matters when the
			// file is absent.
			propertiesFile.createNewFile();
			OutputStreamWriter bw = new OutputStreamWriter(new FileOutputStream(propertiesFile), "UTF-8");
			XStream xStream = new XStream(createSerializationDriverInstance());
			// The bundle's own class loader lets XStream resolve ObjectProperty and the value
			// types inside an OSGi runtime.
			xStream.setClassLoader(getClass().getClassLoader());
			xStream.toXML(objectProperties, bw);
			bw.close();
		} catch (Exception e) {
			logger.error(Option.loading,
					"Could not write object properties to " + propertiesFile.getAbsolutePath() + ". Error: "
							+ e.getMessage());
		}
	}

	/**
	 * Creates the StAX driver used to read and write the properties files.
	 */
	private StaxDriver createSerializationDriverInstance() {
		return new StaxDriver();
	}
	/* 
	 * TODO: This can also tell us that properties are available, but they do not 
	 * contain the properties passed as parameter and therefore need updating.
	 * 
	 * (non-Javadoc)
	 * @see synetia.services.api.IObjectPropertiesStore#contains(synetia.common.model.IRemoteObject, java.util.Map)
	 */
	@Override
	public boolean contains(IRemoteObject object, Map<ObjectProperty, Object> objectProperties) {
		// Only checks that the file exists; the passed properties are not compared.
		File propertiesFile = getObjectPropertiesFile(object);
		if (propertiesFile.exists())
			return true;
		return false;
	}

	@Override
	public void remove(IRemoteObject object) {
		final File propertiesFile = this.getObjectPropertiesFile(object);

		if (propertiesFile != null) {
			propertiesFile.delete();
		}

	}

	/**
	 * Returns the absolute file system path (as {@link File}) of properties files saved for the object
	 * represented by <tt>objectDescription</tt>.
	 * @param objectDescription The object for which the properties file is to be created.
	 */
	private File getObjectPropertiesFile(IRemoteObject objectDescription) {

		// Layout: <state>/objectdescriptions/<connection name>/<encoded path>.properties, so equal
		// paths on different connections stay apart.
		IPath objectPropertiesFile = bundleStateLocation.append("objectdescriptions") // directory for persisted properties
				.append(objectDescription.getConnection().getName()) // that is identified by the connection
				.append(composeObjectPropertiesFileName(objectDescription)); // and an encoded object path for the file name
		return objectPropertiesFile.toFile();
	}

	/**
	 * Gets the object's IFS path and prepares it for use as a file name by factoring out slashes and
	 * appending the suffix {@link ObjectPropertiesStore#OBJECT_PROPERTIES_FILENAME_SUFFIX} to make sure
	 * that we can distinguish properties file from other file types stored in the bundle location.
	 * @param objectDescription The object description whose properties are saved in the file to be created.
	 * @return The file name as a String.
	 */
	private String composeObjectPropertiesFileName(IRemoteObject objectDescription) {
		// Every "/" becomes "#", so a path like /QSYS.LIB/A.LIB/B.FILE gives the file name
		// #QSYS.LIB#A.LIB#B.FILE.properties.
		String withoutSlashes = objectDescription.getPath().replaceAll("/", "#");
		String fileName = withoutSlashes + OBJECT_PROPERTIES_FILENAME_SUFFIX;
		return fileName;
	}

	@Override
	public Map<ObjectProperty, Object> get(IRemoteObject object) {
		return this.get(object, false);
	}

	@Override
	public Map<ObjectProperty, Object> get(final IRemoteObject object, boolean waitForPropertiesToBeLoaded) {
		// Stays null when no file exists yet or when the file cannot be parsed.
		Map<ObjectProperty, Object> objectProperties = null;

		logger.debug(Option.loading, "Getting object properties for " + object.getName() + "." + object.getAttribute());

		File propertiesFile = getObjectPropertiesFile(object);
		if (propertiesFile != null) {
			if (!propertiesFile.exists()) {
				// A missing file schedules a background load and this call returns null; callers
				// must retry later or use the event that follows.
				loadRemoteObjectDescription(object, false);
			} else {
				objectProperties = load(propertiesFile);
			}
		}
		// Waiting only happens when a file exists; a missing file still returns null even when
		// waiting is requested.
		if (objectProperties != null && waitForPropertiesToBeLoaded) {
			Object notloaded = objectProperties.get(ObjectProperty.notloaded);
			// Identity comparison works only when the stored value is the canonical Boolean.TRUE
			// instance.
			if (notloaded == Boolean.TRUE) {
				// Load synchronously and read the refreshed file.
				loadRemoteObjectDescription(object, waitForPropertiesToBeLoaded);
				// The loader has just rewritten the file synchronously through put, so reading it
				// again picks up the fresh values.
				objectProperties = load(propertiesFile);
			}
		}
		return objectProperties;
	}

	@Override
	public Map<ObjectProperty, Object> fetch(final IRemoteObject object) {
		// We need this context just to pass an additional reference to an IRemoteObject instance.
		IEclipseContext localContext = EclipseContextFactory.create();
		localContext.set(IRemoteObject.class, object);

		IStatus status;
		// Only members get their own loader here; stream files and other objects both use
		// ObjectPropertiesLoader.
		if (object instanceof SourceMember) {
			MemberPropertiesLoader loader = ContextInjectionFactory.make(MemberPropertiesLoader.class, context,
					localContext);
			status = loader.run(new NullProgressMonitor());
		} else {
			ObjectPropertiesLoader loader = ContextInjectionFactory.make(ObjectPropertiesLoader.class, context,
					localContext);
			status = loader.run(new NullProgressMonitor());
		}
		// On success the loader has already stored the file, so get returns it without starting
		// another load.
		if (status.isOK()) {
			return get(object);
		} else {
			throw new RuntimeException(
					"The properties for " + object.getName() + " could not be retrieved from the server.");
		}
	}

	@Override
	public void update(final IRemoteObject object) {
		loadRemoteObjectDescription(object, false);
	}

	/*
	 * TODO: Check whether such loading type of properties loading is already in progress.
	 */
	private void loadRemoteObjectDescription(IRemoteObject objectDescription, boolean returnCompleted) {

		// Objects under QTEMP.LIB are never loaded, so their get calls keep returning null.
		if (objectDescription.getPath().contains("QTEMP.LIB")) {
			return;
		}
		logger.debug(Option.loading,
				"Determining type of properties to load (object or member) for " + objectDescription.getName());

		// We need this context just to pass an additional reference to an IRemoteObject instance.
		IEclipseContext localContext = EclipseContextFactory.create();
		localContext.set(IRemoteObject.class, objectDescription);

		if (objectDescription instanceof SourceMember) {
			MemberPropertiesLoader loader = ContextInjectionFactory.make(MemberPropertiesLoader.class, context,
					localContext);
			// True runs the loader in the calling thread; false schedules it as a job and returns
			// at once.
			if (returnCompleted)
				loader.run(new NullProgressMonitor());
			else
				loader.schedule();
		} else if (objectDescription instanceof StreamFile) {
			StreamFilePropertiesLoader loader = ContextInjectionFactory.make(StreamFilePropertiesLoader.class, context,
					localContext);
			if (returnCompleted)
				loader.run(new NullProgressMonitor());
			else
				loader.schedule();
		} else {
			ObjectPropertiesLoader loader = ContextInjectionFactory.make(ObjectPropertiesLoader.class, context,
					localContext);
			if (returnCompleted)
				loader.run(new NullProgressMonitor());
			else
				loader.schedule();
		}
	}

	@SuppressWarnings("unchecked")
	private Map<ObjectProperty, Object> load(File propertiesFile) {

		final XStream xStream = new XStream(createSerializationDriverInstance());
		xStream.setClassLoader(getClass().getClassLoader());
		// Placeholder logged if reading the file fails before any XML is read.
		String xml = "empty";
		try {
			xml = toString(propertiesFile);
			Map<ObjectProperty, Object> objectPropertiesMap = (Map<ObjectProperty, Object>) xStream.fromXML(xml);
			return objectPropertiesMap;
		} catch (Exception e) {
			logger.error("Could not read object description properties file " + propertiesFile.getAbsolutePath()
					+ ". Error: ", e);
			logger.error("XML we tried to parse is " + xml, e);
		}
		// Unreadable or malformed files give null rather than an exception.
		return null;
	}

	/**
	 * Line breaks are dropped while joining lines, which the XML parser accepts between elements.
	 */
	private String toString(File pFile) throws IOException {
		InputStreamReader reader = new InputStreamReader(new FileInputStream(pFile), "UTF-8");

		try (BufferedReader br = new BufferedReader(reader)) {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		}
	}

	@Override
	public void update(IRemoteObject object, ObjectProperty key, Object value) {
		// get returns null when no file exists yet, in which case a new map is started.
		Map<ObjectProperty, Object> properties = this.get(object);
		if (properties == null)
			properties = new HashMap<>();
		properties.put(key, value);
		File propertiesFile = this.getObjectPropertiesFile(object);
		// Writes straight over the file, bypassing the change date check in put.
		this.store(properties, propertiesFile);

	}

	@Inject
	@Optional
	public void notifiedObjectDeleted(@UIEventTopic("synetia/object/deleted") Event event) {
		// The deleted object arrives in the standard e4 data property.
		IRemoteObject object = (IRemoteObject) event.getProperty("org.eclipse.e4.data");
		this.remove(object);
	}

	@Inject
	@Optional
	public void notifiedObjectRenamed(@EventTopic("synetia/object/renamed") Event event) {
		IRemoteObject oldObject = (IRemoteObject) event.getProperty("old.object");
		// The old file is removed before loading, so stale properties never remain under the old
		// path.
		this.remove(oldObject);
		IRemoteObject newObject = (IRemoteObject) event.getProperty("new.object");
		// Waits only when a stored file exists; otherwise the load runs in the background.
		this.get(newObject, true);
	}

	@Inject
	@Optional
	public void notifiedMemberRenamed(@EventTopic("synetia/member/renamed") Event event) {
		IRemoteObject oldMember = (IRemoteObject) event.getProperty("old.member");
		this.remove(oldMember);
		SourceMember newMember = (SourceMember) event.getProperty("new.member");
		this.get(newMember, true); // the properties of the new source member need to be loaded
	}

	@Inject
	@Optional
	public void notifiedMemberMoved(@EventTopic("synetia/member/moved") Event event) {
		IRemoteObject oldMember = (IRemoteObject) event.getProperty("old.member");
		this.remove(oldMember);
		IRemoteObject newMember = (IRemoteObject) event.getProperty("new.member");
		// Moved members are reloaded in the background, so their properties appear asynchronously.
		loadRemoteObjectDescription(newMember, false);
	}

	@Inject
	@Optional
	public void notifiedObjectUpdated(@EventTopic("synetia/object/updated") Event event) {
		IRemoteObject object = (IRemoteObject) event.getProperty("org.eclipse.e4.data");
		// Updates always trigger a fresh load; put then replaces the file when the change date
		// differs.
		loadRemoteObjectDescription(object, false);
	}

	@Inject
	@Optional
	public void notifiedMemberUpdated(@EventTopic("synetia/member/updated") Event event) {
		SourceMember member = (SourceMember) event.getProperty("org.eclipse.e4.data");
		loadRemoteObjectDescription(member, false);
	}

}
