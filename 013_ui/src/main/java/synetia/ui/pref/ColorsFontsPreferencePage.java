/*
 * Shows text attributes in a tree grouped by category and lets the user pick a font for the
 * selected one. The content provider reads categories, and each category's attributes, from the
 * service, which is set as the tree input. The selection listener tracks the chosen attribute and
 * enables Edit. Edit opens a font dialog whose result is stored on that attribute as a JSON array
 * of font data strings. save then writes every attribute of the service as a JSON object under the
 * appearance node.
 */
package synetia.ui.pref;

import java.util.List;

import synetia.common.model.TextAttribute;
import synetia.i18n.Messages;
import synetia.services.api.ITextAttributeService;
import synetia.ui.pref.api.PreferencePage;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.prefs.Preferences;

public class ColorsFontsPreferencePage extends PreferencePage {

	// ===========================================================
	// Fields
	// ===========================================================

	private final String title = Messages.ui_pref_cf_title;

	/**
	 * Source of categories and attributes; it is also the tree input, matched by identity in the
	 * content provider.
	 */
	private ITextAttributeService textAttributeService;

	private TreeViewer viewer;

	/**
	 * Attribute selected in the tree, or null; Edit is enabled only while this is set, so the Edit
	 * handler reads it without a null check.
	 */
	private TextAttribute selected = null;

	// ===========================================================
	// Constructors
	// ===========================================================

	public ColorsFontsPreferencePage(Composite parent, ITextAttributeService textAttributeService) {
		super(parent, SWT.NONE);
		this.textAttributeService = textAttributeService;
		setLayout(new FillLayout());
		// Builds all widgets inside this composite; the FillLayout makes the form fill the page.
		init(this);
	}

	private void init(Composite parent) {
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Form form = toolkit.createForm(parent);

		final FormLayout layout = new FormLayout();
		layout.marginHeight = 20;
		layout.marginWidth = 25;
		form.getBody().setLayout(layout);
		form.setText(title);

		FormData layoutData = new FormData();
		layoutData.left = new FormAttachment(0);
		Label l1 = toolkit.createLabel(form.getBody(), Messages.ui_pref_cf_label);
		l1.setLayoutData(layoutData);

		layoutData = new FormData();
		// The button sits 5 pixels below the label, pinned to the right edge.
		layoutData.top = new FormAttachment(l1, 5);
		layoutData.right = new FormAttachment(100);
		final Button edit = toolkit.createButton(form.getBody(), Messages.common_edit, SWT.PUSH);
		edit.setLayoutData(layoutData);
		// Stays disabled until the selection listener sees a text attribute selected.
		edit.setEnabled(false);
		edit.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				String fontValue = selected.getValue();
				FontData[] fontList = null;
				// A missing or empty value opens the dialog with no preset font; a malformed JSON
				// value is printed and likewise ignored.
				if (fontValue != null && !fontValue.isEmpty()) {
					try {
						fontList = deserializeFontData(fontValue);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				FontDialog dialog = new FontDialog(getShell());
				if (fontList != null) {
					dialog.setFontList(fontList);
				}
				dialog.open();
				fontList = dialog.getFontList();
				// Only a non-null list from the dialog replaces the value; it lives on the
				// attribute itself and reaches the preferences only when save runs.
				if (fontList != null) {
					String fontData = serializeFontData(fontList);
					selected.setValue(fontData);
				}
			}

		});

