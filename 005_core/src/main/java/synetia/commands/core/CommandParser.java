/*
 * Turns command XML into a QcdCLCmd tree using one XStream instance, which is configured once when
 * the parser is constructed and then reused by every parse call.
 */
package synetia.commands.core;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

public class CommandParser {
	private XStream fXStream = setupXStream();

	/**
	 * Malformed XML, or a root element that maps to another type, ends in an unchecked exception
	 * from XStream or from the cast.
	 */
	public QcdCLCmd parse(String xml) {
		return (QcdCLCmd) fXStream.fromXML(xml);
	}

	private XStream setupXStream() {		
		XStream xstream = new XStream(new StaxDriver());
		xstream.setClassLoader(this.getClass().getClassLoader());
		// only the command model classes may be created from the XML
		xstream.allowTypesByWildcard(new String[] { "synetia.commands.core.**" });
		xstream.processAnnotations(QcdCLCmd.class);
		// Elements that have no matching field are skipped instead of failing the whole parse.
		xstream.ignoreUnknownElements();
		return xstream;
	}
}
