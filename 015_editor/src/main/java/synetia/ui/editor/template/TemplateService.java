/*
 * Keeps the editor's code templates in memory and in a state file as XStream XML, and exports and
 * imports them through arbitrary streams. The bind and unbind methods supply a LogService and an
 * EventAdmin. activate fills the in-memory list, first writing the built-in defaults to the file
 * if it does not exist. Templates are escaped when written to the state file and unescaped when
 * loaded, while serialize and deserialize pass them through unchanged. persist replaces the list,
 * rewrites the file and posts an event on "synetia/ui/editor/template/persisted".
 */
package synetia.ui.editor.template;

import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import synetia.extra.xstream.XStream;
import synetia.ui.editor.ITemplateService;
import synetia.ui.editor.Template;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.log.LogService;

public class TemplateService implements ITemplateService {

  private LogService logger;
  private EventAdmin eventAdmin;
  
  /**
   * Holds unescaped templates; callers only ever receive copies of this list.
   */
  private List<Template> templates = new ArrayList<Template>();
  
  void bindLogService(LogService logger) {
    this.logger = logger;
  }
  void unbindLogService(LogService logger) {
    this.logger = null;
  }
  
  void bindEventAdmin(EventAdmin service) {
    this.eventAdmin = service;
  }
  void unbindEventAdmin(EventAdmin service) {
    this.eventAdmin = null;
  }
  
