package synetia.ui.dialog;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * Content provider for the tables of the dialogs: an array or a collection input gives its
 * elements, any other input none. Subclasses override getElements for their own inputs.
 */
public class StructuredContentProvider extends ArrayContentProvider {
}
