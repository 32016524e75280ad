package synetia.ui.dialog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding of URI parts.
 */
class EncodingUtil {

	private EncodingUtil() {
	}

	/**
	 * Encodes a text as JavaScript's encodeURIComponent does: UTF-8, every character except
	 * letters, digits and - _ . ! ~ * ' ( ) percent-encoded, a space as %20 (not +), so that it
	 * can stand in a mailto or query part.
	 */
	static String encodeURIComponent(String pText) {
		// URLEncoder encodes a space as + and also encodes ! ' ( ) ~; these are turned back. A
		// literal + is already %2B, so only spaces become %20, e.g. "a b!" gives "a%20b!".
		return URLEncoder.encode(pText, StandardCharsets.UTF_8).replace("+", "%20").replace("%21", "!")
				.replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
	}
}