		layoutData = new FormData();
		// The tree's top lines up with the button, its bottom sits at 60% of the body height, its
		// left lines up with the label, and its right edge stops 15 pixels left of the button.
		layoutData.top = new FormAttachment(edit, 0, SWT.TOP);
		layoutData.bottom = new FormAttachment(60);
		layoutData.left = new FormAttachment(l1, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(edit, -15, SWT.LEFT);

		viewer = new TreeViewer(form.getBody(), SWT.SINGLE | SWT.V_SCROLL);
		// Asks for the forms-style text border, which paintBordersFor at the end of init draws.
		viewer.getControl().setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TEXT_BORDER);
		viewer.getControl().setLayoutData(layoutData);
		viewer.setContentProvider(new ResourcesContentProvider());
		viewer.setLabelProvider(new LabelProvider() {

			@Override
			public String getText(Object element) {
				if (element instanceof TextAttribute) {
					TextAttribute attribute = (TextAttribute) element;
					return attribute.getName();
				}
				// Category strings are not attributes and fall back to their plain text.
				return super.getText(element);
			}

		});
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (event.getSelection() == null || event.getSelection().isEmpty()) {
					edit.setEnabled(false);
					selected = null;
					return;
				}
				Object selectedObject = ((IStructuredSelection) event.getSelection()).getFirstElement();
				// Selecting a category string disables Edit, since only attributes carry a font
				// value.
				if (selectedObject instanceof TextAttribute) {
					edit.setEnabled(true);
					selected = (TextAttribute) selectedObject;
				} else {
					edit.setEnabled(false);
					selected = null;
				}
			}

		});
		// Passing the service itself as input makes getElements return its categories; expandAll
		// then shows every attribute at once.
		viewer.setInput(textAttributeService);
		viewer.expandAll();

		toolkit.paintBordersFor(form.getBody());
	}

	/**
	 * Inverse of serializeFontData: each array string is rebuilt into a FontData from its string
	 * form. A value that is not a JSON array throws JSONException.
	 */
	private FontData[] deserializeFontData(String value) throws JSONException {
		if (value == null) {
			return null;
		}
		JSONArray array = new JSONArray(value);
		FontData[] fontList = new FontData[array.length()];
		for (int i = 0; i < array.length(); i++) {
			fontList[i] = new FontData(array.getString(i));
		}
		return fontList;
	}

	/**
	 * Stores each FontData as its toString form, so deserializeFontData can rebuild it with the
	 * string constructor.
	 */
	private String serializeFontData(FontData[] fontList) {
		JSONArray fontDataArray = new JSONArray();
		for (FontData fd : fontList) {
			fontDataArray.put(fd.toString());
		}
		return fontDataArray.toString();
	}

	// ===========================================================
	// Methods
	// ===========================================================

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void save(IEclipsePreferences preferences) {
		// Each attribute goes under its id as {"id":...,"value":...}; if one fails, it is printed
		// and skipped while the rest are still written.
		Preferences node = preferences.node("appearance");
		for (TextAttribute ta : textAttributeService.list()) {
			try {
				node.put(ta.getId(), serializeTextAttribute(ta));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private String serializeTextAttribute(TextAttribute ta) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("id", ta.getId());
		jo.put("value", ta.getValue());
		return jo.toString();
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	class ResourcesContentProvider implements ITreeContentProvider {

		/**
		 * Shared empty result for elements that are neither the service nor a category.
		 */
		private final Object[] NO_OBJECTS = new Object[0];

		/**
		 * Two-level tree: the service yields category names, a category string yields that
		 * category's attributes, and anything else, such as an attribute, has no children.
		 */
		@Override
		public Object[] getChildren(Object parent) {
			if (parent == textAttributeService) {
				List<String> categories = textAttributeService.categories();
				return categories.toArray(new String[categories.size()]);
			} else if (parent instanceof String) {
				List<TextAttribute> attributes = textAttributeService.list(parent.toString());
				return attributes.toArray(new TextAttribute[attributes.size()]);
			}
			return NO_OBJECTS;
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object parent) {
			return getChildren(parent);
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		/**
		 * Answers by building the full children array, so each call queries the service again.
		 */
		@Override
		public boolean hasChildren(Object element) {
			Object[] children = getChildren(element);
			if (children.length > 0) {
				return true;
			}
			return false;
		}

		@Override
		public void dispose() {
		}

	}

}
