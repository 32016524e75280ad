/*
 * Posts the cursor position to the position-changed topic. When the current ast is null or an Ast,
 * or no line type can be found, only the bare position is posted. Otherwise the line at the cursor
 * is classified from its character columns and posted in a map together with the position and a
 * free flag.
 */
package synetia.ui.editor.rpg;

import java.util.HashMap;
import java.util.Map;

import synetia.common.model.LineType;
import synetia.services.util.LineTypeMapper;
import synetia.ui.api.Position;
import synetia.ui.editor.AstProvider;
import synetia.ui.editor.CursorPositionChangedListener;
import synetia.ui.editor.rpg.ast.Ast;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.graphics.Point;

public class RpgCursorPositionChangedListener extends
		CursorPositionChangedListener {

	private AstProvider astProvider;

	public RpgCursorPositionChangedListener(IEventBroker eventBroker,
			ITextViewer viewer, AstProvider astProvider) {
		super(eventBroker, viewer);
		this.astProvider = astProvider;
	}

	@Override
	public void sendPositionUpdate() {
		Position position = getCurrentPosition();
		if (position != null) {
			LineType lineType = getLineType(viewer);
			if (lineType == null) {
				eventBroker.post("synetia/ui/editor/position/changed",
						position);
			} else {
				Map<String, Object> data = new HashMap<String, Object>();
				// This is the key the e4 event broker uses for a single data object, so
				// subscribers read the position the same way in both branches.
				data.put("org.eclipse.e4.data", position);
				data.put("linetype", lineType);
				data.put("free", (astProvider.getAst() == null || (astProvider
						.getAst() instanceof Ast)) ? Boolean.TRUE
						: Boolean.FALSE);
				eventBroker.post("synetia/ui/editor/position/changed", data);
			}
		}
	}

	/**
	 * Uses only the start offset of the selection. An asterisk at index 6 returns Comment before
	 * the specification letter is checked. Otherwise the character at index 5 is upper-cased and
	 * mapped; for example, "     dNAME" passes "D" to LineTypeMapper.
	 */
	private LineType getLineType(ITextViewer viewer) {
		if (astProvider.getAst() == null) {
			return null;
		}
		if (astProvider.getAst() instanceof Ast) {
			return null;
		}
		try {
			Point selection = viewer.getSelectedRange();
			if (selection == null) {
				return null;
			}
			int x = selection.x;
			int lineNumber = viewer.getDocument().getLineOfOffset(x);
			String line = viewer.getTextWidget().getLine(lineNumber);
			// Index 5 must exist before it can be read, so lines shorter than six characters give
			// no line type.
			if (line.length() < 6) {
				return null;
			}
			if (line.length() >= 7 && line.charAt(6) == '*') {
				return LineType.Comment;
			}
			return LineTypeMapper.getLineType(line.substring(5, 6)
					.toUpperCase());
		} catch (Exception e) {
			logger.error("Could not determine line type.", e);
		}
		return null;
	}

}
