package synetia.ui.explorer.filter;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import synetia.common.debug.Debug;

/**
 * This class holds filter data for Import Filter function. 
 *
 */
public class Filter {

	/**
	 * Filter name;
	 */
	private String	name = "";

	/**
	 * List of sources file directory filters
	 */
	private String[] directories = new String[0];

	/**
	 * List of source file extensions
	 */
	private String[] extensions = new String[0];

	
	/**
	 * List of libs (libnam/ or libnam/lib* for libs starting with lib
	 * Filter is selected in Import Filter dialog
	 */
	private String[] libraries = new String[0];

	/**
	 * List of objectnames or generic object names (PGM*)
	 * Filter is selected in Import Filter dialog
	 */
	private String[] objects = new String[0];

	/**
	 * List of object types or generic object types (*PGM)
	 * Filter is selected in Import Filter dialog
	 */
	private String[] objectTypes = new String[0];

	/**
	 * List of object attributes (RPGLE)
	 * Filter is selected in Import Filter dialog
	 */
	private String[] objectAttributes = new String[0];

	/**
	 * List of lib(member) source filters
	 */
	private String[] members = new String[0];

	/**
	 * List of source types
	 */
	private String[] memberTypes = new String[0];

	/**
	 * Flag to indicate whether Filter selects source files and their directories only
	 */
	boolean fSelectSourceFiles = false;

	/**
	 * Filter is active
	 */
	boolean active = false;

	/**
	 * Filter is IFS directory filter
	 */
	boolean ifs = false;

	/**
	 * Filter manager
	 */
	@JsonIgnore
	private FilterManager manager;
	
    /**
     * Excluded from JSON so the logger is not serialized into the stored filter.
     */
    @JsonIgnore
	@SuppressWarnings("unused")
	Debug log = Debug.getInstance();

	/**
	 * Set the filter manager
	 * @param pManager
	 */
	public void setManager (FilterManager pManager)
	{
		manager = pManager;
	}

	/**
	 * Gets the filter name
	 * @return
	 */
	public String getName ()
	{
		return name;
	}

	/**
	 * Set the filter name
	 * @param pName
	 */
	public void setName (String pName)
	{
		name = pName;
	}

	/**
	 * get list of directory filters
	 * @return
	 */
	public String[] getDirectories ()
	{
		return directories;
	}

	/**
	 * set list of directory filters
	 * @param pDirectories
	 */
	public void setDirectories (String[] pDirectories)
	{
		directories = pDirectories;
	}

	/**
	 * get array of library filters
	 * @return
	 */
	public String[] getLibraries ()
	{
		return libraries;
	}

	/**
	 * set library filters
	 * @param pLibraries
	 */
	public void setLibraries (String[] pLibraries)
	{
		libraries = pLibraries;
	}

	/**
	 * Get list of object filters
	 * @return
	 */
	public String[] getObjects ()
	{
		return objects;
	}

	/**
	 * Set list of object filters
	 * @param pObjects
	 */
	public void setObjects (String[] pObjects)
	{
		objects = pObjects;
	}

	/**
	 * Get list of objecttype filters
	 * @return
	 */
	public String[] getObjectTypes ()
	{
		return objectTypes;
	}

	/**
	 * Set list of object type filters
	 * @param pObjectTypes
	 */
	public void setObjectTypes (String[] pObjectTypes)
	{
		objectTypes = pObjectTypes;
	}

	/**
	 * Get list of lib/source filters
	 * @return
	 */
	public String[] getMembers ()
	{
		return members;
	}

	/**
	 * Set list of lib/source filters
	 * @param pMembers
	 */
	public void setMembers (String[] pMembers)
	{
		members = pMembers;
	}

	/**
	 * Flag wether to select source files and their directories only
	 * @return
	 */
	public boolean isSelectSourceFiles ()
	{
		return fSelectSourceFiles;
	}

	/**
	 * flag wether to select source files and their directories only
	 * @param pSelectSourceFile
	 */
	public void setSelectSourceFiles (boolean pSelectSourceFile)
	{
		fSelectSourceFiles = pSelectSourceFile;
	}

	/**
	 * set object attributes
	 * @param pObjectAttributes
	 */
	public void setObjectAttributes (String[] pObjectAttributes)
	{
		this.objectAttributes = pObjectAttributes;
	}

	/**
	 * get object attributes
	 * @return
	 */
	public String[] getObjectAttributes ()
	{
		return objectAttributes;
	}

	/**
	 * set member type filters
	 * @param pMemberTypes
	 */
	public void setMemberTypes (String[] pMemberTypes)
	{
		this.memberTypes = pMemberTypes;
	}

	/**
	 * get member type filters
	 * @return
	 */
	public String[] getMemberTypes ()
	{
		return memberTypes;
	}

	/**
	 * set whether filter is active.
	 * @param pActive
	 */
	public Filter setActive (boolean pActive)
	{
		// Returns this so calls can be chained, e.g. filter.setActive(true).save().
		active = pActive;
		return this;
	}

	/**
	 * checks whether filter is active.
	 */
	public boolean isActive ()
	{
		return active;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode ()
	{
		// Only the name is hashed, consistent with equals; two filters with the same name are one
		// filter to the manager.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals (Object obj)
	{
		// Equality is by name alone, so FilterManager.addFilter replaces any stored filter with
		// the same name.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false; 
		Filter other = (Filter)obj;
		return Objects.equals(name, other.name);
	}

	 
	/**
	 * Saves the filter in the filter manager.
	 * @return
	 */
	public Filter save ()
	{
		// Requires a manager; a Filter built without setManager throws NullPointerException here.
		// Saving rewrites the whole filter store.
		manager.addFilter(this);
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString ()
	{
		return getName();
	}
	

	/**
	 * flag whether filter is Integrated File System directory filter
	 * @return
	 */
	public boolean isIfs ()
	{
		return ifs;
	}

	/**
	 * flag whether filter is Integrated File System directory filter
	 * @param pIFS
	 */
	public void setIfs (boolean pIFS)
	{
		this.ifs = pIFS;
	}

	/**
	 * set list of source extensions
	 * @param pExtensions
	 */
	public void setExtensions (String[] pExtensions)
	{
		this.extensions = pExtensions;
	}

	/**
	 * get list of source file extensions
	 * @return
	 */
	public String[] getExtensions ()
	{
		return extensions;
	}
	
	/**
	 * clone filter
	 */
	@Override
	public Filter clone ()
	{
		// The arrays are copied, so edits to the clone's arrays leave this filter unchanged. The
		// manager is shared, not copied.
		Filter result = new Filter();
		result.setActive(isActive());
		result.setDirectories(this.getDirectories().clone());
		result.setExtensions(this.getExtensions().clone());
		result.setIfs(isIfs());
		result.setLibraries(this.getLibraries().clone());
		result.setManager(manager);
		result.setMembers(this.getMembers().clone());
		result.setMemberTypes(this.getMemberTypes().clone());
		result.setName(getName());
		result.setObjectAttributes(this.getObjectAttributes().clone());
		result.setObjects(this.getObjects().clone());
		result.setObjectTypes(this.getObjectTypes().clone());
		result.setSelectSourceFiles(isSelectSourceFiles());
		return result;
	}
	


	/**
	 * Checks whether filter does not contain any filters regarding objects
	 * @return
	 */
	@JsonIgnore
	public boolean isNoObjects ()
	{
		// True when all three object criteria arrays are empty. A null array here throws
		// NullPointerException.
		return (this.getObjects().length <= 0 && this.getObjectTypes().length <= 0 && this.getObjectAttributes().length <= 0);
	}
	
	
	
}
