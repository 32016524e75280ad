/*
 * Picks the search match to jump to from the result part's tree selection. A selected match is
 * used directly. A selected file node stands for the first match in its file. Anything else gives
 * null. The command is enabled for any non-empty selection.
 */
package synetia.ui.search.handler;

import jakarta.inject.Named;

import synetia.ui.search.EventFileEntryMatch;
import synetia.ui.search.Match;
import synetia.ui.search.SearchResult;
import synetia.ui.search.SearchResultNode;
import synetia.ui.search.SearchResultPart;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;

public class GoToLineHandler extends AbstractSearchHandler {

	/**
	 * The element's type is not checked here, so getMatch can still return null for a selection
	 * that enabled the command.
	 */
	@CanExecute
	public boolean canExecute(@Named("org.eclipse.ui.selection") IStructuredSelection selection) {
		if ((selection == null) || selection.isEmpty()) {
			return false;
		}
		return true;
	}
	
	@Override
	protected EventFileEntryMatch getMatch(SearchResultPart part) {
		ITreeSelection selection = part.getSelectedPath();
		if (selection.isEmpty()) {
			return null;
		}
		
		Object element = selection.getFirstElement();
		// A file node with no matches keeps the node itself, which then fails the type check below
		// and yields null.
		if (element instanceof SearchResultNode) {
			SearchResult latest = part.getCurrentSearchResult();
			Match[] matches = latest.getMatches(((SearchResultNode)element).ifsPath);
			if ((matches != null) && (matches.length > 0)) {
				element = matches[0];
			}
		}
		if (!(element instanceof EventFileEntryMatch)) {
			return null;
		}
		return (EventFileEntryMatch) element;
	}
}
