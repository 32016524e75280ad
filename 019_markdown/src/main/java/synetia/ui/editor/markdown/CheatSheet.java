/*
 * Builds a scrollable, read-only reference panel of Markdown syntax. After injection,
 * createControls lays out a form that opens with a localized description. Activating any hyperlink
 * in that description opens one fixed external syntax page through the injected URL service. Every
 * other entry is a label holding literal Markdown source mixed with localized words, and empty
 * labels act as spacers between groups.
 */
package synetia.ui.editor.markdown;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import synetia.i18n.Messages;
import synetia.services.api.IUrlService;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class CheatSheet {

    /**
     * Injected before the PostConstruct method runs, so it is already set by the time a link can
     * be activated.
     */
    @Inject
    private IUrlService urlService;

    /**
     * Called by the injector once the field is set, with the parent composite resolved from the
     * context.
     */
    @PostConstruct
    public void createControls(Composite parent) {
        buildContentComposite(parent);
    }

    private Composite buildContentComposite(Composite parent) {
        FormToolkit formToolkit = new FormToolkit(parent.getDisplay());
        ScrolledForm form = formToolkit.createScrolledForm(parent);
        // A default TableWrapLayout has one column, so each label below takes its own row in the
        // order it is created.
        TableWrapLayout layout = new TableWrapLayout();
        form.getBody().setLayout(layout);

        FormText formText = formToolkit.createFormText(form.getBody(), true);
        // Tags in the message are not parsed, but URLs in it are turned into links, which the
        // listener below handles.
        formText.setText(Messages.markdown_cheatsheet_desc, false, true);
        formText.setLayoutData(new TableWrapData());
        // The handler ignores which link was activated, so every link opens the same page.
        formText.addHyperlinkListener(new HyperlinkAdapter() {

            @Override
            public void linkActivated(HyperlinkEvent e) {
                String url = "http://daringfireball.net/projects/markdown/syntax";
                urlService.open(url);
            }
        });

        formToolkit.createLabel(form.getBody(), "");

        formToolkit.createLabel(form.getBody(), "# " + Messages.markdown_cheatsheet_topheader);
        formToolkit.createLabel(form.getBody(), "## " + Messages.markdown_cheatsheet_subheader);
        formToolkit.createLabel(form.getBody(), "");
        // Underline-style headings: the text, a line break, then a row of equals signs for a top
        // header or dashes for a subheader.
        formToolkit.createLabel(form.getBody(), Messages.markdown_cheatsheet_topheader + "\n==========");
        formToolkit.createLabel(form.getBody(), Messages.markdown_cheatsheet_subheader + "\n---------------");

        formToolkit.createLabel(form.getBody(), "");

        formToolkit.createLabel(form.getBody(),
                "*italic*  " + Messages.markdown_cheatsheet_or + "  _italic_");
        formToolkit.createLabel(form.getBody(), "**bold**  " + Messages.markdown_cheatsheet_or + " __bold__");

        formToolkit.createLabel(form.getBody(), "");

        formToolkit.createLabel(form.getBody(), "> block\n> quote");

        formToolkit.createLabel(form.getBody(), "");

        formToolkit.createLabel(form.getBody(), "* " + Messages.markdown_cheatsheet_listentrystyle + " 1");
        formToolkit.createLabel(form.getBody(), "- " + Messages.markdown_cheatsheet_listentrystyle + " 2");
        formToolkit.createLabel(form.getBody(), "+ " + Messages.markdown_cheatsheet_listentrystyle + " 3");

        formToolkit.createLabel(form.getBody(), "");

        formToolkit.createLabel(form.getBody(), "`" + Messages.markdown_cheatsheet_inline + "`");
        // A fenced block and, below it, an indented block, where four leading spaces mark the
        // code.
        formToolkit.createLabel(form.getBody(), "```\n" + Messages.markdown_cheatsheet_block + "\n```");
        formToolkit.createLabel(form.getBody(), "    " + Messages.markdown_cheatsheet_indented);

        formToolkit.createLabel(form.getBody(), "");

        formToolkit.createLabel(form.getBody(), Messages.markdown_cheatsheet_line + ":\n---\n- - -\n***\n* * *");

        formToolkit.createLabel(form.getBody(), "");

        formToolkit.createLabel(form.getBody(), "[link " + Messages.markdown_cheatsheet_title + "](http://url)");

        formToolkit.createLabel(form.getBody(), "");

        // In Java source the pair of backslashes yields one, so the label shows a backslash before
        // each star around the word.
        formToolkit.createLabel(form.getBody(), "\\*" + Messages.markdown_cheatsheet_escaped + "\\*");

        return form;
    }

}
