/*
 * A text editor part for scripts. postConstruct builds a SourceViewer with a line number ruler, a
 * configured font and two carets, then installs listeners on its text widget. setNewDocument swaps
 * in a fresh document and undo manager, and any later edit marks the part dirty. persist writes
 * the content to scriptFile, asking for a path first when none is set, and clears the dirty flag
 * on success. setScriptFile records each chosen path in the recent scripts list and the part
 * tooltip. Key and mouse listeners post cursor position and overwrite mode changes through the
 * event broker.
 */
package synetia.ui.editor.script;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;

import synetia.common.model.TextAttribute;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.api.ITextAttributeService;
import synetia.ui.api.IEditor;
import synetia.ui.api.Position;
import synetia.ui.api.WorkspaceUtil;
import synetia.ui.themes.Colors;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextOperationTargetExtension;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Caret;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONArray;
import org.json.JSONException;
import org.osgi.service.log.LogService;

@SuppressWarnings("restriction")
public class ScriptView implements IAdaptable, IEditor {

  /**
   * Used only to record failed saves in persist.
   */
  @Inject
  private LogService logger;

  @Inject
  protected UISynchronize sync;
  @Inject
  protected IEventBroker eventBroker;
  @Inject
  protected IEclipseContext context;

  @Inject
  @Preference(nodePath = "synetia.application")
  protected IEclipsePreferences applicationPreferences;

  @Inject
  private IStylingEngine stylingEngine;
  @Inject
  private ITextAttributeService textAttributeService;

  /**
   * Set true by any document change, and false after a successful save or after content is loaded.
   */
  @Inject
  private MDirtyable dirtyable;

  /**
   * Each non-null file passed to setScriptFile is moved to the front of this list and written to
   * disk.
   */
  @Inject
  private RecentScriptsListService recentScriptService;

  private CursorPositionChangedListener cursorPositionChangedListener;

  /**
   * Text cursor depicting the default insert mode.
   * 
   * @see #overwriteCaret
   */
  private Caret defaultCaret;

  /**
   * Text cursor depicting overwrite mode, usually by having a larger size than #defaultCaret.
   * 
   * @see #defaultCaret
   */
  private Caret overwriteCaret;

  /**
   * Keeps a track of whether overwrite mode is enabled.
   */
  private boolean overwriteMode;

  /**
   * The viewer that displays the model contents
   */
  private SourceViewer viewer;

  /**
   * Save location for this script.
   */
  private File scriptFile;

  /**
   * Save reference to the model part of this view in order to update the PART_TOOLTIP.
   */
  private MPart part;

  @PostConstruct
  public void postConstruct(final Composite parent, final MPart part, final EMenuService menuService) {
    // The part is stored before anything can call setScriptFile, because that method writes the
    // part's tooltip.
    this.part = part;

    parent.setLayout(new GridLayout());

    final CompositeRuler compositeRuler = new CompositeRuler();
    final LineNumberRulerColumn lineNumberRuler = new LineNumberRulerColumn();
    // The line number column is the ruler's only decorator, placed at index 0.
    compositeRuler.addDecorator(0, lineNumberRuler);
    lineNumberRuler.setBackground(Colors.instance().get(Colors.ColorDefinition.SecondaryContent));
    lineNumberRuler.setForeground(Colors.instance().get(Colors.ColorDefinition.Comment));

    final int styles = SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL;
    // The viewer must exist before setNewDocument runs, because that method reads its undo manager
    // and sets its document.
    viewer = new SourceViewer(parent, compositeRuler, styles);

    setNewDocument();

    // buildFont keeps the widget's current font when no usable font preference is stored.
    viewer.getTextWidget().setFont(buildFont(viewer.getTextWidget().getFont(), parent.getDisplay()));
    stylingEngine.setClassname(viewer.getTextWidget(), "synetia-editor-text");

    // The carets come after the font is set: a GC created on the widget uses the widget's font, so
    // the caret height matches the text.
    defaultCaret = createDefaultCaret(viewer.getTextWidget());
    overwriteCaret = createOverwriteCaret(viewer.getTextWidget());
    viewer.getTextWidget().setCaret(defaultCaret);

    // One listener instance serves both key and mouse events, so both paths post the same position
    // event.
    cursorPositionChangedListener = new CursorPositionChangedListener(eventBroker);
    viewer.getTextWidget().addKeyListener(cursorPositionChangedListener);
    viewer.getTextWidget().addMouseListener(cursorPositionChangedListener);

    final EditModeListener editModeListener = new EditModeListener(eventBroker);
    viewer.getTextWidget().addKeyListener(editModeListener);

    // The viewer control fills the parent and takes all extra space in both directions.
    GridDataFactory.fillDefaults().grab(true, true).applyTo(viewer.getControl());

    WorkspaceUtil.setHelp(parent, "synetia.help.MIW: Script Editor");

    menuService.registerContextMenu(viewer.getTextWidget(), "synetia.ui.editor.script.popupmenu");
  }

