/*
 * Renders self-contained HTML descriptions of parsed source elements (procedures, prototypes,
 * variables, data structures and constants), and plain-text type labels for variables and IBM
 * Toolbox field descriptions. Each public build method writes a header with an embedded icon and
 * the element's name, then optional text from the matching iledocs documentation model, then
 * element-specific sections. composeHtml then wraps the fragment into a full page whose CSS is
 * coloured from the current Colors theme. The instance keeps no state between calls beyond its
 * constant icon data; every call builds fresh buffers.
 */
package synetia.ui.editor.rpg.text;

import com.ibm.as400.access.AS400DataType;
import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.FieldDescription;

import java.util.List;

import synetia.i18n.Messages;
import synetia.iledocs.model.EscapeMessage;
import synetia.iledocs.model.IledocsModel;
import synetia.ui.editor.rpg.ast.Ast;
import synetia.ui.editor.rpg.ast.Constant;
import synetia.ui.editor.rpg.ast.DataStructure;
import synetia.ui.editor.rpg.ast.Parameter;
import synetia.ui.editor.rpg.ast.Procedure;
import synetia.ui.editor.rpg.ast.Prototype;
import synetia.ui.editor.rpg.ast.Variable;
import synetia.ui.themes.Colors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.graphics.RGB;

public class DescriptionBuilder {

  /**
   * The five constants hold base64 GIF data. The get*EmbeddedImage methods splice them into data:
   * URIs, so the HTML needs no external files and shows each icon at 16 by 16 pixels.
   */
  private static final String DATASTRUCTURE_IMAGE_BASE64 = "R0lGODlhEAAQANUAALS70YmYu5+rx2d9qXSIsIaUroiVrIyXqo+aqJScpe/6/9Xz/5ifovX8//j9//T8/+v6/+/7/zeYYKjOt3y4fZ6inqKlm6iol62rlLGukbWwjr21ibmyjL+2iO6ek+BrXuuRhv///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAACH5BAEAACEALAAAAAAQABAAAAZ9wJBwSCwOO8ikMjncLJ7Q6GIz5Cwmkglky4VwhpqFhCKBDAgBAQCiGWau2UhEIZdnhpjF49HY+/cYQxcLDoWGhxdDFouMjYxDFVKSFUMMC12YEAxDCQsgIB+ZEAlDCJ4eHxFnaQARCEMHCx+zf34HQwaEh7sGQwW/wMHAIUEAOw==";
  private static final String VARIABLE_IMAGE_BASE64 = "R0lGODlhEAAQALMAABCGTTSYaEShdH29n5HIrh6JUnGxdYm4gf///////wAAAAAAAAAAAAAAAAAAAAAAACH5BAEAAAkALAAAAAAQABAAAAQpMMlJq704680xEQKxEcFxBGIWGAhiBBpwtAegDXI9bEMB7J2gcEjURAAAOw==";
  private static final String CONSTANT_IMAGE_BASE64 = "R0lGODlhEAAQAOMIAEF3r1OGuhBcnBljoCZrpyxwqEiDs7DJ3////////////////////////////////yH5BAEKAA8ALAAAAAAQABAAAAQi8MlJq7046827/4RnBAZ3FEhxbAPiDtoJIICaCXgufHxPRQA7";
  private static final String PROCEDURE_IMAGE_BASE64 = "R0lGODlhEAAQAMQAAAOASAWBSR2MVi6VYEOcbE2jc2SuhXG2jW+xinW3kD+XYD+YX0qbZVancF+qdGKqcHGxdnGxdYS/hIK9goS+hIK1f4i5gYi4gYm4gZjGkJe9iKvPmavPmLTSnf///wAAACH5BAEAAB4ALAAAAAAQABAAAAU+oCeOZGmeaKquLJoEQ7IWTpc5RXo0W881BxRgQilKJgCU4AGBRCAPAcqwsFwwFoUhRWBoKgzCCgFDtM5oVggAOw==";
  private static final String PROTOTYPE_IMAGE_BASE64 = "R0lGODlhEAAQAMQAAISHj4OIk292hMbHyZqbnJCRkrO0s7Cwr6iop6Cgn5mZmJSUk5OTko+PjoaGhcvLy7+/v7S0tLGxsbCwsKioqKSkpKGhoaCgoJ+fn5KSkpCQkI+Pj////wAAAAAAAAAAACH5BAEAABwALAAAAAAQABAAAAU+ICeOZGmeaKqu5EA4w1pQz1NlaZRIEHRcBpQggSgiLgJUYMFoMjQA1GRjwWAsjUlKoChmkqpJIKBlmc9odAgAOw==";

