package synetia.ui.explorer.filter;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;
import java.util.stream.Collectors;

import synetia.common.debug.Debug;
import synetia.i18n.Messages;
import synetia.ui.Constants;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONArray;

/**
 * Filter manager manages list of Filters and saving and reading filters from Preference store.
 *
 */
@Creatable
@Singleton
public class FilterManager {

	/**
	 * Logger instance
	 */
	Debug log = Debug.getInstance();

	 
	
    /**
	 * Key for storing the last selected filter name
	 */
	public final static String KEY_LAST_SELECTED_FILTER = Filter.class.getName() + ".lastselected";

    /**
     * Event broker for posting filter changed events
     */
	@Inject IEventBroker eventBroker;
	
	/**
	 * Gets list of saved filters from Preference store
	 * @return
	 */
	public List<Filter> getFilters ()
	{
		List<Filter> result = new ArrayList<Filter>();
		try
		{
			for (String key : InstanceScope.INSTANCE.getNode(Constants.FILTER_NODE).keys())
			{
				// The key is also passed as the default value. A missing or unparsable entry
				// therefore yields null, and that key is only printed.
				Filter filter = createFromJSON(InstanceScope.INSTANCE.getNode(Constants.FILTER_NODE).get(key, key));
				if (filter != null)
				{
					filter.setManager(this);
					result.add(filter);
				} 
				else
					System.out.println(key);
			}
		}
		catch (Exception e)
		{
			Constants.LOG.error(e.getMessage(), e); 
		}

		// When nothing is stored, or reading fails, the built-in source-file filter is returned;
		// it is not saved until something else writes the store.
		if (result.isEmpty())
			return getBaseFilters();
		else
			return result;
	}

	/**
	 * Saves filters to Preference store
	 * @param pFilters
	 */
	public void saveFilters (List<Filter> pFilters)
	{
		try
		{
			// Clears every stored key first, so the list passed in becomes the complete stored
			// set. Filters are keyed by name, so a later duplicate name overwrites an earlier one.
			for (String key : InstanceScope.INSTANCE.getNode(Constants.FILTER_NODE).keys())
				InstanceScope.INSTANCE.getNode(Constants.FILTER_NODE).remove(key);

			for (Filter filter : pFilters)
			{
				String json = toJSON(filter);
				// A filter that fails to serialize is dropped from the store.
				if (json != null)
					InstanceScope.INSTANCE.getNode(Constants.FILTER_NODE).put(filter.getName(), json);
			}
			InstanceScope.INSTANCE.getNode(Constants.FILTER_NODE).flush();
		}
		catch (Exception e)
		{
			Constants.LOG.error(e.getMessage(), e); 
		}
	}

	/**
	 * Converts Filter to JSON
	 * @param pFilter
	 * @return
	 */
	public String toJSON (Filter pFilter)
	{
		ObjectMapper mapper = new ObjectMapper();
		try
		{
			return mapper.writeValueAsString(pFilter);
		}
		catch (Exception e)
		{
			Constants.LOG.error(e.getMessage(), e); 
		}
		return null;
	}

	/**
	 * Creates Filter from JSON
	 * @param pFilterJSon
	 * @return
	 */
	public static Filter createFromJSON (final String pFilterJSon)
	{
		ObjectMapper mapper = new ObjectMapper();
		try
		{
			return mapper.readValue(pFilterJSon, Filter.class);
		}
		catch (Exception e)
		{
			Constants.LOG.error(e.getMessage(), e); 
		}
		return null;
	}

	/**
	 * Gets the default filters used when none are saved
	 * @return
	 */
	private List<Filter> getBaseFilters ()
	{
		List<Filter> result = new ArrayList<Filter>();
		Filter filter = new Filter();
		filter.setManager(this);
		filter.setName(Messages.FilterManager_src_files);
		filter.setSelectSourceFiles(true);
		result.add(filter);

		return result;
	}

	/**
	 * Gets named filter from Filter list
	 * @param pFilterName
	 * @return
	 */
	public Filter getFilter (String pFilterName)
	{
		// Reads the store on every call, so the returned filter is a new instance each time.
		for (Filter filter : getFilters())
			if (Objects.equals(filter.getName(), pFilterName))
				return filter;
		return null;
	}

	/**
	 * Add filter to list
	 * @param pFilter
	 */
	public void addFilter (Filter pFilter)
	{
		// Removes any filter with the same name before adding, so an added filter replaces the old
		// one and moves to the end of the list.
		List<Filter> filters = getFilters();
		if (filters.contains(pFilter))
			filters.remove(pFilter);
		filters.add(pFilter);
		saveFilters(filters);
	}

