package synetia.ui.editor.script;

import com.ibm.as400.access.QSYSObjectPathName;

import synetia.common.EditorInputUriUtil;
import synetia.ui.api.IEditor;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class EditorLabelProvider extends LabelProvider {

  private IResourcePool imagePool;

  public EditorLabelProvider(IResourcePool imagePool) {
    this.imagePool = imagePool;
  }

  @Override
  public String getText(Object element) {
    // Elements must be IEditor instances; anything else fails the cast with a ClassCastException.
    final IEditor editor = (IEditor) element;

    final String inputUri = editor.getInputUri();

    if (inputUri.startsWith("remotefile://")) {
      final String path = EditorInputUriUtil.getMemberPath(inputUri);
      if (path.startsWith("/QSYS.LIB")) {
        QSYSObjectPathName pathName = new QSYSObjectPathName(path);
        return pathName.getMemberName();
      }
      // For example, a member path /home/u/run.sh is labelled run.sh.
      return FilenameUtils.getName(path);
    }

    return super.getText(element);
  }

  @Override
  public Image getImage(Object element) {
    final IEditor editor = (IEditor) element;

    final String inputUri = editor.getInputUri();
    if (inputUri.startsWith("remotefile://")) {
      final String path = EditorInputUriUtil.getMemberPath(inputUri);
      if (path.startsWith("/QSYS.LIB")) {
        return imagePool.getImageUnchecked("IMAGE_FILE_MEMBER");
      }
      return imagePool.getImageUnchecked("IMAGE_TEXT");
    }

    // A null image means no icon is shown for local or unsaved editors.
    return null;
  }

}
