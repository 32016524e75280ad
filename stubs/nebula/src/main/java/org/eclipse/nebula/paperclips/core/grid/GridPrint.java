/*
 * Stand-in for Nebula PaperClips' GridPrint (not on Maven Central), written anew: prints laid out
 * in columns and rows. Columns are given as "[align:]size[:grow], ..." with align l/c/r, size p or d
 * (the widest cell) or a width in points, and g for a column that takes the spare width; a cell
 * with a negative span fills the rest of its row. Each grid row stays on one page.
 */
package org.eclipse.nebula.paperclips.core.grid;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.paperclips.core.Print;
import org.eclipse.nebula.paperclips.core.PrintContext;
import org.eclipse.nebula.paperclips.core.PrintRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

/**
 * Parses each comma-separated column spec into an alignment, a fixed point width or a preferred
 * width, and a grow flag, then fills cells into rows left to right. Layout gives growing columns
 * any spare width and takes missing width first from growing columns, then preferred-width
 * columns, then any column, right to left. Each grid row becomes a single unsplittable row as tall
 * as its tallest cell, whereas PaperClips can break a tall grid row across pages.
 */
public class GridPrint implements Print {

    private static final class Column {
        int align = SWT.LEFT;
        int fixedPoints = -1;
        boolean grow;
    }

    private static final class Cell {
        final Print print;
        final int column;
        final int span;

        Cell(Print print, int column, int span) {
            this.print = print;
            this.column = column;
            this.span = span;
        }
    }

    private final List<Column> columns = new ArrayList<>();
    private final GridLook look;
    private final List<List<Cell>> rows = new ArrayList<>();
    private int nextColumn;

    public GridPrint(String columnSpec) {
        this(columnSpec, new DefaultGridLook(0, 0));
    }

    public GridPrint(String columnSpec, GridLook look) {
        for (String spec : columnSpec.split(",")) {
            Column column = new Column();
            for (String token : spec.trim().toLowerCase().split(":")) {
                token = token.trim();
                if (token.equals("l") || token.equals("left")) {
                    column.align = SWT.LEFT;
                } else if (token.equals("c") || token.equals("center")) {
                    column.align = SWT.CENTER;
                } else if (token.equals("r") || token.equals("right")) {
                    column.align = SWT.RIGHT;
                } else if (token.equals("g") || token.equals("grow")) {
                    column.grow = true;
                } else if (token.equals("p") || token.equals("d") || token.equals("preferred")
                        || token.equals("default")) {
                    column.fixedPoints = -1;
                } else if (token.matches("\\d+")) {
                    column.fixedPoints = Integer.parseInt(token);
                } else {
                    // Weighted grow tokens such as g(2), which PaperClips accepts, end up here and
                    // throw; in this stub all growing columns share spare width evenly, with the
                    // last one also getting the remainder.
                    throw new IllegalArgumentException("Invalid column spec: " + spec);
                }
            }
            columns.add(column);
        }
        this.look = look == null ? new DefaultGridLook(0, 0) : look;
    }

    public void add(Print print) {
        add(print, 1);
    }

    /** Adds a cell spanning the given number of columns; a negative span fills the rest of the row. */
    public void add(Print print, int columnSpan) {
        int span = columnSpan < 0 ? columns.size() - nextColumn : Math.min(Math.max(columnSpan, 1), columns.size());
        if (nextColumn + span > columns.size()) {
            nextColumn = 0; // does not fit: starts the next row
        }
        if (nextColumn == 0) {
            rows.add(new ArrayList<>());
        }
        rows.get(rows.size() - 1).add(new Cell(print, nextColumn, span));
        nextColumn = (nextColumn + span) % columns.size();
    }

    private int[] naturalWidths(PrintContext context) {
        int[] widths = new int[columns.size()];
        for (int c = 0; c < widths.length; c++) {
            if (columns.get(c).fixedPoints >= 0) {
                widths[c] = context.toPixelsX(columns.get(c).fixedPoints);
            }
        }
        for (List<Cell> row : rows) {
            for (Cell cell : row) {
                if (cell.span == 1 && columns.get(cell.column).fixedPoints < 0) {
                    widths[cell.column] = Math.max(widths[cell.column], cell.print.getPreferredWidth(context));
                }
            }
        }
        return widths;
    }

