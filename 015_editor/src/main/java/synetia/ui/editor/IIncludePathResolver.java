/*
 * Resolves an include path relative to a source member, given either as a remote object or as a
 * cached library and member name, optionally with cached path arrays; every variant may throw.
 */
package synetia.ui.editor;

import synetia.common.model.IRemoteObject;

public interface IIncludePathResolver
{
	public String resolvePath(String path, IRemoteObject memberResource) throws Exception;
	public String resolvePath(String path, String chachedSourceLibrary, String cachedSourceMember) throws Exception;
	public String resolvePath(String path, IRemoteObject memberResource, String[] cachedFilePaths) throws Exception;
	public String resolvePath(String path, String chachedSourceLibrary, String cachedSourceMember, String[] cachedLinkPaths) throws Exception;
}