  /**
   * Convenience overload that passes a newly constructed documentation model instead of null, so
   * the section helpers run against an object rather than taking their null branches.
   */
  public String build(Procedure procedure) {
    return build(procedure, new synetia.iledocs.model.Procedure());
  }

  /**
   * Sections are appended in a fixed order: header with icon and name, documentation text,
   * parameters, return value, then deprecated, infos, warnings and escape messages. Each of the
   * last four helpers returns an empty string when it has nothing to show, so they are appended
   * unconditionally. Reordering the appends reorders the rendered page.
   */
  public String build(Procedure procedure, synetia.iledocs.model.Procedure iledocs) {
    StringBuffer sb = new StringBuffer();

    sb.append("<div>");
    // Header
    sb.append("<div class=\"header\">");
    sb.append(getProcedureEmbeddedImage());
    sb.append(" <span class=\"name\">");
    sb.append(procedure.getName());
    sb.append("</span>");
    sb.append("</div>");
    // Iledocs
    String iledocsString = buildIledocs(iledocs);
    // Wrap only non-empty text, so an undocumented procedure gets no empty div carrying the 10px
    // margins set in the style sheet.
    if (StringUtils.isNotEmpty(iledocsString)) {
      sb.append("<div>");
      sb.append(iledocsString);
      sb.append("</div>");
    }

    // Parameters
    if (!procedure.getProcedureInterface().getParameters().isEmpty()) {
      // Parameters come from the procedure interface; createIledocsParameters matches
      // documentation entries to them by position.
      sb.append(createIledocsParameters(procedure.getProcedureInterface().getParameters(), iledocs));
    }
    // return value
    if (procedure.getProcedureInterface().getReturnValue() != null) {
      sb.append(createIledocsReturnValue(procedure.getProcedureInterface().getReturnValue(), iledocs));
    }

    // Iledocs - Deprecated
    sb.append(createIledocsDeprecated(iledocs));
    // Iledocs - Infos
    sb.append(createIledocsInfos(iledocs));
    // Iledocs - Warnings
    sb.append(createIledocsWarnings(iledocs));
    // Iledocs - Escape messages
    sb.append(createIledocsEscapeMessages(iledocs));

    sb.append("</div>");

    return composeHtml(sb.toString());
  }

  /**
   * Produces the name-plus-type fragment for one parameter row. A data structure shows its name
   * and, when it is declared like another item, that name as its type. A plain variable shows its
   * name and the buildVariableType text. Any other Parameter subtype yields an empty string, so
   * its row carries only the documentation text.
   */
  private String buildParameterDescription(Parameter parameter) {
    StringBuffer sb = new StringBuffer();
    if (parameter instanceof DataStructure) {
      DataStructure ds = (DataStructure) parameter;
      sb.append(" <span class=\"name\">");
      sb.append(ds.getName());
      if (ds.getLike() != null) {
        sb.append("<span class=\"type\"> : ");
        sb.append(ds.getLike());
        sb.append("</span>");
      }
      sb.append("</span>");
    } else if (parameter instanceof Variable) {
      Variable variable = (Variable) parameter;

      sb.append(" <span class=\"name\">");
      sb.append(variable.getName());
      sb.append("</span>");

      sb.append("<span class=\"type\">");
      sb.append(" : ");
      sb.append(buildVariableType(variable));
      sb.append("</span>");
    }

    return sb.toString();
  }