    @Override
    public int getPreferredWidth(PrintContext context) {
        int sum = context.toPixelsX(look.getHorizontalSpacing()) * (columns.size() - 1);
        for (int w : naturalWidths(context)) {
            sum += w;
        }
        return sum;
    }

    /** Natural widths; spare width goes to growing columns, missing width is taken from them first. */
    private int[] columnWidths(PrintContext context, int width) {
        int[] widths = naturalWidths(context);
        int available = Math.max(0, width - context.toPixelsX(look.getHorizontalSpacing()) * (columns.size() - 1));
        int total = 0;
        List<Integer> growing = new ArrayList<>();
        for (int c = 0; c < widths.length; c++) {
            total += widths[c];
            if (columns.get(c).grow) {
                growing.add(c);
            }
        }
        if (total < available && !growing.isEmpty()) {
            int extra = available - total;
            for (int i = 0; i < growing.size(); i++) {
                widths[growing.get(i)] += extra / growing.size() + (i == growing.size() - 1 ? extra % growing.size() : 0);
            }
        } else if (total > available) {
            int over = total - available;
            for (int pass = 0; pass < 3 && over > 0; pass++) {
                for (int c = widths.length - 1; c >= 0 && over > 0; c--) {
                    Column column = columns.get(c);
                    boolean shrink = pass == 0 ? column.grow : pass == 1 ? column.fixedPoints < 0 : true;
                    if (shrink) {
                        int cut = Math.min(over, widths[c]);
                        widths[c] -= cut;
                        over -= cut;
                    }
                }
            }
        }
        return widths;
    }

    @Override
    public List<PrintRow> layout(PrintContext context, int width) {
        int[] widths = columnWidths(context, width);
        int spacingX = context.toPixelsX(look.getHorizontalSpacing());
        int spacingY = context.toPixelsY(look.getVerticalSpacing());
        int[] columnX = new int[widths.length];
        for (int c = 1; c < widths.length; c++) {
            columnX[c] = columnX[c - 1] + widths[c - 1] + spacingX;
        }
        List<PrintRow> result = new ArrayList<>();
        for (int r = 0; r < rows.size(); r++) {
            List<Cell> row = rows.get(r);
            int[] offsets = new int[row.size()];
            List<List<PrintRow>> cellRows = new ArrayList<>();
            int height = 0;
            for (int i = 0; i < row.size(); i++) {
                Cell cell = row.get(i);
                int cellWidth = spacingX * (cell.span - 1);
                for (int c = cell.column; c < cell.column + cell.span; c++) {
                    cellWidth += widths[c];
                }
                int align = columns.get(cell.column).align;
                int printWidth = cellWidth;
                if (align != SWT.LEFT) {
                    printWidth = Math.min(cellWidth, cell.print.getPreferredWidth(context));
                    offsets[i] = align == SWT.CENTER ? (cellWidth - printWidth) / 2 : cellWidth - printWidth;
                }
                offsets[i] += columnX[cell.column];
                List<PrintRow> laidOut = cell.print.layout(context, printWidth);
                int h = 0;
                for (PrintRow pr : laidOut) {
                    h += pr.getHeight();
                }
                height = Math.max(height, h);
                cellRows.add(laidOut);
            }
            int rowHeight = height + (r < rows.size() - 1 ? spacingY : 0);
            result.add(new PrintRow() {
                @Override
                public int getHeight() {
                    return rowHeight;
                }

                @Override
                public void paint(GC gc, int x, int y) {
                    for (int i = 0; i < cellRows.size(); i++) {
                        int cy = y;
                        for (PrintRow pr : cellRows.get(i)) {
                            pr.paint(gc, x + offsets[i], cy);
                            cy += pr.getHeight();
                        }
                    }
                }
            });
        }
        return result;
    }
}
