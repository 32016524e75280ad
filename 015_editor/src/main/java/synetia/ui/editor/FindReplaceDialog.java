/*
 * Provides a find and replace dialog that works on the text viewer of the active part, when that
 * part implements IFindReplaceSupport, searching through a FindReplaceDocumentAdapter. Search
 * text, replacement and options live in a FindSearchData object shared through the Eclipse
 * context, and each widget listener writes straight into it, so find, replace and replace-all read
 * their settings from there rather than from the widgets. Find selects and reveals a match and
 * enables the replace buttons; replace then rewrites the viewer's current selection, so it relies
 * on a preceding find. Search and replace histories and the dialog bounds are read from
 * preferences when the dialog is built and written back on close.
 */
package synetia.ui.editor;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import synetia.common.debug.Debug;
import synetia.i18n.Messages;
import synetia.ui.api.IFindReplaceSupport;
import synetia.ui.editor.FindSearchData.Direction;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.BackingStoreException;

public class FindReplaceDialog extends Dialog {

    /**
     * History lists are trimmed to this many entries when the user adds a new value.
     */
    private static final int HISTORY_MAX_ENTRIES = 10;
    /**
     * Joins the history entries into one preference string and splits them again on load, so an
     * entry that contains this character comes back as two entries.
     */
    private static final String HISTORY_ENTRIES_SEPARATOR = "\u00B6";
    private static final String HISTORY_FINDS = "finds";
    private static final String HISTORY_REPLACES = "replaces";
    private Debug logger = Debug.getInstance();

    @Inject
    private IEclipseContext context;

    /**
     * Text selected in the workbench when the dialog is built; a non-empty selection seeds the
     * search field.
     */
    @Inject
    @Optional
    @Named(IServiceConstants.ACTIVE_SELECTION)
    TextSelection textSelection;

    @Inject
    @Preference(nodePath = "synetia.ui.findreplace")
    private IEclipsePreferences preferences;

    /**
     * Taken from the context when present, so options and the last search carry over to later
     * dialogs built from the same context.
     */
    private FindSearchData findData;

    /**
     * Part whose viewer every action works on; see getActiveViewer.
     */
    private MPart activePart;

    private Button replace;
    private Button replaceFind;
    /**
     * Newest entry first; loaded from and saved to preferences.
     */
    private Deque<String> finds = new LinkedList<>();
    private Deque<String> replaces = new LinkedList<>();

    private Combo txtSearchValue;
    private Combo txtReplaceValue;

    /**
     * Dialog position read from the saved preferences and applied in initializeBounds.
     */
    private int newLocationX;
    private int newLocationY;

    private Label fMessage;

    /**
     * True when Ctrl was held on the last action-button click, which flips the search direction in
     * getDirection.
     */
    private boolean fControlPressed;

