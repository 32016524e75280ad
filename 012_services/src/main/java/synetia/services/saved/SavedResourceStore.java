package synetia.services.saved;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import synetia.common.EditorInputUriUtil;
import synetia.services.api.ISavedResourceStore;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * This class is responsible for storing recently opened/edited resources. These
 * resources are contained in a list and are used to list files easily. Saved
 * resources is limited to 10 entries. The resources are persisted/stored in a
 * text file in the bundle state location.
 * 
 * The add(String) method is doing the adding and storing.
 *
 */
public class SavedResourceStore implements ISavedResourceStore, EventHandler {

	//Max items that can be added to list
	private static final int MAX_RESOURCES = 10;

	/**
	 * Newest entry first; add() keeps at most MAX_RESOURCES unique URIs in this order.
	 */
	private LinkedList<String> resources = new LinkedList<>();
	
	private IPath bundleStateLocation;
	private LogService logger;
	
	/**
	 * The state location must be set before load(), since getFile() builds its path from it.
	 */
	void activate() {
		Bundle bundle = Platform.getBundle("synetia.services");
		bundleStateLocation = Platform.getStateLocation(bundle);
		load();
	};


	public void bindLogService(LogService logger) {
		this.logger = logger;
	}
	public void unbindLogService(LogService logger) {
		this.logger = null;
	}

	//Read file with all resource names
	private void load() {
		File file = getFile();
		try {
			// On first start the file is created empty, so the list starts empty and not with an
			// error.
			if (!file.exists()) {
				file.createNewFile();
			}
			FileReader in = new FileReader(file);
			List<String> lines = IOUtils.readLines(in);
			// Lines are appended as read, with no dedup or size cap, so a hand-edited file can
			// hold more than MAX_RESOURCES.
			resources.addAll(lines);
		} catch (Exception e) {
			// If the logger is unbound when load fails, this call throws a NullPointerException.
			logger.log(LogService.LOG_ERROR, "Could not load saved resources.", e);
		}
	}
	
	//Storing saved resources to file
	private void persist() {
		File file = getFile();
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
			// Entries are joined with "\n" and no trailing newline; load() splits on lines, so the
			// order round-trips.
			String data = String.join("\n", resources);
			FileWriter out = new FileWriter(file);
			IOUtils.write(data, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			logger.log(LogService.LOG_ERROR, "Could not store saved resources.", e);
		}
	}
	
	//File to read/write in
	private File getFile() {
		return bundleStateLocation.append("synetia.services.saved.txt").toFile();
	}

	//Simple listing of all saved resources (URIs)
	@Override
	public List<String> list() {
		// A read-only view over the live list, so callers see later add() calls.
		return Collections.unmodifiableList(resources);
	}
	
	/**
	 * Moves the resource to the front of the list (adding it if not present),
	 * drops the oldest entry beyond the limit and stores the list to file.
	 */
	@Override
	public void add(String url) {
		// Removing first makes a repeat URL move to the front instead of being listed twice.
		resources.remove(url);
		resources.addFirst(url);
		// Only one entry can be over the limit after a single add, so one removeLast is enough.
		if (resources.size() > MAX_RESOURCES) {
			resources.removeLast();
		}
		persist();
	}
	
	/**
	 * Handler for a member opened/edited event carrying the connection and
	 * member path.
	 */
	@Override
	public void handleEvent(Event event) { 
		// Both properties must be present; a missing one throws a NullPointerException here.
		String connection = event.getProperty("connection").toString();
		String ifsPath = event.getProperty("memberPath").toString();
		this.add(EditorInputUriUtil.buildInputUri(connection, ifsPath));
	}
}