  /**
   * Seeding happens only when the file is missing, so edited or deleted defaults are not restored
   * later. An IOException while seeding fails activation as a RuntimeException.
   */
  public void activate() {

    File f = getPersistenceFile();
    if (!f.exists()) {
      try {
        List<Template> templates = buildInitialTemplates();
        internal_persist(templates);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    
    // Appends rather than replaces, so anything already in the list stays.
    this.templates.addAll(load());
  }
  
  /**
   * Reads the state file with XStream, using this class's class loader so the Templates and
   * Template classes resolve, and returns unescaped copies. A missing file gives an empty list.
   */
  private List<Template> load() {
    File f = getPersistenceFile();
    if (f.exists()) {
      XStream xstream = new XStream(createSerializationDriverInstance());
      xstream.setClassLoader(this.getClass().getClassLoader());
      
      Templates templates = (Templates) xstream.fromXML(f);
      
      List<Template> unescapedTemplates = new ArrayList<Template>();
      for (Template t : templates.getTemplates()) {
        unescapedTemplates.add(t.unescapedCopy());
      }
      
      return unescapedTemplates;
    } else {
      return new ArrayList<Template>();
    }
  }
  
  @Override
  public List<Template> get() {
    // A new list on each call, so callers can reorder or add entries without touching the
    // service's state; the Template objects themselves are shared.
    return new ArrayList<Template>(templates);
  }
  
  @Override
  public void persist(List<Template> templates) throws Exception {
    
    // The in-memory list is updated before the file is written, so it holds the new templates even
    // if the write then throws.
    this.templates.clear();
    this.templates.addAll(templates);
    
    internal_persist(templates);
    
    Dictionary<String, Object> eventData = new Hashtable<String, Object>();
    
    // The event carries no properties, so listeners learn only that a save happened. eventAdmin is
    // used without a check, so it must be bound when persist runs.
    Event event = new Event ("synetia/ui/editor/template/persisted", eventData);
    this.eventAdmin.postEvent(event);

  }
  
  /**
   * Unlike load, templates read from a stream are returned as stored, without unescaping.
   */
  @Override 
  public List<Template> deserialize(Reader in) {
    XStream xstream = new XStream(createSerializationDriverInstance());
    xstream.setClassLoader(this.getClass().getClassLoader());
    Templates templates = (Templates) xstream.fromXML(in);
    return templates.getTemplates();
  }
  
  @Override 
  public void serialize(List<Template> templates, Writer writer) throws IOException {
    // logger is used without a check, so a LogService must be bound before serializing.
    logger.log(LogService.LOG_DEBUG, "Serializing " + templates.size() + " templates");
    
    Templates container = new Templates();
    // a plain list: XStream cannot write a selection's Arrays$ArrayList on Java 17
    container.setTemplates(new ArrayList<Template>(templates));
    
    XStream xstream = new XStream(createSerializationDriverInstance());
    xstream.setClassLoader(this.getClass().getClassLoader());
    xstream.toXML(container, writer);
    
    // The caller's writer is flushed and closed here, so it cannot be written to afterwards.
    writer.flush();
    writer.close();
    
    logger.log(LogService.LOG_DEBUG, "Serialized " + templates.size() + " templates");
  }
  
  /**
   * Rewrites the state file from scratch. It creates missing parent folders, deletes the old file
   * and writes escaped copies, so the caller's Template objects stay unchanged.
   */
  private void internal_persist(List<Template> templates) throws IOException {
    File f = getPersistenceFile();
    
    if (!f.getParentFile().exists()) {
      f.getParentFile().mkdirs();
    }
    if (f.exists()) {
      f.delete();
    }
    f.createNewFile();
    
    List<Template> escapedTemplates = new ArrayList<Template>();
    for (Template t : templates) {
      escapedTemplates.add(t.escapedCopy());
    }
    
    Templates container = new Templates();
    container.setTemplates(escapedTemplates);
    
    FileWriter writer = new FileWriter(f);
    XStream xstream = new XStream(createSerializationDriverInstance());
    xstream.setClassLoader(this.getClass().getClassLoader());
    xstream.toXML(container, writer);
    writer.close();
  }
  
  
  /**
   * Resolves to templates/templates.xml under the state location of the synetia.ui.editor bundle;
   * load, activate and internal_persist all use this path.
   */
  private File getPersistenceFile() {
    Bundle bundle = Platform.getBundle("synetia.ui.editor");
    IPath bundleStateLocation = Platform.getStateLocation(bundle);
    IPath templatesPath = bundleStateLocation.append("templates").append("templates.xml");
    File f = templatesPath.toFile();
    return f;
  }
  
  /**
   * Every XStream built in this class gets its own new StaxDriver.
   */
  private StaxDriver createSerializationDriverInstance() {
    return new StaxDriver();
  }
  
  /**
   * Returns templates usable around selected text: those whose code contains ${word_selection} or
   * ${line_selection}. A null category accepts every template; otherwise the category must match
   * exactly, and templates without a category are skipped.
   */
  @Override
  public List<Template> getSurroundWithTemplates(String category) {
    List<Template> surroundWithTemplates = new ArrayList<Template>();
    
    List<Template> templates = get();
    for (Template template : templates) {
      
      if (category != null && !category.equals(template.getCategory())) {
        // not relevant to this language
        continue;
      }
      
      if (template.getCode().contains("${word_selection}")) {
        surroundWithTemplates.add(template);
      } else if (template.getCode().contains("${line_selection}")) {
        surroundWithTemplates.add(template);
      }
    }
    return surroundWithTemplates;
  }
  
  /**
   * Default set written on first activation: three ILEDocs, five CL and ten RPG templates. They
   * set the context, not the category. Names repeat across contexts, e.g. comment, dowhile, if and
   * select exist for both CL and RPG. Every entry except the three ILEDocs ones places ${cursor}.
   */
  private List<Template> buildInitialTemplates() {
        
        List<Template> templates = new ArrayList<Template>();
        
        Template t = new Template();
        t.setName("true");
        t.setContext("ILEDocs");
        t.setDescription("");
        t.setCode("<code>true</code>");
        templates.add(t);
        
        t = new Template();
        t.setName("false");
        t.setContext("ILEDocs");
        t.setDescription("");
        t.setCode("<code>false</code>");
        templates.add(t);
        
        t = new Template();
        t.setName("null");
        t.setContext("ILEDocs");
        t.setDescription("");
        t.setCode("<code>*null</code>");
        templates.add(t);
        
        t = new Template();
        t.setName("comment");
        t.setContext("CL");
        t.setDescription("comment");
        t.setCode("/*****************************************************************************/\n" + 
                "/* ${cursor}                                                                          */\n" + 
                "/*****************************************************************************/\n");
        templates.add(t);
        
        t = new Template();
        t.setName("dowhile");
        t.setContext("CL"); // CL
        t.setDescription("do while loop");
        t.setCode("DOWHILE ${condition}\n" + 
            "    ${cursor}\n" + 
            "ENDDO\n");
        templates.add(t);
        
        t = new Template();
        t.setName("if");
        t.setContext("CL"); // CL
        t.setDescription("if structure");
        t.setCode("IF COND(${condition}) THEN(DO)\n" + 
                        "    ${cursor}\n" + 
                        "ENDDO\n");
        templates.add(t);
        
        t = new Template();
        t.setName("select");
        t.setContext("CL"); // CL
        t.setDescription("select");
        t.setCode("SELECT\n" + 
                        "    WHEN (${condition}) (${cursor})\n" + 
                        "ENDSELECT\n");
        templates.add(t);
        
        t = new Template();
        t.setName("subroutine");
        t.setContext("CL"); // CL
        t.setDescription("subroutine");
        t.setCode("SUBR SUBR(${name})\n" + 
                        "    ${cursor}\n" + 
                        "ENDSUBR\n");
        templates.add(t);
        
        t = new Template();
        t.setName("comment");
        t.setContext("RPG");
        t.setDescription("multiline comment");
        t.setCode("/*\n" + 
                " * ${cursor}\n" + 
                " */\n");
        templates.add(t);
        
        
        t = new Template();
        t.setName("iledocs");
        t.setContext("RPG");
        t.setDescription("iledocs comment");
        t.setCode("/**\n" + 
                " * ${cursor}\n" + 
                " */\n");
        templates.add(t);
        
        t = new Template();
        t.setName("if");
        t.setContext("RPG");
        t.setDescription("if structure");
        t.setCode("if (${condition});\n" + 
                "    ${cursor}\n" + 
                "endif;\n");
        templates.add(t);
        
        t = new Template();
        t.setName("ifelse");
        t.setContext("RPG");
        t.setDescription("if else structure");
        t.setCode("if (${condition});\n" + 
                "    ${execute}\n" + 
                "else;\n" + 
                "    ${cursor}\n" + 
                "endif;\n");
        templates.add(t);
        
        t = new Template();
        t.setName("ifelsif");
        t.setContext("RPG");
        t.setDescription("if elseif else structure");
        t.setCode("if (${condition1});\n" + 
                "    ${execute1}\n" + 
                "elseif (${condition2});\n" + 
                "    ${execute2}\n" + 
                "else;\n" + 
                "    ${cursor}\n" + 
                "endif;\n");
        templates.add(t);
        
        t = new Template();
        t.setName("dowhile");
        t.setContext("RPG");
        t.setDescription("do while loop");
        t.setCode("dow (${condition1});\n" + 
                "    ${cursor}\n" + 
                "enddo;\n");
        templates.add(t);
        
        t = new Template();
        t.setName("for");
        t.setContext("RPG");
        t.setDescription("for loop");
        t.setCode("for i = ${start} TO ${end};\n" + 
                "    ${cursor}\n" + 
                "endfor;\n");
        templates.add(t);
        
        t = new Template();
        t.setName("select");
        t.setContext("RPG");
        t.setDescription("select");
        t.setCode("select;\n" + 
                "when (${condition});\n" + 
                "    ${cursor}\n" + 
                "endsl;\n");
        templates.add(t);
        
        t = new Template();
        t.setName("monitor");
        t.setContext("RPG");
        t.setDescription("error handling");
        t.setCode("monitor;\n" + 
                "    ${cursor}\n" + 
                "on-error *all;\n" + 
                "    // TODO error handling\n" + 
                "endmon;\n");
        templates.add(t);
        
        t = new Template();
        t.setName("chain");
        t.setContext("RPG");
        t.setDescription("reading a file with a key");
        t.setCode("chain (${key}) ${file} ${datastructure};\n" + 
                "if (%found());\n" + 
                "    ${execute}\n" + 
                "else;\n" + 
                "    ${cursor}\n" + 
                "endif;\n");
        templates.add(t);
            
        return templates;
    }
}
