/*
 * Provides an editable one-column table of library names whose row 0 is an empty placeholder where
 * new names are typed. setInput puts that placeholder first, followed by the input names that are
 * non-blank and pass the validator. Editing row 0 splits the typed text into new rows at the end,
 * while editing any other row replaces or removes that row. Drag and drop reorders rows but keeps
 * row 0 on top, and getElements reads back every row after it, without duplicates.
 */
package synetia.ui.widgets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import synetia.common.ui.MiniMessage;
import synetia.i18n.Messages;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TableDragSourceEffect;
import org.eclipse.swt.dnd.TableDropTargetEffect;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class LibraryList extends Composite {

  private Table fTable;
  private TableViewer fViewer;
  /**
   * Default check: a value longer than 10 characters after trimming is rejected (e.g. "
   * ABCDEFGHIJK" trims to 11). A rejected value shows its message above the table and returns it,
   * while null means valid. Because the message pops up inside the check, every isValid call,
   * including those made by setInput, can show one.
   */
  private ICellEditorValidator fValidator = value -> {
    int l = value.toString().trim().length();

    if (l > 10) {
      String m = MessageFormat.format(Messages.liblist_notvalid, value.toString(), Integer.valueOf(10));
      MiniMessage.get(3000).above(fTable).open(m);
      return m;
    }

    return null;
  };

  /**
   * Default normalization trims and upper-cases, so " lib1 " becomes "LIB1"; setModifier replaces
   * it.
   */
  private IModifier fModifier = value -> value.trim().toUpperCase();

  /**
   * Runs the main constructor first, then swaps in the validator; null becomes an accept-all
   * validator so isValid can always be called.
   */
  public LibraryList(final Composite parent, final int style, final ICellEditorValidator pValidator) {
    this(parent, style);
    fValidator = pValidator;
    if (fValidator == null) {
      fValidator = pValue -> null;
    }
  }

  /**
   * Create the composite.
   */
  public LibraryList(final Composite parent, final int style) {
    super(parent, style);
    setLayout(new FillLayout());

    final Composite composite = new Composite(this, SWT.NONE);
    final TableColumnLayout tcl_composite = new TableColumnLayout();
    composite.setLayout(tcl_composite);

    fViewer = new TableViewer(composite, SWT.FULL_SELECTION);
    fTable = fViewer.getTable();
    fTable.setLinesVisible(true);
    fTable.setHeaderVisible(false);

    fViewer.setContentProvider(ArrayContentProvider.getInstance());

    Transfer[] types = new Transfer[] { TextTransfer.getInstance() };

    DragSource dragSource = new DragSource(fTable, DND.DROP_MOVE);
    dragSource.setDragSourceEffect(new TableDragSourceEffect(fTable));
    dragSource.setTransfer(types);
    dragSource.addDragListener(getDragListener(fTable));

    DropTarget dropTarget = new DropTarget(fTable, DND.DROP_MOVE);
    dropTarget.setDropTargetEffect(new TableDropTargetEffect(fTable));
    dropTarget.setTransfer(types);
    dropTarget.addDropListener(getDropListener(fTable));

    final TextCellEditor cellEditor = new TextCellEditor(fTable);
    // The TextCellEditor's control is a Text, and its context menu is replaced by a single paste
    // entry.
    cellEditor.getControl().setMenu(getPasteMenu((Text) cellEditor.getControl()));

    TableViewerColumn tableViewerColumn = new TableViewerColumn(fViewer, SWT.NONE);

    tableViewerColumn.setEditingSupport(new EditingSupport(fViewer) {
      @Override
      protected boolean canEdit(final Object element) {
        return true;
      }

      @Override
      protected CellEditor getCellEditor(final Object element) {
        return cellEditor;
      }

      @Override
      protected Object getValue(final Object element) {
        // The editor opens with the modified form, so by default the shown text is trimmed and
        // upper case.
        return fModifier.modify(element.toString());
      }

      @Override
      protected void setValue(final Object element, final Object pValue) {
        // Row position is found by comparing element strings; row 0 is the empty placeholder.
        int index = getItemIndex(fViewer, (String) element);

        // the first row takes new entries, separated by blanks and/or commas
        if (index == 0) {
          // Splits on runs of blanks and/or commas. For example, "lib1, lib2 lib3" gives lib1,
          // lib2 and lib3, while "a,,  b" gives a, an empty piece and b, which is why the blank
          // check below is needed.
          List<String> values = Arrays.asList(pValue.toString().trim().split("(\\s+,+\\s+|\\s+|\\s+,+|,\\s+|,+)")); //$NON-NLS-1$
          for (String se : values) {
            // A piece is added only when it is non-blank, passes the validator and no row's shown
            // text equals it.
            if (!se.trim().isEmpty() && fValidator.isValid(se) == null) {
              boolean found = false;
              for (TableItem e : fViewer.getTable().getItems()) {
                if (e.getText().equals(se)) {
                  found = true;
                  break;
                }
              }
              if (!found) {
                fViewer.insert(fModifier.modify(se), -1);
              }
            }
          }

          // Row 0 itself is never written, so it stays the empty placeholder.
          return;
        }

        // Other rows: an invalid value leaves the row as it was, a blank one deletes the row, and
        // anything else replaces it with the modified value.
        if (fValidator.isValid(pValue) == null) {
          if (pValue.toString().trim().isEmpty()) {
            fViewer.remove(element);
          } else {
            fViewer.replace(fModifier.modify(pValue.toString()), index);
          }
        }
      }
    });

    tableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(final Object element) {
        // The empty placeholder shows the new-entries hint, and getBackground gives it a
        // disabled-style background.
        return element.toString().isEmpty() ? Messages.liblist_newentries : element.toString();
      }

      @Override
      public Color getBackground(final Object pElement) {
        return pElement.toString().isEmpty() ? getDisplay().getSystemColor(SWT.COLOR_TEXT_DISABLED_BACKGROUND) : null;
      }
    });

    TableColumn tblclmnCol = tableViewerColumn.getColumn();
    // One weighted column with a minimum width of 20 that can be resized, so it fills the table
    // width.
    tcl_composite.setColumnData(tblclmnCol, new ColumnWeightData(1, 20, true));
  }

  /**
   * The menu's item replaces the whole editor text with the clipboard text, after turning line
   * separators into blanks and collapsing runs of two or more whitespace characters into one. For
   * example, "LIB1", a separator, then "LIB2" becomes "LIB1 LIB2", which row 0 splits into two
   * names. The menu is disposed with this composite.
   */
  private Menu getPasteMenu(final Text pParent) {
    Menu menu = new Menu(pParent);
    MenuItem item = new MenuItem(menu, SWT.NONE);
    item.addListener(SWT.Selection, e -> {

      Clipboard clipboard = new Clipboard(getDisplay());

      TextTransfer textTransfer = TextTransfer.getInstance();

      String textData = (String) clipboard.getContents(textTransfer);

      if (textData != null) {
        textData = textData.replaceAll(System.lineSeparator(), " ");
        textData = textData.replaceAll("\\s{2,}", " ");
        pParent.setText(textData);
      }

      clipboard.dispose();
    });
    item.setText(Messages.ui_paste);
    addDisposeListener(e -> menu.dispose());
    return menu;
  }

  private DropTargetAdapter getDropListener(final Table ptable) {
    return new DropTargetAdapter() {
      @Override
      public void dragOver(final DropTargetEvent event) {
        // Feedback depends on the pointer's height within the hovered row: the top third inserts
        // before, the bottom third inserts after, and the middle selects. For a row at y = 40 with
        // height 18, that means before below 46 and after above 52.
        event.feedback = DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL;
        if (event.item != null) {
          TableItem item = (TableItem) event.item;
          Point pt = ptable.getDisplay().map(null, ptable, event.x, event.y);
          Rectangle bounds = item.getBounds();
          if (pt.y < bounds.y + bounds.height / 3) {
            event.feedback |= DND.FEEDBACK_INSERT_BEFORE;
          } else if (pt.y > bounds.y + 2 * bounds.height / 3) {
            event.feedback |= DND.FEEDBACK_INSERT_AFTER;
          } else {
            event.feedback |= DND.FEEDBACK_SELECT;
          }
        }
      }

      @Override
      public void drop(final DropTargetEvent event) {
        if (event.data == null) {
          event.detail = DND.DROP_NONE;
          return;
        }
        if (event.item != null) {

          // A drop on row 0 goes to index 1 so the placeholder stays first. The dragged text
          // equals its element, because only non-blank rows can be dragged and those show their
          // element as text, so remove finds it.
          int index = getItemIndex(fViewer, (String) event.item.getData());

          // keep the new-entries row on top
          if (index == 0) {
            index = 1;
          }

          fViewer.remove(event.data);
          fViewer.insert(event.data, index);
        }
      }
    };
  }

  /**
   * Linear scan returning the first row whose element equals pItem, or -1 when none does.
   */
  private int getItemIndex(final TableViewer pViewer, final String pItem) {
    for (int i = 0; i < pViewer.getTable().getItemCount(); i++) {
      if (pViewer.getElementAt(i).equals(pItem)) {
        return i;
      }
    }
    return -1;
  }

  private DragSourceListener getDragListener(final Table ptable) {
    // One-element array so the anonymous listener can keep the dragged row between dragStart,
    // dragSetData and dragFinished.
    final TableItem[] dragSourceItem = new TableItem[1];
    return new DragSourceListener() {

      @Override
      public void dragStart(final DragSourceEvent event) {
        TableItem[] selection = ptable.getSelection();
        // Only a single selected, non-blank row may be dragged, which keeps the placeholder in
        // place.
        if (selection.length == 1 && !selection[0].getData().toString().trim().isEmpty()) {
          event.doit = true;
          dragSourceItem[0] = selection[0];
        } else {
          event.doit = false;
        }
      }

      @Override
      public void dragSetData(final DragSourceEvent event) {
        event.data = dragSourceItem[0].getText();
      }

      @Override
      public void dragFinished(final DragSourceEvent event) {
        dragSourceItem[0] = null;
      }
    };
  }

  /**
   * Standalone demo: shows the list with sample names and prints getElements to standard output
   * when List is pressed.
   */
  public static void main(final String[] args) {
    Display display = new Display();
    Shell shell = new Shell(display);
    shell.setLayout(new GridLayout(1, true));

    LibraryList c2 = new LibraryList(shell, SWT.BORDER);
    GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    c2.setLayoutData(gridData);

    c2.setInput(new String[] { "AAAA", "bbb", "ccc", "ddd", "eee", "fff", "ggg", "hhh" });

    Button button = new Button(shell, SWT.PUSH);
    button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
    button.setText("List");
    button.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        String[] elements = c2.getElements();
        for (int i = 0; i < elements.length; i++) {
          System.out.println(elements[i]);
        }
      }
    });

    shell.pack();
    shell.open();
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    display.dispose();
  }

  /**
   * Reads rows 1 onward, skipping the placeholder; e.g. rows "", "A", "B", "A" give ["A", "B"],
   * dropping the repeat and keeping first-seen order.
   */
  public String[] getElements() {
    if (fTable.getItemCount() == 0) {
      return new String[0];
    }
    List<String> elements = new ArrayList<>();
    for (int i = 0; i < fTable.getItemCount() - 1; i++) {
      String lib = fViewer.getElementAt(i + 1).toString();
      if (!elements.contains(lib)) {
        elements.add(lib);
      }
    }

    return elements.toArray(new String[0]);
  }

  public TableViewer getViewer() {
    return fViewer;
  }

  /**
   * Always starts with the "" placeholder. Blank or invalid names are dropped, and kept names are
   * neither modified nor de-duplicated; a null array throws NullPointerException.
   */
  public void setInput(final String[] pInput) {
    List<String> input = new ArrayList<>();
    input.add("");
    for (String element : pInput) {
      if ((fValidator.isValid(element) == null) && !element.trim().isEmpty()) {
        input.add(element);
      }
    }
    fViewer.setInput(input.toArray());
  }

  /**
   * Affects later edits only, so rows already shown keep their text; returns this for chaining.
   */
  public LibraryList setModifier(final IModifier pModifier) {
    fModifier = pModifier;
    return this;
  }

}
