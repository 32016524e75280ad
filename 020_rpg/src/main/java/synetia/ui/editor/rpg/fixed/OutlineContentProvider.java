/*
 * Feeds a fixed-form RPG AST to a JFace tree. The input is the root, and its children are the
 * outline categories that have content. Each category's children come from the matching AST
 * getter. inputChanged must record the AST before anything else returns elements.
 */
package synetia.ui.editor.rpg.fixed;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;

import synetia.ast.rpg.AST;
import synetia.ui.editor.rpg.OutlineCategories;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Outline of a fixed-form source: files, includes, prototypes, the program entry point,
 * procedures and subroutines of the {@link AST}. Empty categories are left out.
 */
public class OutlineContentProvider implements ITreeContentProvider {

	private static final Object[] NO_OBJECTS = new Object[0];

	@Inject
	@Optional
	@Named("pepLine")
	private Integer pepLine;

	private AST ast;

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Any other input clears the AST, after which every call returns no elements.
		this.ast = newInput instanceof AST ? (AST) newInput : null;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (ast == null) {
			return NO_OBJECTS;
		}
		if (parentElement instanceof AST) {
			List<OutlineCategories> categories = new ArrayList<>();
			for (OutlineCategories category : OutlineCategories.values()) {
				// PEP is shown only when a pepLine was injected; any other category is shown when
				// it has children, so a category that falls to the default branch is never listed.
				if (category == OutlineCategories.PEP ? pepLine != null : getChildren(category).length > 0) {
					categories.add(category);
				}
			}
			return categories.toArray();
		}
		if (parentElement instanceof OutlineCategories) {
			switch ((OutlineCategories) parentElement) {
			case Files:
				return ast.getFiles();
			case Includes:
				return ast.getIncludes();
			case Prototypes:
				return ast.getPrototypes();
			case Procedures:
				return ast.getProcedures();
			case Subroutines:
				return ast.getSubroutines();
			default:
				return NO_OBJECTS;
			}
		}
		return NO_OBJECTS;
	}

	@Override
	public Object getParent(Object element) {
		// Only categories know their parent; AST elements report none.
		return element instanceof OutlineCategories ? ast : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// The answer is computed by building the children, so at the root every category is
		// queried.
		return getChildren(element).length > 0;
	}
}