  /**
   * Same layout and section order as the procedure build, but parameters and return value are read
   * directly from the prototype, and the header uses the prototype icon.
   */
  public String build(Prototype prototype, Procedure procedure, synetia.iledocs.model.Procedure iledocs) {
    StringBuilder sb = new StringBuilder();

    sb.append("<div>");
    // Header
    sb.append("<div class=\"header\">");
    sb.append(getProtptypeEmbeddedImage());
    sb.append(" <span class=\"name\">");
    sb.append(prototype.getName());
    sb.append("</span>");
    sb.append("</div>");
    // Iledocs
    String iledocsString = buildIledocs(iledocs);
    if (StringUtils.isNotEmpty(iledocsString)) {
      sb.append("<div>");
      sb.append(iledocsString);
      sb.append("</div>");
    }

    // Parameters
    if (!prototype.getParameters().isEmpty()) {
      sb.append(createIledocsParameters(prototype.getParameters(), iledocs));
    }

    // return value
    if (prototype.getReturnValue() != null) {
      sb.append(createIledocsReturnValue(prototype.getReturnValue(), iledocs));
    }

    // Iledocs - Deprecated
    sb.append(createIledocsDeprecated(iledocs));
    // Iledocs - Infos
    sb.append(createIledocsInfos(iledocs));
    // Iledocs - Warnings
    sb.append(createIledocsWarnings(iledocs));
    // Iledocs - Escape messages
    sb.append(createIledocsEscapeMessages(iledocs));

    sb.append("</div>");

    return composeHtml(sb.toString());
  }

  /**
   * The return value is typed Object because the interfaces hand over either a DataStructure or a
   * Variable. A data structure is labelled by its like-name and a variable by buildVariableType;
   * any other object gives a section holding only the documentation text.
   */
  private String createIledocsReturnValue(Object returnValue,
      synetia.iledocs.model.Procedure iledocs) {
    if (returnValue == null) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    sb.append("<div>");
    sb.append("<b>" + Messages.editor_rpg_text_descbuilder_retval + "</b><br/>");
    sb.append("<span class=\"subcontent\">");
    if (returnValue instanceof DataStructure) {
      DataStructure ds = (DataStructure) returnValue;
      sb.append(" <span class=\"name\">");
      sb.append(ds.getLike());
      sb.append("</span>");
    } else if (returnValue instanceof Variable) {
      Variable variable = (Variable) returnValue;
      sb.append(buildVariableType(variable));
    }
    // All three checks are needed: the model or its return value may be null, and an empty
    // description would leave a dangling " - ".
    if (iledocs != null && iledocs.getReturnValue() != null
        && StringUtils.isNotEmpty(iledocs.getReturnValue().getDescription())) {
      sb.append(" - " + iledocs.getReturnValue().getDescription());
    }
    sb.append("</span>");
    sb.append("</div>");

    return sb.toString();
  }

  /**
   * Builds one row per parameter, each inside a subcontent span and ended with a line break. The
   * counter i starts at 1. With three parameters and two documented entries, rows 1 and 2 get " -
   * description" from entries 0 and 1, and row 3 gets none. Surplus documentation entries are
   * ignored.
   */
  private String createIledocsParameters(List<Parameter> parameters, synetia.iledocs.model.Procedure iledocs) {
    if (parameters.isEmpty()) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    sb.append("<div>");
    sb.append("<b>" + Messages.editor_rpg_text_descbuilder_parms + "</b><br/>");
    int i = 1;
    for (Parameter parameter : parameters) {
      sb.append("<span class=\"subcontent\">" + buildParameterDescription(parameter));
      // size() >= i keeps get(i - 1) inside the documented list when the source declares more
      // parameters than the documentation describes.
      if (iledocs != null && iledocs.getParameters().size() >= i) {
        sb.append(" - " + iledocs.getParameters().get(i - 1).getDescription());
      }
      sb.append("</span><br/>");
      i++;
    }
    sb.append("</div>");
    return sb.toString();
  }

