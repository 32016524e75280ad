/*
 * Adapts the open handler to stream files: the input URI is the Base64-encoded connection name
 * followed by the path, the label is the file name, and the tooltip is the system name, a colon
 * and the path.
 */
package synetia.ui.explorer.api;

import synetia.common.model.StreamFile;

public abstract class AbstractOpenStreamFileHandler extends AbstractOpenHandler<StreamFile> {

	@Override
	protected String getConnectionName(StreamFile pSource) {
		return pSource.getConnection().getName();
	}

	@Override
	protected String createPartLabel(StreamFile pSource) {
		return pSource.getName();
	}

	@Override
	protected String composeInputUri(StreamFile pSource) {
		return "remotefile://" + encode(pSource.getConnection().getName()) + pSource.getPath();
	}

	@Override
	protected String createPartTooltip(StreamFile pSource) {
		return pSource.getConnection().getSystemName() + ":" + pSource.getPath();
	}
}
