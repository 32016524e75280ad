/*
 * SWT composite that stacks a one-line message label above a bordered tree viewer filling the
 * remaining space. The label text is set with setText, and getViewer hands the viewer to the
 * caller, which supplies its content and label providers.
 */
package synetia.ui.search;

import jakarta.inject.Inject;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;

@SuppressWarnings("restriction")
public class SearchResultWidget extends Composite {
  private Label fMessage;
  private TreeViewer fTreeViewer;

  @Inject
  public SearchResultWidget(Composite parent) {
    super(parent, SWT.NONE);
    createContents();
  }

  private void createContents() {
    setLayout(new GridLayout(1, false));

    fMessage= new Label(this, SWT.NONE);
    fMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    
    Composite composite= new Composite(this, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    // TreeColumnLayout must be set on the tree's parent, and that parent should hold only the
    // tree, which is why the tree gets its own wrapper composite.
    composite.setLayout(new TreeColumnLayout());

		fTreeViewer= new TreeViewer(composite, SWT.BORDER);

		Tree tree= fTreeViewer.getTree();
		tree.setLinesVisible(true);
  }

  /**
   * SWT's Composite throws an SWTException when subclassed outside SWT; an empty override allows
   * this subclass.
   */
  protected void checkSubclass() {
    // subclassing allowed
  }

  public TreeViewer getViewer() {
    return fTreeViewer;
  }
  
  public void setText(String pMessage) {
		fMessage.setText(pMessage);
	}
}
