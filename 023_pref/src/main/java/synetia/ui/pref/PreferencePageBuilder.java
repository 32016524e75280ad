package synetia.ui.pref;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import synetia.i18n.Messages;
import synetia.ui.pref.api.FilePreference;
import synetia.ui.pref.api.PasswordPreference;
import synetia.ui.pref.api.Preference;
import synetia.ui.pref.api.PreferenceNode;
import synetia.ui.pref.api.PreferencePage;
import synetia.ui.pref.api.SelectionPreference;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * The preference page builder creates the preference page for the preference nodes.
 */

public class PreferencePageBuilder {

	/**
	 * Creates a preference page for the node. The page contain all preference (settings) definitions which are relate
	 * to the node.
	 *
	 * @param preferences
	 *            The Eclipse preference store where the settings are saved.
	 * @param selection
	 *            The node is the holder of all preference properties
	 * @param contentArea
	 *            The parent composite of the created page
	 * @return The simple preference page
	 */
	public PreferencePage buildPreferencePage(IEclipsePreferences preferences, PreferenceNode selection,
			Composite contentArea) {

		// The preference page which holds the created properties form.
		SimplePreferencePage page = new SimplePreferencePage(contentArea, SWT.NONE);

		// Set the layout of the simple preference page.
		page.setLayout(new FillLayout());
		// Creates the tool kit
		FormToolkit toolkit = new FormToolkit(page.getDisplay());

		// Creates the form which contains all properties
		Form form = toolkit.createForm(page);

		// The page layout for the form contains the properties, with 20 pixels on the top and on the bottom.
		// The left and right margin is 25 pixels.
		TableWrapLayout layout = new TableWrapLayout();
		layout.topMargin = 20;
		layout.bottomMargin = 20;
		layout.leftMargin = 25;
		layout.rightMargin = 25;
		layout.numColumns = 3;
		layout.horizontalSpacing = 15;

		form.getBody().setLayout(layout);

		form.setText(selection.getName());

		iterateOverNodeAndItsParents(toolkit, form, selection, preferences);

		return page;
	}

