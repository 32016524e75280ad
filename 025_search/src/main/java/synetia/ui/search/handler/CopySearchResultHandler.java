/*
 * Copies the current search result to the clipboard as plain text. execute gathers the entry of
 * every match on every path. prepareSearchResultData sorts the entries and writes a header for
 * each change of QSYS path, with the member's text description when one is found. Under each
 * header it writes one line per entry: the padded line number, then the message. Nothing is copied
 * when the active part is not a SearchResultPart or has no current result.
 */
package synetia.ui.search.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.services.api.IObjectPropertiesStore;
import synetia.services.api.ObjectProperty;
import synetia.ui.api.EventFileEntry;
import synetia.ui.search.EventFileEntryMatch;
import synetia.ui.search.Match;
import synetia.ui.search.SearchResult;
import synetia.ui.search.SearchResultPart;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class CopySearchResultHandler {

	@Inject
	private Display display;
	@Inject
	private IObjectPropertiesStore propertiesStore;
	@Inject
	private IWorkspaceStore workspaceStore;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part, @Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		SearchResultPart searchResultPart;
		Object object= part.getObject();
		if (object instanceof SearchResultPart) {
			searchResultPart= (SearchResultPart) object;
			SearchResult searchResult= searchResultPart.getCurrentSearchResult();
			if (searchResult == null) {
				return;
			}
			List<String> ifsPaths= searchResult.getIfsPaths();
			List<EventFileEntry> entries= new LinkedList<>();
			for (String path : ifsPaths) {
				Match[] matches= searchResult.getMatches(path);
				for (Match m : matches) {
					// Every match is cast to EventFileEntryMatch, so a match of any other type
					// throws ClassCastException.
					entries.add(((EventFileEntryMatch) m).getEntry());
				}
			}
			Clipboard cb= new Clipboard(display);
			String data= prepareSearchResultData(searchResult.getLabel(), entries, searchResult.getConnection());
			TextTransfer textTransfer= TextTransfer.getInstance();
			cb.setContents(new Object[] { data }, new Transfer[] { textTransfer });
		}
	}
	
	private String prepareSearchResultData(String title, List<EventFileEntry> entries, IConnection connection) {
		StringBuilder buffer= new StringBuilder();
		String newline= System.getProperty("line.separator");
		String lastPath= "";
		// Sorts the caller's list in place; a header is written whenever the path differs from the
		// previous entry's, so each path gets one header only if the ordering keeps its entries
		// together.
		Collections.sort(entries);
		for (EventFileEntry entry : entries) {
			String qsysPath= entry.getQsysPath();
			if (!qsysPath.equals(lastPath)) {
				// Reference comparison with the first entry puts a blank line before every header
				// but the first.
				if (entry != entries.get(0)) {
					buffer.append(newline); // to separate result for different files
				}
				String description= getMemberDescription(connection, qsysPath);
				if (StringUtils.isBlank(description)) {
					buffer.append(qsysPath);
				}
				else {
					buffer.append(qsysPath + " : " + description);
				}
				buffer.append(newline);
				lastPath= qsysPath;
			}
			String line= String.valueOf(entry.getLine());
			buffer.append(StringUtils.leftPad(line, 5));
			buffer.append(entry.getMessage());
			buffer.append(newline);
		}
		return buffer.toString();
	}

	private String getMemberDescription(IConnection connection, String ifsPath) {
		// Returns null when the object is not in the store or has no properties, and the caller
		// prints only the path in that case.
		IRemoteObject member= workspaceStore.get(connection, ifsPath);
		if (member != null) {
			Map<ObjectProperty, Object> properties= propertiesStore.get(member);
			if (properties != null) {
				// A missing text description yields null, as for a member without properties.
				Object description = properties.get(ObjectProperty.textdescription);
				return description != null ? description.toString() : null;
			}
		}
		return null;
	}
}