  /**
   * All escape messages share one subcontent span. A break goes between entries but not after the
   * last, so the block ends without a blank line.
   */
  private String createIledocsEscapeMessages(synetia.iledocs.model.Procedure iledocs) {
    if (iledocs == null || iledocs.getEscapeMessages().isEmpty()) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    sb.append("<div>");
    sb.append("<b>" + Messages.editor_rpg_iledocs_escape + ":</b><br/>");
    sb.append("<span class=\"subcontent\">");
    List<EscapeMessage> messages = iledocs.getEscapeMessages();
    for (int i = 0; i < messages.size(); i++) {
      EscapeMessage message = messages.get(i);
      // The id prefix is written only when present, giving "ID - text"; otherwise the description
      // stands alone.
      if (StringUtils.isNotEmpty(message.getId())) {
        sb.append(message.getId() + " - ");
      }
      sb.append(message.getDescription());
      if (i < messages.size() - 1) {
        sb.append("<br/>");
      }
    }
    sb.append("</span>");
    sb.append("</div>");

    return sb.toString();
  }

  /**
   * Unlike escape messages, each warning gets its own subcontent span, with the separating break
   * inside it; the last span has no break.
   */
  private String createIledocsWarnings(synetia.iledocs.model.Procedure iledocs) {
    if (iledocs == null || iledocs.getWarnings().isEmpty()) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    sb.append("<div>");
    sb.append("<b>" + Messages.editor_rpg_iledocs_warnings + "</b><br/>");
    List<String> warnings = iledocs.getWarnings();
    for (int i = 0; i < warnings.size(); i++) {
      sb.append("<span class=\"subcontent\">");
      sb.append(warnings.get(i));
      if (i < warnings.size() - 1) {
        sb.append("<br/>");
      }
      sb.append("</span>");
    }
    sb.append("</div>");

    return sb.toString();
  }

  /**
   * Same layout as the warnings: one span per info string, with a break in every span except the
   * last.
   */
  private String createIledocsInfos(synetia.iledocs.model.Procedure iledocs) {
    if (iledocs == null || iledocs.getInfos().isEmpty()) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    sb.append("<div>");
    sb.append("<b>" + Messages.editor_rpg_iledocs_infos + "</b><br/>");
    List<String> infos = iledocs.getInfos();
    for (int i = 0; i < infos.size(); i++) {
      sb.append("<span class=\"subcontent\">");
      sb.append(infos.get(i));
      if (i < infos.size() - 1) {
        sb.append("<br/>");
      }
      sb.append("</span>");
    }
    sb.append("</div>");

    return sb.toString();
  }

  /**
   * Shown only when the deprecated text is non-empty. As with the escape header, a colon is added
   * after the localized label.
   */
  private String createIledocsDeprecated(synetia.iledocs.model.Procedure iledocs) {
    if (iledocs == null || StringUtils.isEmpty(iledocs.getDeprecated())) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    sb.append("<div>");
    sb.append("<b>" + Messages.editor_rpg_iledocs_deprecated + ":</b><br/>");
    sb.append("<span class=\"subcontent\">");
    sb.append(iledocs.getDeprecated());
    sb.append("</span>");
    sb.append("</div>");

    return sb.toString();
  }

  /**
   * The header shows icon, name, type text and scope in brackets. A null procedure means the
   * variable is global, so the localized global label replaces a procedure name. Documentation
   * text follows only if buildIledocs returns any.
   */
  public String build(Variable variable, Ast ast, Procedure procedure, synetia.iledocs.model.Variable iledocs) {
    StringBuffer sb = new StringBuffer();

    sb.append("<div>");
    // Header
    sb.append("<div class=\"header\">");
    sb.append(getVariableEmbeddedImage());
    sb.append(" <span class=\"name\">");
    sb.append(variable.getName());
    sb.append("</span>");

    sb.append("<span class=\"type\">");
    sb.append(" : ");
    sb.append(buildVariableType(variable));
    sb.append("</span>");

    sb.append(" <span class=\"scope\">[");
    sb.append(procedure == null ? Messages.editor_rpg_text_descbuilder_global : procedure.getName());
    sb.append("]</span>");
    sb.append("</div>");

    // Iledocs
    String iledocsString = buildIledocs(iledocs);
    if (StringUtils.isNotEmpty(iledocsString)) {
      sb.append("<div>");
      sb.append(iledocsString);
      sb.append("</div>");
    }

    sb.append("</div>");

    return composeHtml(sb.toString());
  }