	/**
	 * Exports filters to JSON file
	 * @param pShell
	 */
	public void exportFilters (Shell pShell)
	{
		FileDialog d = new FileDialog(pShell);
		d.setFilterExtensions(new String[] { "*.json" });
		d.setOverwrite(true);
		String file = d.open();
		if (file != null)
		{
			// Appends the extension when the chosen name lacks it, so export always writes a .json
			// file.
			if (!file.toLowerCase().endsWith(".json"))
				file = file + ".json";
			File outFile = new File(file);
			
			try (FileOutputStream fos = new FileOutputStream(outFile))
			{
				JSONArray array = new JSONArray();
				// Each array element is a JSON string holding one filter, not a nested object;
				// import reads the same form back.
				for (Filter filter : getFilters())
					array.put(toJSON(filter));

				fos.write(array.toString().getBytes());
				MessageDialog.openConfirm(pShell, Messages.FilterManager_saved_fltrs, MessageFormat.format(Messages.FilterManager_save_cnfrm, getFilters().size(), file));
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
			}
		}
	}


	/**
	 * Imports filters from JSON file
	 * @param pShell
	 */
	public void importFilters (Shell pShell)
	{
		FileDialog d = new FileDialog(pShell);
		d.setFilterExtensions(new String[] { "*.json" });
		d.setOverwrite(false);
		String file = d.open();
		if (file != null)
		{
			File inFile = new File(file);
			StringBuffer data = new StringBuffer();
			try (Scanner scanner = new Scanner(inFile))
			{
				while (scanner.hasNextLine())
					data.append(scanner.nextLine());
				JSONArray array = new JSONArray(data.toString());
				
				boolean confirm = MessageDialog.openConfirm(pShell, Messages.FilterManager_rplce_fltrs, MessageFormat.format(Messages.FilterManager_rplce_cnfrm, getFilters().size(), array.length()));
								
				if (confirm)
				{
					// Existing filters are only deleted after the user confirms. Each delete and
					// add rewrites the store.
					getFilters().forEach(filter -> deleteFilter(filter));					
					for (int i = 0; i < array.length(); i++)
					{
						// createFromJSON returns null on bad input, and addFilter then stores no
						// usable filter.
						Filter filter = createFromJSON(array.get(i).toString());
						addFilter(filter);
					}
				}

			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
			}
		}
	}


	/**
	 * Deletes filter from list and the preference store
	 * @param pFilter
	 */
	public void deleteFilter (Filter pFilter)
	{
		List<Filter> filters = getFilters();
		if (filters.contains(pFilter))
			filters.remove(pFilter);
		saveFilters(filters);
	}


	/**
	 * Gets the sorted filter names
	 * @return
	 */
	public String[] getFilterNames ()
	{
		List<Filter> filters = getFilters();
		String[] result = new String[filters.size()];
		for (int i = 0;i < result.length;i++)
			result[i] = filters.get(i).getName();
		Arrays.sort(result);
		return result;
	}

	/**
	 * Notify list of listeners that filters have been changed
	 */
	public void notifyListeners ()
	{
		// Posts asynchronously on the filter-changed topic; the payload carries no data.
		eventBroker.post("synetia/ui/filter/changed", new Object());
	}

	
	/**
	 * Get list of active filters
	 * @return
	 */
	public List<Filter> getActiveFilters ()
	{
		return getFilters().stream().filter(filter -> filter.isActive()).collect(Collectors.toList());
	}

	
	/**
	 * Get active filters by type
	 * @param pIFSFilters true means IFS filters will be returned, false means Library filters will be returned
	 * @return
	 */
	public List<Filter> getActiveFilters (boolean pIFSFilters)
	{
		return getFilters().stream().filter(filter -> filter.isActive() && filter.isIfs() == pIFSFilters).collect(Collectors.toList());
	}


	/**
	 * Get sorted list of filter groups (the part before " / " of filter names with exactly one separator)
	 * @return
	 */
	public List<String> getFilterGroups ()
	{
		ArrayList<String> result = new ArrayList<>();
		getFilters().forEach(f -> {
			// Only names with exactly one " / " have a group, e.g. "Team / Sources" gives "Team".
			// "A / B / C" gives none.
			String[] split = f.getName().split(" / ");
			if (split.length == 2)
				if (!result.contains(split[0]))
					result.add(split[0]);
		});
		
		// Groups are sorted without regard to case.
		result.sort((s1, s2) -> s1.toLowerCase().compareTo(s2.toLowerCase()));
		return result;
	}

	
}
