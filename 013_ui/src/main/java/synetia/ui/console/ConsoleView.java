/*
 * Shows console output in one read-only text viewer while keeping a separate document per process
 * name. Each output event appends to its process's document, creating that document on first use
 * and making it the one displayed. The handlers change what is shown through switchDocument,
 * clearConsole and the two remove methods. currentProcess names the map entry the viewer holds and
 * is null while a placeholder document is shown.
 */
package synetia.ui.console;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synetia.common.debug.Debug;
import synetia.common.model.TextAttribute;
import synetia.services.api.ITextAttributeService;
import synetia.ui.api.ConsoleEntryType;
import synetia.ui.api.WorkspaceUtil;
import synetia.ui.themes.Colors;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.json.JSONArray;
import org.osgi.service.event.Event;

public class ConsoleView {

	private Debug logger = Debug.getInstance();

	@Inject
	private ITextAttributeService textAttributeService;

	@Inject
	private IStylingEngine stylingEngine;

	/**
	 * Keys are the process names from output events; each value accumulates that process's full
	 * output until it is removed.
	 */
	private Map<String, IDocument> documents = new HashMap<String, IDocument>();
	private TextViewer viewer;

	private String currentProcess;

	@PostConstruct
	public void postConstruct(Composite parent) throws Exception {
		parent.setLayout(new GridLayout());

		this.viewer = new SourceViewer(parent, null, SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);

		this.viewer.setDocument(new Document());

		// Uses the stored editor font preference when one is present; otherwise the widget keeps
		// its own font.
		this.viewer.getTextWidget().setFont(this.buildFont(this.viewer.getTextWidget().getFont(), parent.getDisplay()));

		// Update css classes
		this.stylingEngine.setClassname(this.viewer.getTextWidget(), "synetia-editor-text");

		GridDataFactory.fillDefaults().grab(true, true).applyTo(this.viewer.getControl());
		
		// set help id
		WorkspaceUtil.setHelp(parent, "synetia.help.MIW: Console");
	}

	/**
	 * Handles the synetia/ui/console/new event.
	 */
	@Inject
	@Optional
	public void notifiedConsoleOutput(@UIEventTopic("synetia/ui/console/new") Event event) {
		// The event must carry both the process and the data properties, since calling toString on
		// a missing one throws NullPointerException.
		String process = event.getProperty("process").toString();
		String data = event.getProperty(IEventBroker.DATA).toString();
		ConsoleEntryType type = (ConsoleEntryType) event.getProperty("type");

		if (this.documents.containsKey(process) == false) {
			this.documents.put(process, new Document());
		}

		IDocument document = this.documents.get(process);

		try {
			// The length before the append is the start offset of the new text; e.g. a
			// 10-character document receiving "abc" colors 3 characters starting at offset 10.
			int documentLength = document.getLength();

			document.replace(document.getLength(), 0, data);

			// The viewer is reset only when output comes from a different process or while the
			// placeholder is shown, so consecutive output from one process keeps the same
			// document.
			if (this.currentProcess == null) {
				this.viewer.setDocument(document);
			} else if (this.currentProcess.equals(process) == false) {
				this.viewer.setDocument(document);
			}

			if (type == ConsoleEntryType.Error) {
				Color color = Colors.instance().get(Colors.ColorDefinition.Function);
				this.viewer.setTextColor(color, documentLength, data.length(), true);
			}
			// Setting the top index to the line count scrolls to the end so the newest output
			// stays visible.
			this.viewer.setTopIndex(document.getNumberOfLines());
			
			this.currentProcess = process;
		} catch (BadLocationException e) {
			this.logger.error("Could not output data to console view.", e);
		}
	}

	/**
	 * Get the font from the text preference if one exists. Otherwise it returns the
	 * default font.
	 * 
	 * @param defaultFont
	 * @param display
	 * @return {@link Font}
	 * @throws Exception
	 */
	private Font buildFont(Font defaultFont, Display display) throws Exception {
		TextAttribute ta = this.textAttributeService.get("synetia.ui.pref.text.basic.editor.font");
		if (ta != null) {
			String s = ta.getValue();
			if (s != null) {
				// The preference value is a JSON array of FontData strings; malformed JSON throws
				// out of postConstruct.
				JSONArray array = new JSONArray(s);
				FontData[] fontList = new FontData[array.length()];
				for (int i = 0; i < array.length(); i++) {
					fontList[i] = new FontData(array.getString(i));
				}
				return new Font(display, fontList);
			}
		}

		return defaultFont;
	}

	/**
	 * Returns a list of processes which are responsible for the console output.
	 */
	public List<String> getProcesses() {
		// Returns a copy, so callers can iterate over it while new output adds processes; the
		// order follows the HashMap, not the order of arrival.
		return new ArrayList<String>(this.documents.keySet());
	}

	/**
	 * Switch between the documents for every console process.
	 */
	public void switchDocument(String process) {
		// process must be non-null; a name that is not in the map is ignored and the current
		// document stays.
		if (process.equals(this.currentProcess) == true) {
			return;
		}

		if (this.documents.containsKey(process) == true) {
			this.viewer.setDocument(this.documents.get(process));
			this.currentProcess = process;
		}
	}

	public void clearConsole() {
		// Empties the document in place; because it is the same object that is stored in the map,
		// the process keeps its entry but loses its text.
		this.viewer.getDocument().set("");
	}

	/**
	 * Remove the process which is responsible for the current shown document.
	 */
	public void removeCurrentProcess() {
		// With no current process this removes nothing, yet the viewer is still reset; the next
		// output from any process then attaches its document again.
		this.documents.remove(this.currentProcess);
		this.viewer.setDocument(new Document());
		this.currentProcess = null;
	}

	/**
	 * Remove all processes.
	 */
	public void removeAllProcesses() {
		this.documents.clear();
		this.viewer.setDocument(new Document());
		this.currentProcess = null;
	}
}
