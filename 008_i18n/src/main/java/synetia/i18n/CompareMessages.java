/*
 * Compares the current message bundle with a previous snapshot and a German bundle, all read as
 * classpath resources beside this class. It prints sorted reports of new, changed and deleted
 * keys, then the keys the German file lacks. Each file is parsed by load, which also lists any key
 * defined twice.
 */
package synetia.i18n;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

public class CompareMessages {

	public static void main(String[] args) throws URISyntaxException, IOException {
		var messages = load("messages.properties");
		var prvMessages = load("messages.prv.properties");
		var deMessages = load("messages_de.properties");
		System.out.println(messages);
		System.out.println(prvMessages);
		System.out.println("New Messages");
		System.out.println("==========");
		// Keys come out in sorted order because load returns a TreeMap, so every section lists
		// keys alphabetically.
		messages.keySet().forEach(key -> {
			if (!prvMessages.containsKey(key))
				System.out.println(key + "=" + messages.get(key));
		});
		System.out.println();
		System.out.println("Changed Messages");
		System.out.println("===========");
		messages.keySet().forEach(key -> {
			// A key counts as changed only when both maps hold it with unequal values, compared as
			// stored, so spacing after the first '=' or a kept backslash also counts as a change.
			if (prvMessages.containsKey(key) && !prvMessages.get(key).equals(messages.get(key))) {
				System.out.println("o: " + key + "=" + prvMessages.get(key));
				System.out.println("n: " + key + "=" + messages.get(key));
				System.out.println();
			}
		});
		System.out.println();
		System.out.println("Deleted Messages");
		System.out.println("==============");
		prvMessages.keySet().forEach(key -> {
			if (!messages.containsKey(key))
				System.out.println(key);
		});
		System.out.println();
		System.out.println("German Missing Messages");
		System.out.println("=====================");
		messages.keySet().forEach(key -> {
			if (!deMessages.containsKey(key))
				System.out.println(key + "=" + messages.get(key));
		});
		System.out.println();
		System.out.println("German Missing in prv");
		System.out.println("===================");
		// Lists keys from the previous snapshot that German lacks, whether or not they still exist
		// in the current file.
		prvMessages.keySet().forEach(key -> {
			if (!deMessages.containsKey(key))
				System.out.println(key);
		});
	}

	private static Map<String, String> load(String pfile) throws URISyntaxException, IOException {
		System.out.println();
		System.out.println("Duplicate keys in " + pfile);
		System.out.println("================");
		Map<String,String> result = new TreeMap<>();
		// A relative resource name resolves against this class's package, so the files must sit in
		// the synetia.i18n resource folder.
		try (var scanner = new Scanner(CompareMessages.class.getResourceAsStream(pfile))) {
			while(scanner.hasNextLine()) {
				String line = scanner.nextLine().trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					// join continuation lines ending with a backslash
					while (line.endsWith("\\")) line += scanner.nextLine().trim();
					// The key is the untrimmed text before the first '=', so "a = b" gives key "a
					// ", and joined backslashes stay in the value; a line with no '=' becomes both
					// key and value.
					String[] split = line.split("=");
					// A repeated key is printed under the duplicate header, and put then keeps the
					// later value.
					if (result.containsKey(split[0])) System.out.println(split[0]);
					result.put(split[0], line.replaceFirst(".*?=", ""));
				}
			}
		}
		return result;
	}

}