    @Inject
    public FindReplaceDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell,
            @Named(IServiceConstants.ACTIVE_PART) MPart part) {
        super(parentShell);
        setShellStyle(SWT.BORDER | SWT.MAX | SWT.CLOSE | SWT.RESIZE | SWT.TITLE
                | getDefaultOrientation());

        activePart = part;
    }

    @Inject
    private void setActivePart(
            @Optional @Named(IServiceConstants.ACTIVE_PART) MPart part) {
        if (part != null) {
            activePart = part;
        }
    }

    /**
     * Reuses the FindSearchData already in the context, or creates and registers one, and loads
     * the histories before createDialogArea needs them. The position defaults to 350 and 100 when
     * no bounds were saved.
     */
    @PostConstruct
    public void postConstruct() {
        findData = context.get(FindSearchData.class);
        if (findData == null) {
            findData = new FindSearchData();
            context.set(FindSearchData.class, findData);
        }
        loadUserInput();

        int offsetX = preferences.getInt("x", 350);
        int offsetY = preferences.getInt("y", 100);
        Rectangle parentWindowBounds = getParentShell().getBounds();
        newLocationX = parentWindowBounds.x + parentWindowBounds.width
                - offsetX;
        newLocationY = parentWindowBounds.y + offsetY;

        newLocationX = offsetX;
        newLocationY = offsetY;
    }

    /**
     * No OK button is created and Cancel is relabelled Close, because the action buttons are built
     * inside the dialog area.
     */
    @Override
    protected Button createButton(Composite parent, int id, String label,
            boolean defaultButton) {
        if (id == IDialogConstants.OK_ID) {
            return null;
        } else if (id == IDialogConstants.CANCEL_ID) {
            return super.createButton(parent, id, "Close", false);
        } else {
            return super.createButton(parent, id, label, defaultButton);
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        parent.getShell().setText(Messages.editor_find_title);
        Composite p = (Composite) super.createDialogArea(parent);

        Composite container = new Composite(p, SWT.NONE);
        container.setLayout(new GridLayout(3, true));
        container.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));

        Label lblSearchString = new Label(container, SWT.NONE);
        lblSearchString.setText(Messages.editor_find_form_find);
        txtSearchValue = new Combo(container, SWT.BORDER);
        txtSearchValue.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // A non-empty workbench selection becomes the search value and moves to the head of the
        // history without leaving a duplicate; with no selection the newest history entry is
        // reused.
        if (textSelection != null && textSelection.getLength() > 0) {
            String sel = textSelection.getText();
            if (finds.contains(sel))
                finds.remove(sel);
            finds.addFirst(sel);
            findData.searchValue = sel;
        }
        if (textSelection == null || textSelection.getLength() == 0) {
            if (!finds.isEmpty()) {
                findData.searchValue = finds.getFirst();
            }
        }

        txtSearchValue.setItems(finds.toArray(new String[finds.size()]));
        // Selecting the whole first entry lets the user overtype it at once.
        if (!finds.isEmpty()) {
            txtSearchValue.select(0);
            txtSearchValue.setSelection(new Point(0, finds.peek().length()));
        }
        // Each edit updates the shared search data, which is what find reads.
        txtSearchValue.addListener(SWT.Modify,
                e -> findData.searchValue = txtSearchValue.getText());

        Label lblReplace = new Label(container, SWT.NONE);
        lblReplace.setText(Messages.editor_find_form_replace);
        txtReplaceValue = new Combo(container, SWT.BORDER);
        txtReplaceValue.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
        txtReplaceValue.setItems(replaces.toArray(new String[replaces.size()]));
        if (!replaces.isEmpty()) {
            txtReplaceValue.select(0);
        }
        txtReplaceValue.addListener(SWT.Modify,
                e -> findData.replaceValue = txtReplaceValue.getText());

        Group directionGroup = new Group(container, SWT.SHADOW_NONE);
        directionGroup
                .setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1,
                        1));
        directionGroup.setLayout(new RowLayout(SWT.VERTICAL));
        directionGroup.setText(Messages.common_direction);
        Button directionForward = new Button(directionGroup, SWT.RADIO);
        directionForward.setText(Messages.common_forward);
        // SWT also sends a selection event to the radio that loses selection, so each listener
        // maps its own state to a direction instead of assuming it was chosen.
        directionForward
                .setSelection(getDirection() == FindSearchData.Direction.forward);
        directionForward.addListener(SWT.Selection,
                e -> findData.direction = directionForward.getSelection()
                        ? FindSearchData.Direction.forward
                        : FindSearchData.Direction.backward);

        Button directionBackward = new Button(directionGroup, SWT.RADIO);
        directionBackward.setText(Messages.common_backward);
        directionBackward
                .setSelection(getDirection() == FindSearchData.Direction.backward);
        directionBackward.addListener(SWT.Selection,
                e -> findData.direction = directionBackward.getSelection()
                        ? FindSearchData.Direction.backward
                        : FindSearchData.Direction.forward);

        Group optionsGroup = new Group(container, SWT.SHADOW_NONE);
        optionsGroup.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
        optionsGroup.setLayout(new RowLayout(SWT.VERTICAL));
        optionsGroup.setText(Messages.common_options);

        Button optionCase = new Button(optionsGroup, SWT.CHECK);
        optionCase.setText(Messages.common_case);
        optionCase.setSelection(findData.caseSensitive);
        optionCase.addListener(SWT.Selection,
                e -> findData.caseSensitive = optionCase.getSelection());

        Button optionWrap = new Button(optionsGroup, SWT.CHECK);
        optionWrap.setText(Messages.editor_find_form_wrap);
        optionWrap.setSelection(findData.wrapSearch);
        optionWrap.addListener(SWT.Selection,
                e -> findData.wrapSearch = optionWrap.getSelection());

        Button optionRegex = new Button(optionsGroup, SWT.CHECK);
        optionRegex.setText("Regular Expression");
        optionRegex.setSelection(findData.regex);
        optionRegex.addListener(SWT.Selection,
                e -> findData.regex = optionRegex.getSelection());

        Group scopeGroup = new Group(container, SWT.SHADOW_NONE);
        scopeGroup.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
        scopeGroup.setLayout(new RowLayout(SWT.VERTICAL));
        scopeGroup.setText("Scope");

        Button scopeAll = new Button(scopeGroup, SWT.RADIO);
        scopeAll.setText("All");
        // All is shown as selected when neither scope flag is set, as on a fresh FindSearchData
        // where both are false.
        scopeAll.setSelection(!findData.scopeAll && !findData.scopeSelected ? true : findData.scopeAll);
        scopeAll.addListener(SWT.Selection,
                e -> findData.scopeAll = scopeAll.getSelection());

        Button scopeSelected = new Button(scopeGroup, SWT.RADIO);
        scopeSelected.setText("Selected Lines");
        scopeSelected.setSelection(findData.scopeSelected);
        scopeSelected.addListener(SWT.Selection,
                e -> findData.scopeSelected = scopeSelected.getSelection());

        fMessage = new Label(container, SWT.NONE);
        fMessage.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));

        new Label(container, SWT.NONE);

        Composite buttonGrid = new Composite(container, SWT.NONE);
        buttonGrid.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
        buttonGrid.setLayout(new GridLayout(2, true));

        Button find = new Button(buttonGrid, SWT.PUSH);
        find.setText(Messages.editor_find_action_find);
        find.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        // Only Find records the field values in the histories before acting; the replace buttons
        // do not.
        find.addListener(SWT.Selection, e -> {
            addUserInput();
            reverseDirection(e);
            find();
        });

        replaceFind = new Button(buttonGrid, SWT.PUSH);
        replaceFind.setText(Messages.editor_find_action_replacefind);
        // Disabled until a find selects a match in an editable viewer.
        replaceFind.setEnabled(false);
        replaceFind.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        replaceFind.addListener(SWT.Selection, e -> {
            reverseDirection(e);
            replaceFind();
        });

        replace = new Button(buttonGrid, SWT.PUSH);
        replace.setText(Messages.editor_find_action_replace);
        replace.setEnabled(false);
        replace.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
        replace.addListener(SWT.Selection, e -> {
            reverseDirection(e);
            replace();
        });

        Button replaceAll = new Button(buttonGrid, SWT.PUSH);
        // Replace All needs no prior find, so it is enabled whenever the target viewer exists and
        // is editable when the dialog opens.
        replaceAll.setEnabled(getActiveViewer() != null && getActiveViewer().isEditable());
        replaceAll.setText(Messages.editor_find_action_replace_all);
        replaceAll.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
        replaceAll.addListener(SWT.Selection, e -> {
            reverseDirection(e);
            replaceAll();
        });

        getShell().setDefaultButton(find);
        // Replace acts on whatever the viewer has selected, so losing focus disables it until the
        // next successful find.
        getShell().addListener(SWT.Deactivate,
                e -> setReplaceButtonsEnabled(false));

        return p;
    }

    /**
     * Called first by every action button, so the Ctrl state of one click never carries over to a
     * later one.
     */
    private void reverseDirection(Event e) {
        fControlPressed = (e.stateMask & SWT.CTRL) == SWT.CTRL;
    }

    /**
     * Searches from the selection or caret, retries once from the document boundary when wrapping
     * is on, and selects and reveals the match unless the scope is selected lines; a missing
     * viewer makes it a no-op.
     */
    private void find() {
        fMessage.setText("");
        ITextViewer viewer = getActiveViewer();
        if (viewer == null) {
            return;
        }
        IDocument document = viewer.getDocument();
        FindReplaceDocumentAdapter adapter = new FindReplaceDocumentAdapter(
                document);
        try {
            // Find Next
            Point selectedRange = viewer.getSelectedRange();

            int startOffset = viewer.getTextWidget().getCaretOffset();
            String currentlySelectedText = null;
            if (selectedRange != null) {
                startOffset = selectedRange.x;
                // Backward search starts one character before the selection, e.g. a selection at
                // 10 searches from 9, so it begins ahead of the current selection.
                if (getDirection() == FindSearchData.Direction.backward
                        && startOffset > 0) {
                    startOffset -= 1;
                }
                currentlySelectedText = document.get(selectedRange.x,
                        selectedRange.y);
            }

            // When the selection already equals the search value, a forward search skips past it:
            // a selection at 10 with length 3 starts at 13, so repeated Find steps on to the next
            // match.
            if (matches(currentlySelectedText)
                    && getDirection() == FindSearchData.Direction.forward) {
                startOffset += selectedRange.y;
            }

            // The false argument turns off whole-word matching.
            IRegion region = adapter.find(startOffset, findData.searchValue,
                    getDirection() == Direction.forward, findData.caseSensitive,
                    false, findData.regex);
            // A failed search is retried from the document start for forward or from the document
            // end for backward.
            if (region == null && findData.wrapSearch) {
                if (getDirection() == Direction.forward) {
                    startOffset = 0;
                } else {
                    startOffset = document.getLength();
                }
                region = adapter.find(startOffset, findData.searchValue,
                        getDirection() == Direction.forward,
                        findData.caseSensitive, false, findData.regex);
            }

            if (region == null) {
                fMessage.setText("String not found");
            } else {
                // With the selected-lines scope the selection is kept, because replaceAll reads
                // that scope from the selection; the match is only scrolled into view and the
                // replace buttons stay off.
                if (!findData.scopeSelected) {
                    viewer.setSelectedRange(region.getOffset(),
                            region.getLength());
                }
                viewer.revealRange(region.getOffset(), region.getLength());
                if (viewer.isEditable() && !findData.scopeSelected) {
                    setReplaceButtonsEnabled(true);
                }
            }
        } catch (BadLocationException e) {
            logger.error("Find Next action resulted in error,", e);
        }
    }

    /**
     * Returns the stored direction, or its opposite when Ctrl was held on the last click.
     */
    private Direction getDirection() {
        if (fControlPressed) {
            return findData.direction == Direction.forward ? Direction.backward
                    : Direction.forward;
        }

        return findData.direction;
    }

    /**
     * Tells whether the whole text equals the search value; regex mode uses a full match with an
     * inline case-insensitive flag when needed, e.g. a.c matches abc but not xabc.
     */
    private boolean matches(String pTextToSearch) {
        if (findData.regex) {
            if (findData.caseSensitive) {
                return pTextToSearch.matches(findData.searchValue);
            } else {
                return pTextToSearch.matches("(?i)" + findData.searchValue);
            }
        } else {
            if (findData.caseSensitive) {
                return findData.searchValue.equals(pTextToSearch);
            } else {
                return findData.searchValue.equalsIgnoreCase(pTextToSearch);
            }
        }
    }

    private void setReplaceButtonsEnabled(boolean enabled) {
        replace.setEnabled(enabled);
        replaceFind.setEnabled(enabled);
    }

    /**
     * Replaces the current match, then searches again, which re-enables the buttons only if
     * another match is found.
     */
    private void replaceFind() {
        replace();
        find();
    }

    /**
     * Rewrites the viewer's current selection, which is the last match when find enabled the
     * buttons; an empty selection is left untouched.
     */
    private void replace() {
        ITextViewer viewer = getActiveViewer();
        if (viewer == null) {
            return;
        }
        IDocument document = viewer.getDocument();
        try {
            Point selectedRange = viewer.getSelectedRange();
            if (selectedRange.y <= 0) {
                return;
            }
            String textToReplace = document.get(selectedRange.x,
                    selectedRange.y);
            document.replace(selectedRange.x, selectedRange.y,
                    getReplaceText(textToReplace));
            setReplaceButtonsEnabled(false);
        } catch (BadLocationException e) {
            logger.error("Replace All resulted in error.", e);
        }
    }

    /**
     * In regex mode the pattern is applied to the selected text, so group references such as $1 in
     * the replacement are expanded; otherwise the replacement is inserted literally.
     */
    private String getReplaceText(String pTextToReplace) {
        if (this.findData.regex) {
            return pTextToReplace.replaceAll(findData.caseSensitive ? findData.searchValue
                    : "(?iu)" + findData.searchValue, findData.replaceValue);
        } else {
            return findData.replaceValue;
        }
    }

    /**
     * Replaces every occurrence in the whole document, or only in the selected range when that
     * scope is chosen, by building the new text in memory and writing it back with a single
     * document.replace.
     */
    private void replaceAll() {
        ITextViewer viewer = getActiveViewer();
        if (viewer == null) {
            return;
        }
        final IDocument document = viewer.getDocument();
        try {
            int start = 0;
            int length = document.getLength();
            if (findData.scopeSelected) {
                Point selectedRange = viewer.getSelectedRange();
                start = selectedRange.x;
                length = selectedRange.y;
            }
            final String text = document.get(start, length);
            if (findData.regex) {
                final String replacedText = getReplaceText(text);
                document.replace(start, length, replacedText);
            } else {
                // The case-insensitive literal path quotes both the pattern and the replacement so
                // characters such as . or $ stay literal; e.g. ab replaced by x turns AB ab into x
                // x.
                final String replacedText = findData.caseSensitive
                        ? text.replace(findData.searchValue, findData.replaceValue)
                        : Pattern.compile(Pattern.quote(findData.searchValue),
                                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text)
                                .replaceAll(Matcher.quoteReplacement(findData.replaceValue));
                document.replace(start, length, replacedText);
            }
            setReplaceButtonsEnabled(false);
        } catch (BadLocationException e) {
            logger.error("Replace All resulted in error.", e);
        }
    }

    /**
     * Returns null unless the active part's object implements IFindReplaceSupport, so every action
     * treats null as nothing to work on.
     */
    public ITextViewer getActiveViewer() {
        if (activePart.getObject() == null) {
            return null;
        }

        if (!(activePart.getObject() instanceof IFindReplaceSupport)) {
            return null;
        }

        return ((IFindReplaceSupport) activePart.getObject()).getViewer();
    }

    /**
     * Packing here gives initializeBounds the preferred size that it compares the saved size
     * against.
     */
    @Override
    protected Control createContents(Composite parent) {
        Control content = super.createContents(parent);
        parent.pack();
        return content;
    }

    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        Point location = new Point(newLocationX, newLocationY);
        // Without saved sizes the dialog takes a quarter of the parent window's width and height,
        // but never less than its packed size, so all fields and buttons show.
        Point packed = getShell().getSize();
        int width = Math.max(packed.x, preferences.getInt("w",
                getParentShell().getBounds().width / 4));
        int height = Math.max(packed.y, preferences.getInt("h",
                getParentShell().getBounds().height / 4));
        Rectangle r = new Rectangle(location.x, location.y, width, height);
        // Bounds that miss the current monitor entirely are moved to 100 pixels in from the
        // monitor's top-left corner, keeping their size.
        if (!getShell().getMonitor().getBounds().intersects(r)) {
            r.x = getShell().getMonitor().getBounds().x + 100;
            r.y = getShell().getMonitor().getBounds().y + 100;
        }
        getShell().setBounds(r);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    /**
     * Persists histories and bounds before the shell is disposed.
     */
    @Override
    public boolean close() {
        saveUserInput();
        return super.close();
    }

    /**
     * Puts new search and replace texts at the head of their histories and drops the oldest once
     * more than ten are held; a value already present is not moved. Example: with ten entries, a
     * new term becomes first and the former tenth is removed.
     */
    private void addUserInput() {
        if (txtSearchValue.getText() != null
                && !finds.contains(txtSearchValue.getText())) {
            finds.addFirst(txtSearchValue.getText());
            if (finds.size() > HISTORY_MAX_ENTRIES)
                finds.pollLast();
            txtSearchValue.setItems(finds.toArray(new String[finds.size()]));
            txtSearchValue.select(0);
        }
        if (txtReplaceValue.getText() != null
                && !replaces.contains(txtReplaceValue.getText())) {
            replaces.addFirst(txtReplaceValue.getText());
            if (replaces.size() > HISTORY_MAX_ENTRIES)
                replaces.pollLast();
            txtReplaceValue
                    .setItems(replaces.toArray(new String[replaces.size()]));
            txtReplaceValue.select(0);
        }
    }

    /**
     * Splits the stored strings into the history deques; a missing key leaves its deque empty.
     */
    private void loadUserInput() {
        String historyFinds = preferences.get(HISTORY_FINDS, null);
        if (historyFinds != null) {
            finds.addAll(Arrays.asList(historyFinds.split(HISTORY_ENTRIES_SEPARATOR)));
        }
        String historyReplaces = preferences.get(HISTORY_REPLACES, null);
        if (historyReplaces != null) {
            replaces.addAll(Arrays.asList(historyReplaces.split(HISTORY_ENTRIES_SEPARATOR)));
        }
    }

    /**
     * Stores both histories and the dialog's absolute bounds, which postConstruct and
     * initializeBounds read on the next open, then flushes them to the backing store; a flush
     * failure is only logged.
     */
    private void saveUserInput() {
        preferences.put(HISTORY_FINDS, StringUtils.join(finds, HISTORY_ENTRIES_SEPARATOR));
        preferences.put(HISTORY_REPLACES,
                StringUtils.join(replaces, HISTORY_ENTRIES_SEPARATOR));

        Rectangle parentWindowBounds = getParentShell().getBounds();
        Rectangle bounds = getShell().getBounds();

        int x = parentWindowBounds.x;
        int width = parentWindowBounds.width;
        int x1 = bounds.x;
        int y = bounds.y;
        int y1 = parentWindowBounds.y;

        preferences.putInt("x", bounds.x);
        preferences.putInt("y", bounds.y);
        preferences.putInt("w", bounds.width);
        preferences.putInt("h", bounds.height);

        try {
            preferences.flush();
        } catch (BackingStoreException bse) {
            logger.error("Could not save preferences for find/replace dialog.",
                    bse);
        }
    }
}
