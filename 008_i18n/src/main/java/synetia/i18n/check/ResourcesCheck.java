/*
 * Reads a properties file and a text listing of code lines, extracts the string literal passed to
 * each Resources.instance().get( call, and reports every extracted key the properties lack. main
 * checks for exactly two arguments, loads the properties, prints each missing key to standard
 * error while counting it, then prints a summary to standard output.
 */
package synetia.i18n.check;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Scanner;

/**
 * Checks that all resources in the code (found by convention) appear in the properties.
 */
public class ResourcesCheck {

    public static void main(String[] args) throws Exception {
        if(args.length != 2) {
            System.err.println("Parameters: synetia.properties , resources-in-code.txt");
            return;
        }
        Properties miwResources = new Properties();
        miwResources.load(new FileReader(args[0]));
        int missingCount = 0;
        // The list can hold the same name several times, and each occurrence is checked and
        // counted separately.
        List<String> usedPropertyNames = extractUsedPropertyNames(args[1]);
        for (String propertyName : usedPropertyNames) {
            if (!miwResources.containsKey(propertyName)) {
                System.err.println("Missing property: " + propertyName);
                missingCount++;
            }
        }
        if(missingCount == 0) {
            System.out.println("all properties found");
        } else {
            System.out.println(missingCount + " properties not found");
        }
    }

    /**
     * @return the property names of all used resources
     */
    private static List<String> extractUsedPropertyNames(String filename) throws Exception {
        List<String> names = new ArrayList<String>();
        File propFile = new File(filename);
        Scanner scanner = new Scanner(propFile);

        try {
            while (true) {
                // At end of file nextLine throws NoSuchElementException, which the catch below
                // turns into the normal loop exit.
                String line = scanner.nextLine();
                if (line == null) break;

                if (line.trim().length() == 0) continue;
                // The line is split at its first space or tab; only the remainder is searched, so
                // a line without whitespace is reported as having no code.
                String[] values = line.split(" |\t", 2);
                if (values != null && values.length == 2) {
                    String value = values[1];
                    int x = value.indexOf("Resources.instance().get(");
                    if (x != -1) {
                        // The call prefix is 25 characters, so x + 26 lands just past the opening
                        // quote; for the remainder Resources.instance().get("menu.open") the
                        // extracted name is menu.open.
                        if (value.length() > 26 + x) {
                            // skip the call prefix and the opening quote, read up to the closing quote
                            value = value.substring(x + 26, value.indexOf("\"", x + 26));
                            names.add(value);
                        } else {
                            System.err.println("Error in line " + line);
                        }
                    } else {
                        System.err.println("No Resources.instance in value " + value);
                    }
                } else {
                    System.err.println("No code in line " + line);
                }
            }
        } catch (NoSuchElementException e) {
            // end of file reached
        } finally {
            // Closing in finally releases the file whether the loop ends at end of file or through
            // another exception.
            scanner.close();
        }

        return names;
    }

}