  /**
   * The header adds " [n]" after the name when an array size is set. The body then takes one of
   * two forms, chosen by the condition below.
   */
  public String build(DataStructure ds, Ast ast, Procedure procedure, synetia.iledocs.model.Variable iledocs) {
    StringBuffer sb = new StringBuffer();

    sb.append("<div>");
    // Header
    sb.append("<div class=\"header\">");
    sb.append(getDataStructureEmbeddedImage());
    sb.append(" <span class=\"name\">");
    sb.append(ds.getName());
    if (ds.getArraySize() != null) {
      sb.append(" [");
      sb.append(ds.getArraySize());
      sb.append("]");
    }
    sb.append("</span>");

    sb.append(" <span class=\"scope\">[");
    sb.append(procedure == null ? Messages.editor_rpg_text_descbuilder_global : procedure.getName());
    sb.append("]</span>");
    sb.append("</div>");

    // Iledocs
    String iledocsString = buildIledocs(iledocs);
    if (StringUtils.isNotEmpty(iledocsString)) {
      sb.append("<div>");
      sb.append(iledocsString);
      sb.append("</div>");
    }

    // A structure with no external name, no like and no like-record defines its own subfields, so
    // they are listed. Otherwise the single referenced name is shown. For example, with both like
    // and external name set, control goes to the else branch, which tests like, then like-record,
    // then external name, and shows the like name.
    if (ds.getExternalName() == null && ds.getLike() == null && ds.getLikeRecord() == null) {
      sb.append("<p>");
      sb.append("<span class=\"subtitle\">");
      sb.append(Messages.editor_rpg_text_descbuilder_subfields);
      sb.append("</span>");
      sb.append("<div class=\"subcontent\">");
      List<Object> subfields = ds.getSubfields();
      // Variable subfields show name and type, and nested data structures show only their name.
      // Entries of any other class produce no output.
      for (Object object : subfields) {
        if (object instanceof Variable) {
          sb.append("<div>");
          sb.append("<span class=\"name\">");
          sb.append(((Variable) object).getName());
          sb.append("</span>");

          sb.append("<span class=\"type\">");
          sb.append(" : ");
          sb.append(buildVariableType((Variable) object));
          sb.append("</span>");
          sb.append("</div>");
        } else if (object instanceof DataStructure) {
          sb.append("<div>");
          sb.append("<span class=\"name\">");
          sb.append(((DataStructure) object).getName());
          sb.append("</span>");
          sb.append("</div>");
        }
      }
      sb.append("</div>");

      sb.append("</p>");
    } else {
      sb.append("<p>");
      sb.append("<span class=\"subtitle\">");
      sb.append(Messages.editor_rpg_text_descbuilder_like);
      sb.append("</span><br/>");
      sb.append("<span class=\"subcontent\">");

      if (ds.getLike() != null) {
        sb.append(ds.getLike());
      } else if (ds.getLikeRecord() != null) {
        sb.append(ds.getLikeRecord());

      } else if (ds.getExternalName() != null) {
        sb.append(ds.getExternalName());
      }

      sb.append("</span>");
      sb.append("</p>");
    }
    sb.append("</div>");

    return composeHtml(sb.toString());
  }

  /**
   * The constant's name is read from the value field of its name token. Unlike the other builds,
   * the value paragraph comes before the documentation text, and it uses the constantValue class,
   * which renders monospace.
   */
  public String build(Constant constant, Ast ast, Procedure procedure, synetia.iledocs.model.Constant iledocs) {
    StringBuffer sb = new StringBuffer();

    sb.append("<div>");
    // Header
    sb.append("<div class=\"header\">");
    sb.append(getConstantEmbeddedImage());
    sb.append(" <span class=\"name\">");
    sb.append(constant.name.value);
    sb.append("</span> <span class=\"scope\">[");
    sb.append(procedure == null ? Messages.editor_rpg_text_descbuilder_global : procedure.getName());
    sb.append("]</span>");
    sb.append("</div>");

    // Value
    sb.append("<p>");
    sb.append("<span class=\"subtitle\">");
    sb.append(Messages.editor_rpg_text_descbuilder_value);
    sb.append("</span> <span class=\"constantValue\">");
    sb.append(constant.value);
    sb.append("</span>");
    sb.append("</p>");

    // Iledocs
    String iledocsString = buildIledocs(iledocs);
    if (StringUtils.isNotEmpty(iledocsString)) {
      sb.append("<div>");
      sb.append(iledocsString);
      sb.append("</div>");
    }

    sb.append("</div>");

    return composeHtml(sb.toString());
  }

