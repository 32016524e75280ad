/*
 * Turns an ILEDocs block into an HTML fragment for additional proposal info. The brief description
 * comes first in bold, then an optional deprecation note and the full description. After that come
 * definition-list sections for parameters, return value, author, date, task, infos, warnings and
 * links, with headings taken from Messages. The documentation texts are concatenated into the
 * markup exactly as they are.
 */
package synetia.ui.editor.rpg.contentassist;

import synetia.ast.rpg.iledocs.ILEDocs;
import synetia.ast.rpg.iledocs.Link;
import synetia.i18n.Messages;

/**
 * Präsentation von ILEDocs-Blöcken.
 */
public class ILEDocsUtil {

	/**
	 * The block and every string and array it returns are dereferenced without null checks, so a
	 * null anywhere throws NullPointerException; empty strings and arrays are the way to say
	 * "absent".
	 */
	public static String buildILEDocsHtmlPresentation(ILEDocs iledocs) {
		StringBuilder html = new StringBuilder();

		// Description
		html.append("<p><b>" + iledocs.getBriefDescription() + "</b></p>");

		// Deprecated
		if (iledocs.isDeprecated()) {
			// The deprecation note has no paragraph tag of its own and sits between the
			// brief-description and description paragraphs.
			html.append("<b>" + Messages.editor_rpg_iledocs_deprecated + "</b> " + iledocs.getDeprecatedDescription());
		}

		// Beschreibung
		html.append("<p>" + iledocs.getDescription() + "</p>");

		// Parameter
		String[] parmDesc = iledocs.getParameterDescriptions();
		// Each list section is emitted only when it has at least one entry, so empty sections
		// produce no heading.
		if (parmDesc.length > 0) {
			html.append("<dl><dt><b>" + Messages.editor_rpg_iledocs_parms + "</b></dt>");
			for (String desc : parmDesc) {
				html.append("<dd>" + desc + "</dd>");
			}
			html.append("</dl>");
		}

		// Return
		if (iledocs.getReturnValueDescription().length() > 0) {
			html.append("<dl><dt><b>" + Messages.editor_rpg_iledocs_return + "</b></dt><dd>"
					+ iledocs.getReturnValueDescription() + "</dd></dl>");
		}

		// Author
		if (iledocs.getAuthor().length() > 0) {
			html.append("<dl><dt><b>" + Messages.editor_rpg_iledocs_author + "</b></dt><dd>" + iledocs.getAuthor()
					+ "</dd></dl>");
		}

		// Date
		if (iledocs.getDate().length() > 0) {
			html.append("<dl><dt><b>" + Messages.editor_rpg_iledocs_date + "</b></dt><dd>" + iledocs.getDate()
					+ "</dd></dl>");
		}

		// Task
		if (iledocs.getTask().length() > 0) {
			html.append("<dl><dt><b>" + Messages.editor_rpg_iledocs_task + "</b></dt><dd>" + iledocs.getTask()
					+ "</dd></dl>");
		}

		// Infos
		String[] infos = iledocs.getInfos();
		if (infos.length > 0) {
			html.append("<dl><dt><b>" + Messages.editor_rpg_iledocs_infos + "</b></dt><dd><ul>");
			for (String info : infos) {
				html.append("<li>" + info + "</li>");
			}
			html.append("</ul></dd></dl>");
		}

		// Warnings
		String[] warnings = iledocs.getWarnings();
		if (warnings.length > 0) {
			html.append("<dl><dt><b>" + Messages.editor_rpg_iledocs_warnings + "</b></dt><dd><ul>");
			for (String warning : warnings) {
				html.append("<li>" + warning + "</li>");
			}
			html.append("</ul></dd></dl>");
		}

		// Links
		Link[] links = iledocs.getLinks();
		if (links.length > 0) {
			html.append("<dl><dt><b>" + Messages.editor_rpg_iledocs_links + "</b></dt>");
			for (Link link : links) {
				// A link with an empty description uses its URL as the visible anchor text.
				String linkDesc = link.getDescription().length() == 0 ? link.getUrl() : link.getDescription();
				html.append("<dd><a href='" + link.getUrl() + "'>" + linkDesc + "</a></dd>");
			}
			html.append("</dl>");
		}

		return html.toString();
	}

}
