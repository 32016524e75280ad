package synetia.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Builds and reads the input URIs of remote editors: "remotefile://" + Base64(connection name) +
 * path, the form the open handlers compose.
 */
public class EditorInputUriUtil {

	public static final String SCHEME = "remotefile://"; //$NON-NLS-1$

	private static final String SLASH = "/"; //$NON-NLS-1$

	public static String buildInputUri(String pConnectionName, String pPath) {
		// A path without a leading slash gets one, e.g. "a/b" becomes "/a/b"; endOfConnection
		// needs that slash to find where the name ends.
		String path = pPath.startsWith(SLASH) ? pPath : SLASH + pPath;
		// The standard encoder pads, so the encoded name's length is always a multiple of four.
		return SCHEME + Base64.getEncoder().encodeToString(pConnectionName.getBytes(StandardCharsets.UTF_8)) + path;
	}

	/**
	 * @return the connection name, or null if the URI is not a remote file URI
	 */
	public static String getConnectionName(String pInputUri) {
		int end = endOfConnection(pInputUri);
		if (end < 0)
			return null;
		// Text after the scheme that is not Base64 makes decode throw IllegalArgumentException.
		byte[] name = Base64.getDecoder().decode(pInputUri.substring(SCHEME.length(), end));
		return new String(name, StandardCharsets.UTF_8);
	}

	/**
	 * @return the path of the member or stream file, or null if the URI is not a remote file URI
	 */
	public static String getMemberPath(String pInputUri) {
		int end = endOfConnection(pInputUri);
		return end < 0 ? null : pInputUri.substring(end);
	}

	/**
	 * @return "connection:path", which names a remote file across all connections
	 */
	public static String getFullFilePath(String pInputUri) {
		int end = endOfConnection(pInputUri);
		return end < 0 ? null : getConnectionName(pInputUri) + ":" + pInputUri.substring(end); //$NON-NLS-1$
	}

	/**
	 * The encoded name has a length that is a multiple of four, so the path starts at the first
	 * "/" after such a length (Base64 itself may contain "/").
	 */
	private static int endOfConnection(String pInputUri) {
		if (pInputUri == null || !pInputUri.startsWith(SCHEME))
			return -1;
		int start = SCHEME.length();
		int idx = pInputUri.indexOf(SLASH, start);
		while (idx >= 0 && ((idx - start) % 4 != 0 || idx == start))
			idx = pInputUri.indexOf(SLASH, idx + 1);
		return idx;
	}
}