  /**
   * Builds a thin insert-mode caret, 2 pixels wide and one font line high.
   */
  private Caret createDefaultCaret(StyledText textWidget) {
    final Caret caret = new Caret(textWidget, SWT.NONE);
    final GC graphicsContext = new GC(textWidget);
    final FontMetrics fontMetrics = graphicsContext.getFontMetrics();

    // The current location is passed back unchanged, so only the caret's size is set.
    caret.setBounds(caret.getLocation().x, caret.getLocation().y, 2, fontMetrics.getHeight());

    // Disposing the text widget also disposes the caret, so the caret never outlives the widget.
    textWidget.addDisposeListener(e -> caret.dispose());

    // The GC is only needed to read the font metrics and is released straight away.
    graphicsContext.dispose();

    return caret;
  }

  private Caret createOverwriteCaret(StyledText textWidget) {
    final Caret caret = new Caret(textWidget, SWT.NONE);
    final GC graphicsContext = new GC(textWidget);
    final FontMetrics fontMetrics = graphicsContext.getFontMetrics();

    // Using the average character width makes the caret roughly one character wide, marking
    // overwrite mode.
    caret.setBounds(caret.getLocation().x, caret.getLocation().y, fontMetrics.getAverageCharWidth(),
        fontMetrics.getHeight());

    graphicsContext.dispose();

    textWidget.addDisposeListener(e -> caret.dispose());

    return caret;
  }

  /**
   * Reads the editor font preference as a JSON array of FontData strings, and builds one Font from
   * all entries. For example, an array with two strings gives a Font built from two FontData. If
   * the attribute or its value is missing, or the JSON fails to parse, the default font is
   * returned.
   */
  private Font buildFont(final Font defaultFont, final Display display) {
    final TextAttribute ta = textAttributeService.get("synetia.ui.pref.text.basic.editor.font");

    try {
      if (ta != null) {
        final String s = ta.getValue();
        if (s != null) {
          final JSONArray array = new JSONArray(s);
          final FontData[] fontList = new FontData[array.length()];
          for (int i = 0; i < array.length(); i++) {
            fontList[i] = new FontData(array.getString(i));
          }

          return new Font(display, fontList);
        }
      }
    } catch (final JSONException e) {
      e.printStackTrace();
    }

    return defaultFont;
  }

  /**
   * The viewer serves both text operation interfaces, so the two checks return the same object.
   * Any other adapter type gets null.
   */
  @Override
  public Object getAdapter(@SuppressWarnings("rawtypes") final Class adapter) {
    if (adapter == ITextOperationTarget.class) {
      return viewer;
    }
    if (adapter == ITextOperationTargetExtension.class) {
      return viewer;
    }
    if (adapter == IRewriteTarget.class) {
      return viewer.getRewriteTarget();
    }

    return null;
  }

  /**
   * Sets a new document without any content and empties the undo/redo cache.
   */
  private Document setNewDocument() {
    return setNewDocument("");
  }

  /**
   * Sets a new document with the given content and empties the undo/redo cache.
   */
  private Document setNewDocument(final String code) {
    // A new Document is built each time rather than the old one being refilled. Its content is set
    // in the constructor, so loading it fires no change event and leaves the dirty flag alone.
    final Document document = new Document(code);
    document.addDocumentListener(new IDocumentListener() {
      @Override
      public void documentChanged(final DocumentEvent event) {
        // Every change, including typing, undo and redo, marks the part dirty.
        dirtyable.setDirty(true);
      }

      @Override
      public void documentAboutToBeChanged(final DocumentEvent event) {
      }
    });

    // The previous undo manager is disconnected so its history is dropped along with the old
    // document.
    if (viewer.getUndoManager() != null) {
      viewer.getUndoManager().disconnect();
    }

    // The new manager keeps up to 1000 undo steps and must be connected before the document is
    // set.
    final TextViewerUndoManager undoManager = new TextViewerUndoManager(1000);
    undoManager.connect(viewer);
    viewer.setUndoManager(undoManager);

    viewer.setDocument(document);

    return document;
  }

  @Persist
  public void persist(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell) {
    // syncExec runs the save on the UI thread, which the dialog and widget access need, and blocks
    // the caller until the save finishes.
    sync.syncExec(new Runnable() {

      @Override
      public void run() {
        try {
          // With no file yet, the user picks one. If they cancel, open returns null, nothing is
          // written and the part stays dirty.
          if (getScriptFile() == null) {
            final FileDialog saveDialog = new FileDialog(shell, SWT.SAVE);
            saveDialog.setText("Save Script");
            final String saveFilePath = saveDialog.open();
            if (saveFilePath != null) {
              // The file is recorded first, so its path reaches the recent list and tooltip even
              // if the write that follows fails.
              setScriptFile(new File(saveFilePath));
              // This FileUtils.write overload encodes with the platform default charset.
              FileUtils.write(scriptFile, getEditorContent());
              dirtyable.setDirty(false);
            }
          } else {
            FileUtils.write(getScriptFile(), getEditorContent());
            dirtyable.setDirty(false);
          }
        } catch (final Exception e) {
          // On failure the error is logged and a notification is shown, and the dirty flag stays
          // set.
          logger.log(LogService.LOG_ERROR, "Could not save script to file " + getScriptFile(), e);
          Notifier.error(Messages.editor_script_save, Messages.editor_script_save_error);
        }
      }
    });
  }

