/*
 * Finds which tree row shows a model element in a JFace TreeViewer, where that row lies in pixels,
 * and the element's path in the model. getVisibleItem and getItemPoint first let the viewer create
 * items for the element and then put the user's expansion state back. They then search the
 * existing TreeItems depth first with a TreeItemDataComparator and step up to the first collapsed
 * ancestor, which is the row actually shown. getItemPoint counts the rows displayed above that row
 * and turns the count into pixels using the scroll position. findPath works on the content
 * provider alone, without touching widgets.
 */
package synetia.ui.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public final class SwtTreeHelper {

	private SwtTreeHelper() {
		// Utility class
	}

	/**
	 * Get the location of the control in the given container
	 *
	 * @param container the container to compute the location relative to.
	 *
	 * @param control that should be located.
	 *
	 * @return the location in the given container
	 */
	public static Point getLocation(Control container, Control control) {
		// Both origins are mapped to display coordinates and subtracted; e.g. a container at (100,
		// 50) and a control at (130, 80) give (30, 30).
		Point containerLocation = container.toDisplay(0, 0);

		Point controlLocation = control.toDisplay(0, 0);

		return new Point(controlLocation.x - containerLocation.x, controlLocation.y - containerLocation.y);
	}

	/**
	 * True only when the row found is the element's own item, so false when a collapsed ancestor
	 * stands in for it or nothing matches (a null item then reaches matchedItem).
	 */
	public static boolean isVisible(TreeViewer treeViewer, Object item, TreeItemDataComparator itemComparator) {
		TreeItem visibleItem = getVisibleItem(treeViewer, item, itemComparator);
		return itemComparator.matchedItem(visibleItem, item);
	}

	/**
	 * Returns the element's own item if every ancestor is expanded, otherwise the outermost
	 * collapsed ancestor, or null when no item matches.
	 */
	public static TreeItem getVisibleItem(TreeViewer treeViewer, Object item, TreeItemDataComparator itemComparator) {
		// save expand state
		TreePath[] expandedTreePaths = treeViewer.getExpandedTreePaths();

		// reveal the element so that its tree items exist
		treeViewer.expandToLevel(item, 0);

		// restore expand state
		treeViewer.setExpandedTreePaths(expandedTreePaths);

		TreeItem foundItem = findExpand(treeViewer, item, itemComparator);

		return visibleItem(foundItem);
	}

	// CHECKSTYLE:OFF too complex
	public static Point getItemPoint(TreeViewer treeViewer, Object item, TreeItemDataComparator itemComparator) {
		// The Point is not an x/y location: x holds the top and y the bottom pixel offset of the
		// visible row, header included.
		Tree tree = treeViewer.getTree();

		// save expand state
		TreePath[] expandedTreePaths = treeViewer.getExpandedTreePaths();

		// reveal the element so that its tree items exist
		treeViewer.expandToLevel(item, 0);

		// restore expand state
		treeViewer.setExpandedTreePaths(expandedTreePaths);

		int top = 0;
		int bottom = 0;

		int headerHeight = tree.getHeaderVisible() ? tree.getHeaderHeight() : 0;

		int gridLineWidth = tree.getLinesVisible() ? tree.getGridLineWidth() : 0;
		int rowHeight = tree.getItemHeight() + gridLineWidth;

		// The scrollbar selection is used as the index of the first row shown, so rows scrolled
		// out above lower the row number, which can go negative.
		int topIndex = tree.getVerticalBar().getSelection();

		TreeItem foundItem = findExpand(treeViewer, item, itemComparator);

		TreeItem visibleItem = visibleItem(foundItem);

		TreeItem[] before = expandedItemsBefore(visibleItem);

		int row = before != null ? before.length : 0;

		row -= topIndex;

		// rowHeight minus gridLineWidth is just the item height; e.g. header 20, item height 18, 5
		// rows above, scrolled by 2: row 3, top 54, bottom 72, returned as (74, 92).
		top = row * (rowHeight - gridLineWidth);

		bottom = (row + 1) * (rowHeight - gridLineWidth);

		return new Point(headerHeight + top, headerHeight + bottom);
	}

	/**
	 * Create the tree path to the given child node.
	 *
	 * @param data the data
	 *
	 * @return the TreePath or null
	 */
	public static TreePath findPath(TreeViewer treeViewer, Object data, IElementComparer comparer) {
		// Returns null when the content provider is not an ITreeContentProvider or the data is not
		// reachable from the input; a null comparer falls back to Objects.equals.
		IContentProvider contentProvider = treeViewer.getContentProvider();
		if (contentProvider instanceof ITreeContentProvider tcp) {
			Object[] elements = tcp.getElements(treeViewer.getInput());
			return createPath(data, tcp, elements, TreePath.EMPTY, comparer);
		}
		return null;
	}

	private static TreeItem findExpand(TreeViewer treeViewer, Object data, TreeItemDataComparator compare) {
		TreeItem result = find(data, compare, treeViewer.getTree().getItems());
		if (result != null) {
			treeViewer.expandToLevel(result, 0);
		}
		return result;

	}

	/**
	 * Preorder depth-first search over items already created, where the first match wins; the
	 * visited set is new on each call, so it only skips an item repeated within one array.
	 */
	private static TreeItem find(Object data, TreeItemDataComparator compare, TreeItem[] items) {
		Set<Object> visitedObjects = new HashSet<>();

		for (TreeItem item : items) {
			if (item != null && !visitedObjects.contains(item)) {
				visitedObjects.add(item);
				if (compare.matchedItem(item, data)) {
					return item;
				} else {
					TreeItem[] children = item.getItems();
					TreeItem found = find(data, compare, children);
					if (found != null) {
						return found;
					}
				}
			}
		}
		return null;
	}

	private static TreeItem visibleItem(TreeItem item) {
		// Root-first path ending at item; it is empty for a null item, and then the final return
		// gives null.
		TreeItem[] treePath = treePath(item);

		for (int i = 0; i < treePath.length; i++) {
			TreeItem current = treePath[i];

			if (current == item) {
				return item;
			} else if (!current.getExpanded()) {
				return current;
			} else {
				continue;
			}
		}

		return treePath.length > 0 ? treePath[0] : null;
	}

	private static TreeItem[] treePath(TreeItem item) {
		List<TreeItem> itemList = new ArrayList<>();
		TreeItem current = item;
		while (current != null) {
			itemList.add(0, current);
			current = current.getParentItem();
		}

		return itemList.toArray(new TreeItem[itemList.size()]);
	}

	/**
	 * Holds every row displayed above item in top-down order, so its length is item's row index.
	 */
	private static TreeItem[] expandedItemsBefore(TreeItem item) {
		List<TreeItem> list = new ArrayList<>();
		fillItemsBefore(item, list);
		return list.toArray(new TreeItem[list.size()]);

	}

	private static void fillItemsBefore(TreeItem item, List<TreeItem> list) {
		if (item == null) {
			return;
		}

		TreeItem[] siblingsBefore = siblingsBefore(item);

		// Siblings are taken last to first, and each is prepended after its shown descendants,
		// giving on-screen order.
		for (int i = siblingsBefore.length - 1; i >= 0; i--) {
			TreeItem sibling = siblingsBefore[i];

			if (sibling.getExpanded()) {
				List<TreeItem> children = children(sibling);
				list.addAll(0, children);
			}

			list.add(0, sibling);
		}

		TreeItem parentItem = item.getParentItem();

		// The parent row sits directly above the first child; for a top-level item the walk ends
		// here.
		if (parentItem != null) {
			list.add(0, parentItem);

			if (parentItem.getExpanded()) {
				fillItemsBefore(parentItem, list);
			} else {
				return;
			}
		}

	}

	private static TreeItem[] siblingsBefore(TreeItem item) {
		int colIndex = 0;
		TreeItem parentItem = item.getParentItem();

		if (parentItem != null) {
			// A child's earlier siblings come from its parent item, and a top-level item's from
			// the Tree; an index of 0, or -1 when absent, gives an empty array.
			colIndex = parentItem.indexOf(item);

			if (colIndex > 0) {
				TreeItem[] items = parentItem.getItems();
				TreeItem[] result = new TreeItem[colIndex];
				System.arraycopy(items, 0, result, 0, colIndex);
				return result;
			}
		} else {
			if (item.getParent() != null) {
				colIndex = item.getParent().indexOf(item);
				if (colIndex > 0) {
					TreeItem[] items = item.getParent().getItems();
					TreeItem[] result = new TreeItem[colIndex];
					System.arraycopy(items, 0, result, 0, colIndex);
					return result;
				}
			}
		}

		return new TreeItem[0];
	}

	private static List<TreeItem> children(TreeItem item) {
		List<TreeItem> children = new ArrayList<>();

		for (TreeItem treeItem : item.getItems()) {
			// Items without data are neither counted nor descended into.
			if (treeItem.getData() != null) {
				children.add(treeItem);

				if (treeItem.getExpanded()) {
					children.addAll(children(treeItem));
				}
			}
		}

		return children;
	}

	/**
	 * Depth-first walk over the provider's children; an element already on the current path is
	 * skipped, which stops looping on cyclic models, and the returned path ends with the match.
	 */
	private static TreePath createPath(Object data, ITreeContentProvider cp, Object[] elements, TreePath parentPath,
			IElementComparer comparer) {
		if (elements == null) {
			return null;
		}
		for (Object object : elements) {
			if (object != null && !contains(parentPath, object, comparer)) {
				TreePath path = parentPath.createChildPath(object);
				if (equals(data, object, comparer)) {
					return path;
				}
				Object[] children = cp.getChildren(object);
				TreePath result = createPath(data, cp, children, path, comparer);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	private static boolean contains(TreePath p, Object data, IElementComparer comparer) {
		for (int i = 0; i < p.getSegmentCount(); i++) {
			Object segment = p.getSegment(i);
			if (equals(segment, data, comparer)) {
				return true;
			}
		}
		return false;
	}

	private static boolean equals(final Object o1, final Object o2, IElementComparer comparer) {
		if (comparer != null) {
			return comparer.equals(o1, o2);
		} else {
			return Objects.equals(o1, o2);
		}
	}

	public interface TreeItemDataComparator extends IElementComparer {
		/**
		 * An item matches when its data equals the object by Objects.equals; a null item never
		 * matches.
		 */
		public static final TreeItemDataComparator DEFAULT_COMPARATOR = new TreeItemDataComparator() {
			@Override
			public boolean matchedItem(TreeItem item, Object data) {
				if (item != null && equals(item.getData(), data)) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public boolean equals(Object a, Object b) {
				return Objects.equals(a, b);
			}

			@Override
			public int hashCode(Object element) {
				return element != null ? element.hashCode() : 0;
			}
		};

		public boolean matchedItem(TreeItem item, Object input);
	}
}
