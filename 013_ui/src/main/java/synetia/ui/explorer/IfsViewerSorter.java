/*
 * Orders the tree's elements by category, with connections first, then directories, then files,
 * and within a category sorts stream files and connections by name.
 */
package synetia.ui.explorer;

import synetia.common.model.IConnection;
import synetia.common.model.StreamFile;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorter for the ifs viewer 
 */
public class IfsViewerSorter extends ViewerSorter {
	
	/**
	 * Any element that is not a StreamFile, such as a connection, gets category 0.
	 */
	public int category(Object element) 
	{
	    if (element instanceof StreamFile) 
	    {
	    	// Category 1: directories
	    	if( ((StreamFile)element).isDirectory() )
	    	{
	    		return 1;
	    	}
	    	// Category 2: files
	    	return 2;
	    }
	    // Category 0: connection
	    return 0;
	}
	
	@Override
	public int compare(Viewer viewer, Object e1, Object e2) 
	{
		// First compare the categories
		int retVal = (new Integer(category(e1))).compareTo(new Integer(category(e2)));
		// Equal categories fall to a name comparison, which is case-sensitive, so "Zeta" sorts
		// before "alpha".
		if (retVal == 0) 
		{
			// Sort the same categories alphabetically
			if (e1 instanceof StreamFile && e2 instanceof StreamFile) 
			{
				return ((StreamFile)e1).getName().compareTo(((StreamFile)e2).getName());
	      
			// Connections => alphabetically
			} else if (e1 instanceof IConnection && e2 instanceof IConnection) 
	      	{
				return ((IConnection)e1).getName().compareTo(((IConnection)e2).getName());
			}
			// Two category-0 elements that are not both connections use ViewerSorter's default
			// label ordering.
			return super.compare(viewer, e1, e2);
		}
		
		return retVal;
	}
}