  /**
   * Wraps a body fragment into a complete HTML document with an inline style sheet, so each public
   * build result can be displayed on its own. The CSS is regenerated on every call, so a theme
   * colour change shows on the next build.
   */
  private String composeHtml(String info) {
    StringBuilder sb = new StringBuilder();
    sb.append("<!DOCTYPE html>");
    sb.append("<html>");
    sb.append("<head>");
    sb.append("<style>");
    sb.append(getCCS());
    sb.append("</style>");
    sb.append("</head>");
    sb.append("<body>");
    sb.append(info);
    sb.append("</body>");
    sb.append("</html>");

    return sb.toString();
  }

  /**
   * Returns Object rather than String; StringBuffer.append(Object) still inserts the tag text.
   * Like the data-structure icon, it is aligned "top", while the variable, procedure and prototype
   * icons use "center".
   */
  private Object getConstantEmbeddedImage() {
    return "<img src=\"data:image/gif;base64," + CONSTANT_IMAGE_BASE64
        + "\" width=\"16\" height=\"16\" align=\"top\" />";
  }

  private String getVariableEmbeddedImage() {
    return "<img src=\"data:image/gif;base64," + VARIABLE_IMAGE_BASE64
        + "\" width=\"16\" height=\"16\" align=\"center\" />";
  }

  private String getDataStructureEmbeddedImage() {
    return "<img src=\"data:image/gif;base64," + DATASTRUCTURE_IMAGE_BASE64
        + "\" width=\"16\" height=\"16\" align=\"top\"/>";
  }

  private String getProcedureEmbeddedImage() {
    return "<img src=\"data:image/gif;base64," + PROCEDURE_IMAGE_BASE64
        + "\" width=\"16\" height=\"16\" align=\"center\" />";
  }

  private String getProtptypeEmbeddedImage() {
    return "<img src=\"data:image/gif;base64," + PROTOTYPE_IMAGE_BASE64
        + "\" width=\"16\" height=\"16\" align=\"center\" />";
  }

  /**
   * Gives the type text used in headers, subfield lists and parameter rows. A like reference wins
   * over the declared type. Otherwise the switch maps the type to a label, with the length in
   * parentheses for sized types and the like-file for File. Example: Character of length 10 with
   * array size "5" gives "char (10) [5]".
   */
  @SuppressWarnings("incomplete-switch")
  public String buildVariableType(Variable v) {
    StringBuilder sb = new StringBuilder();

    if (v.getLike() != null) {
      sb.append(v.getLike());
    } else if (v.getType() != null) {
      switch (v.getType()) {
      case Character:
        sb.append("char (" + v.getLength() + ")");
        break;
      case Integer:
        sb.append("integer (" + v.getLength() + ")");
        break;
      case UnsignedInteger:
        sb.append("unsigned int. (" + v.getLength() + ")");
        break;
      case Boolean:
        sb.append("boolean");
        break;
      case Zoned:
        sb.append("zoned (" + v.getLength() + ")");
        break;
      case Packed:
        sb.append("packed (" + v.getLength() + ")");
        break;
      case Pointer:
        sb.append("pointer");
        break;
      case Time:
        sb.append("time");
        break;
      case Timestamp:
        sb.append("timestamp");
        break;
      case Date:
        sb.append("date");
        break;
      case Graph:
        sb.append("graph (" + v.getLength() + ")");
        break;
      case UCS2:
        sb.append("ucs2 (" + v.getLength() + ")");
        break;
      case Varchar:
        sb.append("varchar (" + v.getLength() + ")");
        break;
      case BinaryDecimal:
        sb.append("binary (" + v.getLength() + ")");
        break;
      case Float:
        sb.append("float (" + v.getLength() + ")");
        break;
      case Object:
        sb.append("object");
        break;
      case File:
        sb.append("file (" + v.getLikeFile() + ")");
        break;
      // A type value that reaches here adds nothing, leaving the text empty.
      default:
        break;
      }
    }

    // The array suffix is added only after some type text exists, so an empty result stays empty.
    // StringUtils.isNumeric accepts only digits: "12" gives " [12]", while a name such as "MAX" or
    // an empty string gives the localized unknown label in brackets.
    if (sb.length() > 0 && v.getArraySize() != null) {
      if (StringUtils.isNumeric(v.getArraySize())) {
        sb.append(" [");
        sb.append(v.getArraySize());
        sb.append("]");
      } else {
        sb.append(" [" + Messages.common_unknown + "]");
      }
    }

    return sb.toString();
  }

