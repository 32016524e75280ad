/*
 * Resolves attribute names for IFS stream files. For a StreamFile, "streamfile", "basename" and
 * "ifspath" (in any case) map to the file name, the name without its extension, and the full path.
 * Any other object or attribute returns null.
 */
package synetia.ui.compile;

import synetia.common.model.IRemoteObject;
import synetia.common.model.StreamFile;
import synetia.ui.api.ICompileArgumentResolver;

import org.apache.commons.io.FilenameUtils;

public class StreamFileArgumentResolver implements ICompileArgumentResolver {
	@Override
	public String resolve(final IRemoteObject remoteObject, final String attribute) {
	
		if (!(remoteObject instanceof StreamFile)) {
			return null;
		}
		
		if ("streamfile".equalsIgnoreCase(attribute)) {
			return remoteObject.getName();
		}

		if ("basename".equalsIgnoreCase(attribute)) {
			// getBaseName drops any directory part and the last extension, e.g. "prog.sqlrpgle"
			// gives "prog".
			return FilenameUtils.getBaseName(remoteObject.getName());
		}

		if ("ifspath".equalsIgnoreCase(attribute)) {
			return remoteObject.getPath();
		}
		
		return null;
	}
}
