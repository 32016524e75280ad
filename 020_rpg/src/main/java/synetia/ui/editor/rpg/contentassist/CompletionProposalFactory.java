/*
 * Turns bundled resource files into completion proposals for RPG built-in functions, opcodes and
 * keywords, and adds proposals for the prototypes of a parsed AST on request. The constructor
 * loads the three static lists once, from bifs.xml, opcodes.xml and keywords.properties beside
 * this class, and applies the configured case to each name. Each call to getCompletionProposals
 * copies those lists in that order and appends prototype proposals built fresh from the given AST.
 * A failure while reading either XML file is logged and leaves that list with the entries added
 * before it, whereas a keyword read error is rethrown unchecked from the constructor.
 */
package synetia.ui.editor.rpg.contentassist;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import synetia.ast.rpg.AST;
import synetia.ast.rpg.Procedure;
import synetia.ast.rpg.Prototype;
import synetia.common.Constants;

import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.osgi.service.log.LogService;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CompletionProposalFactory {

	private final LogService logger;
	/**
	 * A null value keeps names as written; uppercase converts them to upper case, and any other
	 * value converts them to lower case.
	 */
	private Constants.ContentAssistCase caCase;
	private List<ICompletionProposal> bifs = new ArrayList<>();
	private List<ICompletionProposal> opcodes = new ArrayList<>();
	private List<ICompletionProposal> keywords = new ArrayList<>();

	public CompletionProposalFactory(LogService logger, Constants.ContentAssistCase caCase) {
		this.logger = logger;
		this.caCase = caCase;
		loadCompletionProposals();
	}

	public ICompletionProposal[] getCompletionProposals(AST ast) {
		List<ICompletionProposal> proposals = new ArrayList<>();
		proposals.addAll(bifs);
		proposals.addAll(opcodes);
		proposals.addAll(keywords);
		// A null AST yields only the static bif, opcode and keyword proposals.
		if (ast != null)
			proposals.addAll(getPrototypeCompletionProposals(ast));

		// The result is a new array on each call, so callers can't change the stored lists through
		// it, though the proposal objects themselves are shared.
		return proposals.toArray(new ICompletionProposal[proposals.size()]);
	}

	/**
	 * Documentation is chosen per prototype: its own if documented, else that of the procedure
	 * with the same name, else none. For example, an undocumented prototype P with a documented
	 * procedure P shows the procedure's text.
	 */
	public List<ICompletionProposal> getPrototypeCompletionProposals(AST ast) {
		List<ICompletionProposal> proposals = new ArrayList<>();
		for (Prototype prototype : ast.getPrototypes()) {
			if (prototype.isDocumented()) {
				proposals.add(new PrototypeCompletionProposal(prototype, prototype.getDocumentation()));
			} else {
				// fall back to the documentation of the matching procedure
				Procedure procedure = ast.getProcedure(prototype.getName());
				if (procedure != null && procedure.isDocumented()) {
					proposals.add(new PrototypeCompletionProposal(prototype, procedure.getDocumentation()));
				} else {
					proposals.add(new PrototypeCompletionProposal(prototype));
				}
			}
		}
		return proposals;
	}

	/**
	 * This order fixes the order proposals appear in. Each loader clears its list first, so
	 * running them again replaces entries rather than appending.
	 */
	private void loadCompletionProposals() {
		loadBifsCompletionProposals();
		loadOpCodesCompletionProposals();
		loadKeywordCompletionProposals();
	}

	private void loadOpCodesCompletionProposals() {
		this.opcodes.clear();
		// The resource name is resolved relative to this class's package.
		InputStream in = getClass().getResourceAsStream("opcodes.xml");
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(in);
			String name = null;
			String description = null;
			String[] extenders = new String[0];
			String[] parameters = new String[0];

			NodeList nodes = document.getElementsByTagName("opcode");
			// Each opcode element's children are matched by node name. Children with other names,
			// including text nodes, match no branch and are ignored.
			for (int i = 0; i < nodes.getLength(); i++) {
				NodeList bifElements = nodes.item(i).getChildNodes();

				for (int j = 0; j < bifElements.getLength(); j++) {
					Node node = bifElements.item(j);
					String nodeName = node.getNodeName();
					if (nodeName.equals("name")) {
						name = node.getFirstChild().getNodeValue();
					} else if (nodeName.equals("description")) {
						// The description concatenates the values of all its child nodes, so text
						// split across several nodes is joined.
						StringBuffer buffer = new StringBuffer();
						NodeList descriptions = node.getChildNodes();
						for (int k = 0; k < descriptions.getLength(); k++) {
							buffer.append(descriptions.item(k).getNodeValue());
						}
						description = buffer.toString();
					} else if (nodeName.equals("extenders")) {
						extenders = buildOpcodeExtenders(node.getChildNodes());
					} else if (nodeName.equals("parameters")) {
						parameters = buildBifParameters(node.getChildNodes());
					}
				}

				// Only the name is case-converted. A name left null by a missing name element
				// makes this throw, which the catch logs, and loading of the remaining opcodes
				// stops there.
				if (caCase != null) {
					name = caCase == Constants.ContentAssistCase.uppercase ? name.toUpperCase() : name.toLowerCase();
				}
				opcodes.add(new OpCodeCompletionProposal(name, extenders, description, parameters));
				// These are reset after each element so an opcode without extenders, parameters or
				// description does not inherit the previous opcode's values.
				name = null;
				description = null;
				extenders = new String[0];
				parameters = new String[0];
			}
		} catch (Exception e) {
			logger.log(LogService.LOG_ERROR, "Could not generate opcode completion proposals from xml.", e);
		}
	}

	private void loadBifsCompletionProposals() {
		this.bifs.clear();
		InputStream in = getClass().getResourceAsStream("bifs.xml");
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(in);
			String name = null;
			String returnValue = null;
			String description = null;
			String[] parameters = new String[0];
			NodeList nodes = document.getElementsByTagName("bif");
			for (int i = 0; i < nodes.getLength(); i++) {
				NodeList bifElements = nodes.item(i).getChildNodes();

				for (int j = 0; j < bifElements.getLength(); j++) {
					Node node = bifElements.item(j);
					String nodeName = node.getNodeName();
					if (nodeName.equals("name")) {
						name = node.getFirstChild().getNodeValue();
					} else if (nodeName.equals("returnValue")) {
						// An empty returnValue element leaves returnValue null, which the proposal
						// shows as no return type.
						if (node.hasChildNodes()) {
							Node child = node.getFirstChild();
							returnValue = child.getNodeValue();
						}
					} else if (nodeName.equals("description")) {
						StringBuffer buffer = new StringBuffer();
						NodeList descriptions = node.getChildNodes();
						for (int k = 0; k < descriptions.getLength(); k++) {
							buffer.append(descriptions.item(k).getNodeValue());
						}
						description = buffer.toString();
					} else if (nodeName.equals("parameters")) {
						parameters = buildBifParameters(node.getChildNodes());
					}
				}

				if (caCase != null) {
					name = caCase == Constants.ContentAssistCase.uppercase ? name.toUpperCase() : name.toLowerCase();
				}
				bifs.add(new BifCompletionProposal(name, returnValue, description, parameters));
				name = null;
				// This is the same per-element reset as for opcodes, and it also covers the return
				// type.
				returnValue = null;
				description = null;
				parameters = new String[0];
			}
		} catch (Exception e) {
			logger.log(LogService.LOG_ERROR, "Could not generate bif completion proposals from xml.", e);
		}
	}

	/**
	 * Takes the text of each child node's first child, in document order, as one parameter string.
	 */
	private String[] buildBifParameters(NodeList parameterNodes) {
		List<String> parameters = new ArrayList<String>();
		for (int i = 0; i < parameterNodes.getLength(); i++) {
			Node parameterNode = parameterNodes.item(i);
			parameters.add(parameterNode.getFirstChild().getNodeValue());
		}
		return parameters.toArray(new String[parameters.size()]);
	}

	/**
	 * Uses the same extraction as buildBifParameters, applied to an opcode's extenders.
	 */
	private String[] buildOpcodeExtenders(NodeList childNodes) {
		List<String> extenders = new ArrayList<String>();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node extenderNode = childNodes.item(i);
			extenders.add(extenderNode.getFirstChild().getNodeValue());
		}
		return extenders.toArray(new String[extenders.size()]);
	}

	private void loadKeywordCompletionProposals() {
		keywords.clear();
		InputStream in = getClass().getResourceAsStream("keywords.properties");
		Properties properties = new Properties();
		try {
			properties.load(in);
			String property = properties
					.getProperty("synetia.ui.editor.rpg.keywords");
			// Keywords come from a single comma-separated property value. For example, 'if, else'
			// becomes 'if' and 'else' once trimmed below, with case conversion applied before the
			// trim.
			String[] keywordNames = property.split(",");
			for (String k : keywordNames) {
				if (caCase != null) {
					k = caCase == Constants.ContentAssistCase.uppercase ? k.toUpperCase() : k.toLowerCase();
				}
				keywords.add(new KeywordCompletionProposal(k.trim()));
			}
		} catch (IOException e) {
			// Unlike the XML loaders, a read failure here escapes as an unchecked exception and
			// aborts construction.
			throw new RuntimeException(e);
		}
	}
}