  /**
   * Maps an IBM Toolbox field description to the same label style that buildVariableType produces,
   * switching on the data type's instance type code. Fixed-size integer and float codes return
   * constant labels. Packed and zoned read digits and decimal positions, so 7 digits with 2
   * decimals give "packed (7, 2)". Character uses the field length. Any code without a case
   * returns null, so callers must check for it.
   */
  public String buildFieldTypeLabel(FieldDescription fd) {
    AS400DataType dataType = fd.getDataType();
    // Cases are the instance type codes reported by AS400DataType
    switch (dataType.getInstanceType()) {
    case 0:
      return "array";

    case 1:
      return "integer (5)";

    case 2:
      return "integer (10)";

    case 3:
      return "integer (20)";

    case 4:
      return "array";

    case 5:
      return "float (4)";

    case 6:
      return "float (8)";

    case 7: {
      // The cast relies on the instance type code matching the concrete class. The two-number
      // label differs from the single length in buildVariableType.
      AS400PackedDecimal packedDataType = (AS400PackedDecimal) dataType;
      return "packed (" + packedDataType.getNumberOfDigits() + ", " + packedDataType.getNumberOfDecimalPositions()
          + ")";
    }

    case 9:
      return "char (" + fd.getLength() + ")";

    case 10:
      return "unsigned int. (5)";

    case 11:
      return "unsigned int. (10)";

    case 12: {
      // Same pattern as packed, with digits first and decimal positions second.
      AS400ZonedDecimal zonedDataType = (AS400ZonedDecimal) dataType;
      return "zoned (" + zonedDataType.getNumberOfDigits() + ", " + zonedDataType.getNumberOfDecimalPositions() + ")";
    }

    case 14:
      return "integer (3)";

    case 15:
      return "unsigned int. (3)";

    case 16:
      return "unsigned int. (20)";

    case 17:
      return "date";

    case 18:
      return "time";

    case 19:
      return "timestamp";

    default:
      return null;
    }
  }

