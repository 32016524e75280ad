/*
 * Builds a template whose code uses ${user} once and ${date} twice, and a three-line document,
 * then works out an empty selection at offset 6 of that document.
 */
package synetia.ui.editor.template;

import synetia.ui.editor.Template;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Point;

public class TemplateMergeTest {
    
    public static void main(String[] args) throws Exception {
        
        Template template = buildTemplate();
        IDocument document = buildDocument();
        
        int documentOffset = 6;
        // Offset 6 is just past "/free\n", at the start of the empty middle line. A Point of
        // (offset, 0) marks an empty selection there.
        Point fSelectedRange = new Point(documentOffset, 0);
    }

    private static IDocument buildDocument() {
        Document document = new Document();
        document.set("/free\n\n/end-free");
        return document;
    }

    // returns a dummy template with some place holders
    private static Template buildTemplate() {
        Template template = new Template();
        template.setName("Test A");
        template.setCode("/* Comment created from ${user} on ${date} and again on ${date} */");
        return template;
    }
}
