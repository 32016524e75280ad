/*
 * Parses a sample line containing ${procedure} twice and ${date} once, and prints each variable's
 * name with its offsets; main is empty and the work sits in main2.
 */
package synetia.ui.editor.template;

import java.io.IOException;
import java.util.Arrays;

public class TemplateParserTest {

    public static void main(String[] args) {
    }
    
    public static void main2(String[] args) throws IOException {
        String s = "   D ${procedure}   PR   export(${procedure}) // ${date}";
        TemplateParser parser = new TemplateParser();
        TemplateVariable[] vars = parser.parse(s);
        for (TemplateVariable var : vars) {
            System.out.println(var.getName() + " at " + Arrays.toString(var.getOffsets()));
        }
    }
}