  /**
   * Builds the CSS from three theme colours, read on each call. The background colour goes to
   * body, the default font colour to div text, and the code colour to header names, scope and
   * type. Each RGB channel is formatted with %02X, so RGB(255, 128, 0) becomes "#FF8000". The
   * .header .name rule is more specific than body div, so header names take the code colour.
   */
  private String getCCS() {
    StringBuilder sb = new StringBuilder();
    RGB foreground = Colors.instance().get(Colors.ColorDefinition.DefaultFont).getRGB();
    RGB background = Colors.instance().get(Colors.ColorDefinition.DefaultBackground).getRGB();
    RGB title = Colors.instance().get(Colors.ColorDefinition.Code).getRGB();

    sb.append("body {");
    sb.append("background: ");
    sb.append(
        String.format("#%02X%02X%02X; ", background.red, background.green,
            background.blue));
    sb.append("font-family: Verdana,Arial,Helvetica Neue,Helvetica,sans-serif;");
    sb.append("line-height: 22px;");
    sb.append("}");

    sb.append("body div {");
    sb.append("color: ");
    sb.append(
        String.format("#%02X%02X%02X; ", foreground.red, foreground.green,
            foreground.blue));
    sb.append("}");

    // Every div gets 10px vertical margins, which is why the builders skip empty documentation
    // divs.
    sb.append(" div {");
    sb.append("margin-top: 10px; margin-bottom: 10px; ");
    sb.append("}");

    sb.append(" .header .name {");
    sb.append("color: ");
    sb.append(
        String.format("#%02X%02X%02X; ", title.red, title.green,
            title.blue));
    sb.append("font-weight: bold;");
    sb.append("}");

    sb.append(" .header .returnValue {");
    sb.append("color: ");
    sb.append(
        String.format("#%02X%02X%02X; ", foreground.red, foreground.green,
            foreground.blue));
    sb.append("}");

    sb.append(" .parameter {");
    sb.append("color: ");
    sb.append(
        String.format("#%02X%02X%02X; ", foreground.red, foreground.green,
            foreground.blue));
    sb.append("}");

    sb.append(" .header .scope {");
    sb.append("color: ");
    sb.append(
        String.format("#%02X%02X%02X; ", title.red, title.green,
            title.blue));
    sb.append("}");

    sb.append(" .header .type {");
    sb.append("color: ");
    sb.append(
        String.format("#%02X%02X%02X; ", title.red, title.green,
            title.blue));
    sb.append("}");

    sb.append(" .subtitle {");
    sb.append("font-weight: bold;");
    sb.append("}");

    sb.append(" .constantValue {");
    sb.append("font-family: monospace;");
    sb.append("}");

    // Indents parameter, return-value, warning, info and escape-message blocks, and the subfield
    // list, by 20px.
    sb.append(" .subcontent {");
    sb.append("padding-left: 20px;");
    sb.append("}");

    return sb.toString();
  }

  /**
   * Shows the description when it has non-whitespace text, otherwise the title. The isEmpty test
   * above rejects only when both are empty. A whitespace-only description with an empty title
   * still passes and yields an empty div, which callers then wrap because the returned string is
   * not empty.
   */
  private String buildIledocs(IledocsModel iledocs) {
    if (iledocs == null) {
      return "";
    }

    if (StringUtils.isEmpty(iledocs.getTitle()) && StringUtils.isEmpty(iledocs.getDescription())) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    sb.append("<div>");

    if (StringUtils.isNotBlank(iledocs.getDescription())) {
      sb.append(iledocs.getDescription());
    } else {
      sb.append(iledocs.getTitle());
    }

    sb.append("</div>");

    return sb.toString();
  }
  
  /**
   * Constant documentation uses the name where the general model uses the title; otherwise the
   * rule is the same, non-blank description first, else the name. The constant build reaches this
   * overload because its static argument type is the Constant model.
   */
  private String buildIledocs(synetia.iledocs.model.Constant iledocs) {
    if (iledocs == null) {
      return "";
    }

    if (StringUtils.isEmpty(iledocs.getName()) && StringUtils.isEmpty(iledocs.getDescription())) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    sb.append("<div>");

    if (StringUtils.isNotBlank(iledocs.getDescription())) {
      sb.append(iledocs.getDescription());
    } else {
      sb.append(iledocs.getName());
    }

    sb.append("</div>");

    return sb.toString();
  }
  
  /**
   * Same rule for variable documentation. Java overload resolution picks it for the Variable model
   * argument in both the variable and the data-structure builds.
   */
  private String buildIledocs(synetia.iledocs.model.Variable iledocs) {
    if (iledocs == null) {
      return "";
    }

    if (StringUtils.isEmpty(iledocs.getName()) && StringUtils.isEmpty(iledocs.getDescription())) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    sb.append("<div>");

    if (StringUtils.isNotBlank(iledocs.getDescription())) {
      sb.append(iledocs.getDescription());
    } else {
      sb.append(iledocs.getName());
    }

    sb.append("</div>");

    return sb.toString();
  }
}