	/**
	 * Builds the UI view of the settings in the selection node.
	 *
	 * @param toolkit
	 *            The Form toolkit to create UI Elements.
	 * @param form
	 *            The Form which contains all UI elements.
	 * @param selection
	 *            The selected node for which the view is built.
	 * @param preferenceStore
	 *            The Eclipse preference store.
	 */
	private void iterateOverNodeAndItsParents(FormToolkit toolkit, Form form, PreferenceNode selection,
			IEclipsePreferences preferenceStore) {

		Control currentDescriptionWidget = null;
		Control current;

		// Sort the preferences of the node by their order.
		List<Preference> preferences = new LinkedList<Preference>(selection.getPreferences());
		Collections.sort(preferences, new Comparator<Preference>() {
			@Override
			public int compare(Preference p1, Preference p2) {
				return p1.getOrder().intValue() - p2.getOrder().intValue();
			}
		});
		String id;
		String idValue;
		// Creates the properties label in the first column and the second and third column as input field.
		// In the latter case, if the property type is File, in the third column a button for browse is showed.
		if (null != selection.getDescription()) {
			Control descriptionLabel = toolkit.createLabel(form.getBody(), selection.getDescription(), SWT.WRAP);
			TableWrapData layoutData = new TableWrapData(TableWrapData.FILL_GRAB);
			layoutData.colspan = 3;
			descriptionLabel.setLayoutData(layoutData);
		}
		for (Preference p : preferences) {
			TableWrapData layoutData = new TableWrapData();
			layoutData.valign = TableWrapData.MIDDLE;
			Label label = null;
			// Creates the properties label in the first column. The name of the label is the name of the property
			// followed by a colon.
			label = toolkit.createLabel(form.getBody(), p.getName() + ":");
			label.setLayoutData(layoutData);

			layoutData = new TableWrapData();
			layoutData.colspan = 2;
			layoutData.grabHorizontal = true;

			Control field = null;
			if (p.getType() == String.class) {
				if (p instanceof PasswordPreference) {
					field = toolkit.createText(form.getBody(), p.getValue(), SWT.BORDER | SWT.PASSWORD);
				} else {
					field = toolkit.createText(form.getBody(), p.getValue(), SWT.BORDER);
				}
				String stored = preferenceStore.get(p.getId(), null);
				// A saved password is stored Base64-encoded (SimplePreferencePage), so it is shown decoded.
				((Text) field).setText(stored == null ? p.getValue()
						: p instanceof PasswordPreference ? new String(Base64.getDecoder().decode(stored), StandardCharsets.UTF_8) : stored);

				// If no width is defined, a default maximum width is used.
				if (p.getWidth() == null) {
					layoutData.maxWidth = 100;
				} else {
					layoutData.maxWidth = p.getWidth().intValue();
				}

				field.setLayoutData(layoutData);

				// Add field decoration to label in order to show a tooltip.
				currentDescriptionWidget = label;
			} else if (p.getType() == Boolean.class) {
				field = toolkit.createButton(form.getBody(), null, SWT.CHECK);
				((Button) field).setSelection(preferenceStore.getBoolean(p.getId(), Boolean.valueOf(p.getValue())));
				field.setLayoutData(layoutData);

				// Add field decoration to current-checkbox in order to show a tooltip.
				currentDescriptionWidget = field;

			} else if (p.getType() == Integer.class) {
				field = toolkit.createText(form.getBody(), p.getValue(), SWT.BORDER);
				((Text) field).setText(preferenceStore.get(p.getId(), p.getValue()));

				// If no width is defined, a default maximum width is used.
				if (p.getWidth() == null) {
					layoutData.maxWidth = 100;
				} else {
					layoutData.maxWidth = p.getWidth().intValue();
				}

				field.setLayoutData(layoutData);

				// Add field decoration to label in order to show a tooltip.
				currentDescriptionWidget = label;
			} else if (p.getType() == File.class) {
				Text currentText = toolkit.createText(form.getBody(), p.getValue(), SWT.BORDER);

				id = p.getId();
				idValue = p.getValue();
				if (id != null && idValue != null) {
					currentText.setText(preferenceStore.get(id, idValue));
				} else {
					currentText.setText("");
				}
				field = currentText;

				layoutData.colspan = 1;

				// If no width is defined, a default maximum width is used.
				if (p.getWidth() == null) {
					layoutData.maxWidth = 250;
				} else {
					layoutData.maxWidth = p.getWidth().intValue();
				}
				currentText.setLayoutData(layoutData);

				final Text filenameTarget = currentText;

				final String[] filterExtensions;
				if (p instanceof FilePreference) {
					filterExtensions = ((FilePreference) p).getFilterExtensions();
				} else {
					filterExtensions = null;
				}

				final boolean selectFolder;
				if (p instanceof FilePreference) {
					selectFolder = ((FilePreference) p).selectFolder();
				} else {
					selectFolder = false;
				}

				// Add field decoration to label in order to show a tooltip.
				currentDescriptionWidget = label;

				layoutData = new TableWrapData();
				layoutData.valign = TableWrapData.MIDDLE;

				Button browse = toolkit.createButton(form.getBody(), Messages.pref_page_browse, SWT.PUSH);
				browse.setLayoutData(layoutData);
				browse.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (selectFolder) {
							DirectoryDialog dialog = new DirectoryDialog(form.getShell(), SWT.OPEN);
							String filePath = dialog.open();
							if (filePath != null) {
								filenameTarget.setText(filePath);
							}
						} else {
							FileDialog dialog = new FileDialog(form.getShell(), SWT.OPEN);
							dialog.setFilterExtensions(filterExtensions);
							String filePath = dialog.open();
							if (filePath != null) {
								filenameTarget.setText(filePath);
							}
						}
					}
				});

			} else if (p.getType() == Set.class) {
				final CCombo combobox = new CCombo(form.getBody(), SWT.FLAT | SWT.BORDER);
				combobox.setEditable(false);
				toolkit.adapt(combobox);
				toolkit.paintBordersFor(combobox);
				Set<String> suggestions = ((SelectionPreference) p).getSuggestions();
				String[] values = suggestions.toArray(new String[suggestions.size()]);
				combobox.setItems(values);
				combobox.setLayoutData(layoutData);

				String value = preferenceStore.get(p.getId(), p.getValue());
				combobox.select(combobox.indexOf(value));
				field = combobox;
			}

			if (null != p.getDescription()) {
				setFieldAssist(currentDescriptionWidget, p);

			}

			field.setData("preference", p);
			current = field;

		}

	}

	private void setFieldAssist(Control widget, Preference p) {

		if (null == widget) {
			return;
		}

		ControlDecoration deco = new ControlDecoration(widget, SWT.TOP | SWT.LEFT);
		Device device = Display.getCurrent();
		InputStream in = getClass().getClassLoader().getResourceAsStream("icons/information.gif");
		Image image = new Image(device, in);
		deco.setImage(image);

		deco.setDescriptionText(p.getDescription());
		deco.setShowOnlyOnFocus(false);
	}
}
