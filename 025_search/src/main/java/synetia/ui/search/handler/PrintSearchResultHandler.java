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
import synetia.common.ui.SWTFontUtils;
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
import org.eclipse.nebula.paperclips.core.EmptyPrint;
import org.eclipse.nebula.paperclips.core.PaperClips;
import org.eclipse.nebula.paperclips.core.Print;
import org.eclipse.nebula.paperclips.core.PrintJob;
import org.eclipse.nebula.paperclips.core.grid.GridPrint;
import org.eclipse.nebula.paperclips.core.text.TextPrint;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Shell;

/**
 * Handler for the PrintSearchResultCommand.
 *
 */
public class PrintSearchResultHandler {
	@Inject	private IObjectPropertiesStore propertiesStore;
	@Inject	private IWorkspaceStore workspaceStore;

	@Execute
	public void execute(
			@Named("e4ActivePart") MPart part, 
			@Named("activeShell") Shell shell) {
		
		Object object = part.getObject();
		if (!(object instanceof SearchResultPart)) {
			return;
		}
		
		// Get current search result
		SearchResult searchResult = ((SearchResultPart) object).getCurrentSearchResult();
		if (searchResult == null) {
			return;
		}
		
		// Get List of files which are part of search result
		List<String> ifsPaths = searchResult.getIfsPaths();

		// List of EventFileEntries to be printed
		List<EventFileEntry> entries = new LinkedList<>();

		// Get matches from search result per file and store them in entries list
		for (String path : ifsPaths) {
			Match[] matches = searchResult.getMatches(path);
			for (Match m : matches) {
				// Every match in a search result is assumed to be an EventFileEntryMatch; any
				// other type fails the cast.
				entries.add(((EventFileEntryMatch) m).getEntry());
			}
		}

		Print print = prepareSearchResultData(searchResult.getLabel(), entries, searchResult.getConnection());
		PrintDialog dialog = new PrintDialog(shell, SWT.NULL);
		// Open returns null when the dialog is cancelled, and then nothing is printed.
		PrinterData printerData = dialog.open();
		if (printerData != null) {
			PrintJob job = new PrintJob("Source code search result", print);
			// PrintJob is immutable here, so the returned job must be kept or the margins are
			// lost.
			job = job.setMargins(40);
			PaperClips.print(job, printerData);
		}
	}

	/*
	 * Creates a grid print with all matches per IFS source file.
	 */
	private Print prepareSearchResultData(String title, List<EventFileEntry> entries, IConnection connection) {
		// Construct grid print
		GridPrint print = new GridPrint("p, l:10, d:g");
		
		//  Last filepath we added
		String lastPath = "";

		// Sort entries
		Collections.sort(entries);
		for (EventFileEntry entry : entries) {
			Font monospacedFont = SWTFontUtils.getMonospacedFont();
			FontData[] printFontData = monospacedFont.getFontData();

			String qsysPath = entry.getQsysPath();
			// Entries are sorted first so that all entries of one path are adjacent and each path
			// gets a single header.
			if (!qsysPath.equals(lastPath)) {
				// Add the header with QSYS path and member description if there is any
				if (entry != entries.get(0)) {
					// Not for the first entry add space between last entry and header 
					print.add(new EmptyPrint(1, printFontData[0].getHeight()));
					// Three blank rows of one font line each separate the previous file's lines
					// from the next header; the first header gets none.
					print.add(new EmptyPrint(1, printFontData[0].getHeight()));
					print.add(new EmptyPrint(1, printFontData[0].getHeight()));
				}
				// Compose text to print as title line
				String description = getMemberDescription(connection, qsysPath);

				// Add title, should start at col 0 and span 3 columns
				if (StringUtils.isBlank(description)) {
					// Column span -1 makes the title fill the whole row across all three grid
					// columns.
					print.add(new TextPrint(qsysPath, printFontData[0]), -1);					
				} else {
					print.add(new TextPrint(qsysPath + " : " + description, printFontData[0]), -1);
				}
				
				lastPath = qsysPath;
			}

			// Add the line entry to print on location 'Line' Column (Col 0)
			String line = String.valueOf(entry.getLine());
			// Line numbers are padded to five characters so they right-align, e.g. 42 becomes "
			// 42"; longer numbers are not cut.
			line = StringUtils.leftPad(line, 5);
			print.add(new TextPrint(line, printFontData[0]));

			// Add empty space between line and message
			print.add(new EmptyPrint(1, printFontData[0].getHeight()));

			// Add the rest of the line text, should start at col 2
			print.add(new TextPrint(entry.getMessage(), printFontData[0]));
		}

		return print;
	}

	/**
	 * Returns null when the member or its properties are unknown, which prints the header as the
	 * path alone.
	 */
	private String getMemberDescription(IConnection connection, String ifsPath) {
		IRemoteObject member = workspaceStore.get(connection, ifsPath);
		if (member != null) {
			Map<ObjectProperty, Object> properties = propertiesStore.get(member);
			if (properties != null) {
				// A missing textdescription property yields null, so the header is the path alone.
				Object description = properties.get(ObjectProperty.textdescription);
				return description != null ? description.toString() : null;
			}
		}
		return null;
	}

}