  /**
   * Returns the content of this editor.
   * 
   * @return Editor content as a single string.
   */
  public String getEditorContent() {
    return viewer.getDocument().get();
  }

  /**
   * Loading replaces the document and its undo history. The dirty flag is cleared after the swap
   * because loading is not an edit.
   */
  public void setEditorContent(final File scriptFile, final String content) {
    setScriptFile(scriptFile);
    setNewDocument(content);
    dirtyable.setDirty(false);
  }

  public void newScript() {
    // A null file leaves the recent list and tooltip untouched in setScriptFile, so the tooltip is
    // cleared explicitly on the next line.
    setEditorContent(null, "");
    part.setTooltip(null);
    dirtyable.setDirty(false);
  }

  @Override
  public ITextViewer getViewer() {
    return viewer;
  }

  @Override
  public String getInputUri() {
    if (scriptFile != null) {
      return scriptFile.getAbsolutePath();
    }
    return "synetia.ui.editor.script";
  }

  public boolean isReadOnly() {
    return false;
  }

  @Override
  public IDocument getDocument() {
    return viewer.getDocument();
  }

  /**
   * @see #overwriteMode
   */
  public boolean isOverwriteMode() {
    return overwriteMode;
  }

  /**
   * Passing null only clears the field. Each non-null file is pushed to the front of the recent
   * list, which is saved to disk, and becomes the tooltip.
   */
  public void setScriptFile(final File file) {
    scriptFile = file;
    if (scriptFile != null) {
      recentScriptService.add(scriptFile.getAbsolutePath());
      part.setTooltip(file.getAbsolutePath());
    }
  }

  public File getScriptFile() {
    return scriptFile;
  }

  /**
   * @see #overwriteMode
   */
  public void setOverwriteMode(final boolean overwriteMode) {
    this.overwriteMode = overwriteMode;
  }

  /**
   * Listens to keyboard events to determine whenever overwrite mode has been toggled by the user which changes the
   * shape of the cursor.
   */
  class EditModeListener implements KeyListener {

    private final IEventBroker eventBroker;

    public EditModeListener(final IEventBroker eventBroker) {
      this.eventBroker = eventBroker;
    }

    @Override
    public void keyPressed(final KeyEvent e) {
      // Each Insert key press flips the mode, posts the new state asynchronously, and swaps the
      // caret to match.
      if (e.keyCode == SWT.INSERT) {
        setOverwriteMode(!isOverwriteMode());
        eventBroker.post("synetia/ui/editor/overwrite/changed", isOverwriteMode() ? Boolean.TRUE : Boolean.FALSE);

        changeCaretPresentation(isOverwriteMode());
      }
    }

    private void changeCaretPresentation(final boolean overwriteMode) {
      if (overwriteMode) {
        // The widget switches between the two prebuilt carets rather than resizing one.
        viewer.getTextWidget().setCaret(overwriteCaret);
      } else {
        viewer.getTextWidget().setCaret(defaultCaret);
      }
    }

    @Override
    public void keyReleased(final KeyEvent e) {
      // no action on key released
    }

  }

  /**
   * Broadcasts an event via the global {@link IEventBroker} towards other views or listeners whenever the cursor
   * position changes inside the editor.
   */
  class CursorPositionChangedListener implements KeyListener, MouseListener {

    private IEventBroker eventBroker;

    public CursorPositionChangedListener(final IEventBroker eventBroker) {
      this.eventBroker = eventBroker;
    }

    @Override
    public void mouseDoubleClick(final MouseEvent e) {
    }

    @Override
    public void mouseDown(final MouseEvent e) {
      // The cast holds because this listener is registered only on the viewer's StyledText.
      StyledText source = (StyledText) e.getSource();
      sendPositionUpdate(source);
    }

    @Override
    public void mouseUp(final MouseEvent e) {
    }

    @Override
    public void keyPressed(final KeyEvent e) {
      StyledText source = (StyledText) e.getSource();
      sendPositionUpdate(source);
    }

    @Override
    public void keyReleased(final KeyEvent e) {
    }

    /**
     * Sends a 1-based line and column from the selection start, e.g. offset 12 on a line starting
     * at offset 10 gives column 3.
     */
    public void sendPositionUpdate(final StyledText widget) {
      final Point selection = widget.getSelection();
      if (selection != null) {
        int x = selection.x;
        // getLineAtOffset is zero-based, so the line number sent is the line index plus 1.
        final int y = widget.getLineAtOffset(x);
        final int offsetAtLine = widget.getOffsetAtLine(y);
        x = x - offsetAtLine;
        sendEvent(y + 1, x + 1);
      }
    }

    private void sendEvent(final int line, final int column) {
      // post delivers the Position asynchronously to subscribers of this topic.
      eventBroker.post("synetia/ui/editor/position/changed", new Position(line, column));
    }

  }

}
