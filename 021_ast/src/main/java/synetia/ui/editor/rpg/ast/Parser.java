/*
 * Builds a syntax tree for free-form RPG source by turning text into tokens, then into statements,
 * then into declaration nodes attached to a Module or Procedure. The main loop walks the statement
 * list with one shared ListIterator, and each declaration parser reads ahead on that same iterator
 * to gather its block (parameters, subfields, interface, subroutine body), so those statements are
 * consumed and not revisited by the loop. Keyword arguments in parentheses are read by one helper
 * that drops the brackets and colon separators. A single flag guards against nested subroutine
 * parsing and is reset in a finally block.
 */
package synetia.ui.editor.rpg.ast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang3.StringUtils;

public class Parser {

	/**
	 * Tokenizer, preprocessor and token processor run in that order in internal_parse; each parser
	 * instance reuses the same three objects for every call.
	 */
	private Tokenizer tokenizer = new Tokenizer();

	private Preprocessor preprocessor = new Preprocessor();

	private TokenProcessor tokenProcessor = new TokenProcessor();

	/**
	 * True only while parseSubroutine is collecting a body; a begsr seen during that time yields
	 * no Subroutine.
	 */
	private boolean fInSubRoutine;

	/**
	 * Starts from an empty Module root, so top-level declarations and any procedures found end up
	 * on that module.
	 */
	public Ast parse(String pInput) throws Exception {
		Ast ast = new Module(new ArrayList<>());
		return parse(pInput, ast);
	}

	/**
	 * Fills the caller's tree in place and returns the same object, so a Procedure or other Ast
	 * can be passed as the root.
	 */
	public Ast parse(String pInput, Ast pAst) throws Exception {
		internal_parse(pInput, pAst);
		return pAst;
	}

	/**
	 * The order matters: the tree keeps the preprocessed token list, and statement grouping works
	 * on those preprocessed tokens, not the raw ones.
	 */
	private void internal_parse(String pInput, Ast ast) throws Exception {
		List<Token> rawTokens = tokenizer.tokenize(pInput);
		List<Token> processedTokens = preprocessor.process(rawTokens);
		ast.setTokens(processedTokens);
		List<Statement> statements = tokenProcessor.process(processedTokens);
		process(statements, ast);
	}

	/**
	 * Walks statements keeping a current context: the root, or the Procedure opened by the latest
	 * dcl-proc.
	 */
	private void process(List<Statement> pStatements, Ast pAst) {
		Ast context = pAst;
		ListIterator<Statement> iterator = pStatements.listIterator();
		while (iterator.hasNext()) {
			Statement statement = iterator.next();

			// A dcl-proc statement switches the context before the statement is stored, so the
			// dcl-proc line itself belongs to the new procedure.
			if (statement.size() > 0) {
				Token firstToken = statement.list().get(0);
				if (firstToken.value.equalsIgnoreCase("dcl-proc")) {
					Procedure procedure = new Procedure(new ArrayList<>());
					context = procedure;
				}
			}

			// Only statements the loop itself sees are stored here; statements pulled ahead by a
			// nested parser are stored on that parser's node instead.
			context.addStatements(statement);

			// parseStatement may advance the shared iterator past block bodies, so the next loop
			// pass resumes after the consumed block.
			parseStatement(statement, iterator, context);

			// On end-proc the finished procedure is attached to the root (only when the root is a
			// Module) and the context falls back to the root, so later statements go to the module
			// again.
			if (context instanceof Procedure) {
				Token firstToken = statement.list().get(0);
				if (firstToken.value.equalsIgnoreCase("end-proc")) {
					if (pAst instanceof Module) {
						((Module) pAst).addProcedure((Procedure) context);
					}
					context = pAst;
				}
			}
		}
	}

	/**
	 * Dispatches on the first token, compared without regard to case; statements whose first token
	 * matches no branch are left with no node.
	 */
	private void parseStatement(Statement st, ListIterator<Statement> iterator, Ast ast) {
		List<Token> tokens = st.list();
		Token start = tokens.get(0);

		// Both directives are handled alike; the target text is rebuilt from token positions in
		// parseInclude.
		if (start.value.equalsIgnoreCase("/include") || start.value.equalsIgnoreCase("/copy")) {

			Include include = parseInclude(st);
			if (include != null) {
				ast.addInclude(include);
			}

		} else if (start.value.equalsIgnoreCase("dcl-s")) {

			// A dcl-s without a name gives null and nothing is added.
			Variable var = parseVariable(st, ast);
			if (var != null) {
				ast.addVariable(var);
			}

		} else if (start.value.equalsIgnoreCase("dcl-c")) {

			Constant constant = parseConstant(st);
			if (constant != null) {
				ast.addConstant(constant);
			}

		} else if (start.value.equalsIgnoreCase("begsr")) {

			// The subroutine parser consumes statements up to endsr or end-proc from the shared
			// iterator.
			Subroutine subroutine = parseSubroutine(st, iterator, ast);
			if (subroutine != null) {
				ast.addSubroutine(subroutine);
			}

		} else if (start.value.equalsIgnoreCase("exsr")) {

			ControlFlow controlFlow = parseControlFlow(st);
			if (controlFlow != null) {
				ast.addControlFlow(controlFlow);
			}

		} else if (start.value.equalsIgnoreCase("dcl-f")) {

			File file = parseFile(st);
			if (file != null) {
				ast.addFile(file);
			}

		} else if (start.value.equalsIgnoreCase("dcl-ds")) {

			// Data structures are registered through addVariable, alongside plain variables.
			DataStructure ds = parseDataStructure(st, iterator, ast);
			if (ds != null) {
				ast.addVariable(ds);
			}

		} else if (start.value.equalsIgnoreCase("dcl-proc")) {

			// The context here is always the Procedure that process created for this same dcl-proc
			// statement, which is why the cast holds.
			parseProcedure(st, iterator, (Procedure) ast);

		} else if (start.value.equalsIgnoreCase("dcl-pr")) {

			Prototype p = parsePrototype(st, iterator , ast);
			if (p != null) {
				ast.addPrototype(p);
			}

		} else if (start.value.equalsIgnoreCase("ctl-opt")) {

			parseControlOptions(st, iterator, ast);

		}
	}

	/**
	 * Each token after ctl-opt becomes one option, with its bracketed arguments consumed straight
	 * after it; reading stops at the first semicolon.
	 */
	private void parseControlOptions(Statement st, ListIterator<Statement> statementIterator, Ast ast) {

		List<Token> tokens = st.list();

		// Skip ctl-opt
		ListIterator<Token> iterator = tokens.listIterator();
		// Consumes the ctl-opt keyword itself before the option loop.
		Token token = iterator.next();

		while (iterator.hasNext()) {

			token = iterator.next();
			if (";".equals(token.value)) {
				break;
			}

			// For ctl-opt dftactgrp(*no) the option token is dftactgrp and its parameter list is
			// [*no].
			ControlOption co = new ControlOption(token);
			co.addParameters(parseKeywordParameter(iterator));

			ast.addControlOption(co);
		}
	}

	/**
	 * Works in two passes over the dcl-pr tokens: first the return value definition, then
	 * prototype keywords; parameters come from the following statements unless end-pr is on the
	 * same line.
	 */
	private Prototype parsePrototype(Statement st, ListIterator<Statement> iterator, Ast ast) {

		Prototype p = new Prototype(st);

		// TODO add special handling for return value parsing, like the one in procedure

		List<Token> tokens = st.list();
		ListIterator<Token> tokenIterator = tokens.listIterator();

		// Skip dcl-pr
		Token token = tokenIterator.next();

		// Procedure name
		if (tokenIterator.hasNext()) {
			// The name token is kept in token so it becomes the first return-value token below.
			token = tokenIterator.next();

			p.setName(token.value);
		}

		// No or unknown procedure prototype name, break
		if (p.getName() == null) {
			// Returns null when dcl-pr is the only token.
			return null;
		}

		String likeName = null;
		String arraySize = null;

		boolean isDataStructure = false;

		List<Token> returnValueTokens = new ArrayList<>();
		// Starting with the name lets parseVariable read these tokens like a declaration, treating
		// the first token as the variable name.
		returnValueTokens.add(token);

		while (tokenIterator.hasNext()) {
			token = tokenIterator.next();
			String tokenValue = token.value.toLowerCase();

			if (tokenValue.equals("likeds")) {
				isDataStructure = true;

				// parse data structure, template

				List<Token> parameters = parseKeywordParameter(tokenIterator);
				// likeds without brackets still records a data structure return value, built from
				// the keyword token alone.
				if (parameters.isEmpty()) {
					p.setReturnValue(new DataStructure(new Statement(token)));
					continue;
				}

				DataStructure returnValue = new DataStructure(st);
				returnValue.setLike(parameters.get(0).value);
				p.setReturnValue(returnValue);

				continue;
			}

			if (tokenValue.equals("dim")) {

				if (isDataStructure) {
					// After likeds, dim(n) is read by skipping the opening bracket and taking the
					// next token as the array size; without likeds the dim token is passed through
					// to parseVariable.
					token = tokenIterator.next();
					if (tokenIterator.hasNext()) {
						token = tokenIterator.next();
						arraySize = token.value;
					}
				}
				
				else {
					returnValueTokens.add(token);
				}

				continue;
			}

			if (tokenValue.equals("like")) {

				// parse like (<name>)
				if (tokenIterator.hasNext()) {
					// Skips the token after like, then takes the following one as the referenced
					// name, so like(total) gives likeName total.
					token = tokenIterator.next();
					if (tokenIterator.hasNext()) {
						token = tokenIterator.next();
						likeName = token.value;
					}
				}

				continue;
			}

			if (tokenValue.equals("extproc") || tokenValue.equals("extpgm") || tokenValue.equals("rtnparm")
					|| tokenValue.equals("end-pr")) {

				// Steps back so the keyword loop below sees this keyword again.
				tokenIterator.previous();
				break;
			}

			// This has to be a part of the return value definition
			returnValueTokens.add(token);
		}

		// A plain return type is parsed from the gathered tokens; when only the name was gathered
		// no type is set, and the return value stays unset.
		if (!isDataStructure) {
			if (likeName == null) {
				Variable returnValue = parseVariable(returnValueTokens.listIterator(), st, ast);
				// This will terminate for void procedures but that's ok
				if (returnValue != null && returnValue.getType() != null) {
					p.setReturnValue(returnValue);
				}
			} else {
				Variable returnValue = new Variable(st); // TODO: Constructor with name
				returnValue.setLike(likeName);
				p.setReturnValue(returnValue);
			}
		}
		// Applies the dim size found after likeds to the data structure return value.
		if (arraySize != null) {
			((AbstractVariable) p.getReturnValue()).arraySize = arraySize;
		}

		// Parse the prototype keywords, then the parameters in the following statements
		boolean terminated = false;
		// Continues from where the return value loop stopped, so every keyword seen here follows
		// the return definition.
		while (tokenIterator.hasNext()) {
			token = tokenIterator.next();

			if (token.value.equalsIgnoreCase("extproc")) {

				List<Token> parameters = parseKeywordParameter(tokenIterator);
				if (parameters.isEmpty()) {
					continue;
				}

				if (parameters.size() == 1) {
					// *dclcase makes the external name the prototype name exactly as written.
					if (parameters.get(0).value.equalsIgnoreCase("*dclcase")) {
						p.setExternalProcedure(p.getName());
						continue;
					}

					// For extproc('proc_a') the single parameter value is used as given.
					p.setExternalProcedure(parameters.get(0).value);
					continue;
				}

				// With expression
				CompositeToken composite = new CompositeToken(parameters);
				p.setExternalProcedure(composite.value);
			}

			else if (token.value.equalsIgnoreCase("rtnparm")) {
				p.setReturnParameter(true);
			}

			else if (token.value.equalsIgnoreCase("extpgm")) {
				List<Token> parameters = parseKeywordParameter(tokenIterator);
				if (parameters.isEmpty()) {
					// With no brackets, the external program name defaults to the prototype name
					// in upper case, so dcl-pr myPgm extpgm gives MYPGM.
					p.setExternalProgram(p.getName().toUpperCase());
					continue;
				}

				if (parameters.size() == 1) {
					p.setExternalProgram(parameters.get(0).value);
					continue;
				}

				// With expression
				CompositeToken composite = new CompositeToken(parameters);
				p.setExternalProgram(composite.value);
			}

			else if (token.value.equalsIgnoreCase("end-pr")) {
				terminated = true;
			}
		}

		// Without end-pr on the dcl-pr line, every following statement up to and including end-pr
		// is pulled from the shared iterator and stored on the prototype.
		if (!terminated) {
			while (iterator.hasNext()) {
				st = iterator.next();
				p.addStatements(st);

				if (st.startsWith("end-pr")) {
					break;
				}

				else if (st.startsWith("//")) {
					// Comment lines are kept in the statement list but produce no parameter.
					continue;
				} 
				
				else {
					Parameter parameter = parseParameter(st, ast);
					p.addParameter(parameter);
				}
			}
		}

		// Done parsing parameters, each parameter contains its options

		return p;
	}

	/**
	 * Decides between a data structure and a plain variable parameter by looking one token past
	 * the name, then returns the iterator to that token.
	 */
	private Parameter parseParameter(Statement st, Ast ast) {

		// DS parsing
		// Default parsing -> Variable parsing

		List<Token> tokens = st.list();
		ListIterator<Token> tokenIterator = tokens.listIterator();

		Token token = tokenIterator.next();
		// The dcl-parm keyword is optional; when absent the first token is the name.
		if (!token.value.equalsIgnoreCase("dcl-parm")) {
			tokenIterator.previous();
		}

		// Skip parameter name
		if (tokenIterator.hasNext()) {
			tokenIterator.next();
		}

		boolean dataStructure = false;

		// Peeks at the type token and steps back, leaving the decision to the branch below.
		if (tokenIterator.hasNext()) {
			token = tokenIterator.next();
			if (token.value.equalsIgnoreCase("likeds")) {
				dataStructure = true;
			}
			tokenIterator.previous();
		}

		if (dataStructure) {
			return parseParameterDs(st);
		} else {
			return parseParameterVariable(st, ast);
		}
	}

	/**
	 * Scans every token after the first two for pass-by and option keywords; unknown tokens are
	 * ignored, so type keywords do not interfere.
	 */
	private void parseParameterKeywords(Statement st, Parameter parameter) {

		List<Token> tokens = st.list();
		ListIterator<Token> tokenIterator = tokens.listIterator();

		// Skip parameter definition
		tokenIterator.next();

		// Skip parameter name
		if (tokenIterator.hasNext()) {
			tokenIterator.next();
		}

		// Parse parameter options
		while (tokenIterator.hasNext()) {
			Token token = tokenIterator.next();

			// CONST sets the by-reference flag on the parameter.
			if ("CONST".equalsIgnoreCase(token.value)) {
				parameter.setPassedByRef(true);

			} else if ("VALUE".equalsIgnoreCase(token.value)) {
				parameter.setPassedByValue(true);

			} else if (Parameter.Option.nullind.code().equalsIgnoreCase(token.value)) {
				parameter.addOption(Parameter.Option.nullind);

			} else if (Parameter.Option.nopass.code().equalsIgnoreCase(token.value)) {
				parameter.addOption(Parameter.Option.nopass);

			} else if (Parameter.Option.omit.code().equalsIgnoreCase(token.value)) {
				parameter.addOption(Parameter.Option.omit);

			} else if (Parameter.Option.rightadj.code().equalsIgnoreCase(token.value)) {
				parameter.addOption(Parameter.Option.rightadj);

			} else if (Parameter.Option.string.code().equalsIgnoreCase(token.value)) {
				parameter.addOption(Parameter.Option.string);

			} else if (Parameter.Option.trim.code().equalsIgnoreCase(token.value)) {
				parameter.addOption(Parameter.Option.trim);

			} else if (Parameter.Option.varsize.code().equalsIgnoreCase(token.value)) {
				parameter.addOption(Parameter.Option.varsize);
			}
		}
	}

	/**
	 * Fills the parameter object itself with type, length and name by reusing the variable parser,
	 * then adds keyword options in a second scan.
	 */
	private Parameter parseParameterVariable(Statement st, Ast ast) {

		// Parse parameter variable definition
		VariableParameter parameter = new VariableParameter(st);
		// Passing the caller's tree lets like(...) resolve against symbols already declared there.
		parseVariable(st.list().listIterator(), parameter, ast);

		// Parse parameter keywords
		parseParameterKeywords(st, parameter);

		return parameter;
	}

	/**
	 * Reads the name, then structure keywords, and finally the shared parameter options via
	 * parseParameterKeywords.
	 */
	private Parameter parseParameterDs(Statement st) {

		DataStructureParameter ds = new DataStructureParameter(st);

		List<Token> tokens = st.list();
		ListIterator<Token> tokenIterator = tokens.listIterator();

		Token token = tokenIterator.next();
		if (!token.value.equalsIgnoreCase("dcl-parm")) {
			tokenIterator.previous();
		}

		// Name
		if (tokenIterator.hasNext()) {
			token = tokenIterator.next();
			ds.setName(token.value);
		}

		while (tokenIterator.hasNext()) {
			token = tokenIterator.next();

			// Keywords are matched without regard to case and may appear in any order.
			if (token.value.equalsIgnoreCase("qualified")) {
				ds.setQualified(true);
			}

			else if (token.value.equalsIgnoreCase("ext")) {
				ds.setExternal(true);
			}

			else if (token.value.equalsIgnoreCase("extname")) {
				ds.setExternal(true);

				// Only the first bracketed token is kept as the external name.
				List<Token> parameters = parseKeywordParameter(tokenIterator);
				if (!parameters.isEmpty()) {
					ds.setExternalName(parameters.get(0).value);
				}
			}

			else if (token.value.equalsIgnoreCase("likeds")) {
				List<Token> parameters = parseKeywordParameter(tokenIterator);
				if (!parameters.isEmpty()) {
					ds.setLike(parameters.get(0).value);
				}
			}

			else if (token.value.equalsIgnoreCase("likerec")) {
				// likerec is stored through setLike, the same as likeds.
				List<Token> parameters = parseKeywordParameter(tokenIterator);
				if (!parameters.isEmpty()) {
					ds.setLike(parameters.get(0).value);
				}
			}

			else if (token.value.equalsIgnoreCase("len")) {

				List<Token> parameters = parseKeywordParameter(tokenIterator);

				// len(100) sets length 100; an expression with several tokens is merged into one
				// value.
				if (parameters.size() == 1) {
					ds.setLength(parameters.get(0).value);

				} else if (parameters.size() > 1) {

					CompositeToken composite = new CompositeToken(parameters);
					ds.setLength(composite.value);
				}
			}
			
			else if (token.value.equalsIgnoreCase("dim")) {

				List<Token> parameters = parseKeywordParameter(tokenIterator);

				if (parameters.size() == 1) {
					ds.setArraySize(parameters.get(0).value);
				}

				else if (parameters.size() > 1) {

					CompositeToken composite = new CompositeToken(parameters);
					ds.setArraySize(composite.value);
				}
			}
			
		}
		
		parseParameterKeywords(st, ds);

		return ds;
	}

	/**
	 * Parses a dcl-ds statement, or a subfield or parameter that uses likeds. The leading keyword
	 * is skipped only when it is dcl-ds, dcl-parm or dcl-subf; otherwise the first token is the name.
	 */
	private DataStructure parseDataStructure(Statement st, ListIterator<Statement> iterator, Ast ast) {

		// The node keeps the dcl-ds statement; any subfield statements read later are appended to
		// it.
		DataStructure ds = new DataStructure(st);

		List<Token> tokens = st.list();
		ListIterator<Token> tokenIterator = tokens.listIterator();

		Token token = tokenIterator.next();
		// Only the first token is checked, so a subfield line such as name likeds(t) starts
		// directly with the name.
		if (!token.value.equalsIgnoreCase("dcl-ds") && !token.value.equalsIgnoreCase("dcl-parm")
				&& !token.value.equalsIgnoreCase("dcl-subf")) {
			tokenIterator.previous();
		}

		// Name
		if (tokenIterator.hasNext()) {
			token = tokenIterator.next();
			ds.setName(token.value);
		}

		boolean terminated = false;
		while (tokenIterator.hasNext()) {
			token = tokenIterator.next();

			if (token.value.equalsIgnoreCase("qualified")) {
				ds.setQualified(true);
			}

			else if (token.value.equalsIgnoreCase("template")) {
				ds.setTemplate(true);
			}

			else if (token.value.equalsIgnoreCase("export")) {
				ds.setExported(true);
			}

			else if (token.value.equalsIgnoreCase("dim")) {

				// dim(10) sets array size 10; several tokens are merged into one value.
				List<Token> parameters = parseKeywordParameter(tokenIterator);

				if (!parameters.isEmpty()) {

					if (parameters.size() == 1) {
						ds.setArraySize(parameters.get(0).value);

					} else if (parameters.size() > 1) {

						CompositeToken composite = new CompositeToken(parameters);
						ds.setArraySize(composite.value);
					}
				}
			}

			else if (token.value.equalsIgnoreCase("inz")) {
				// The initialized flag is set even for a bare inz; the value list is stored only
				// when brackets hold tokens.
				ds.setInitialized(true);
				List<Token> parameters = parseKeywordParameter(tokenIterator);
				if (!parameters.isEmpty()) {
					ds.setInitValue(parameters);
				}
			}

			else if (token.value.equalsIgnoreCase("ext")) {
				ds.setExternal(true);
			}

			else if (token.value.equalsIgnoreCase("extname")) {
				ds.setExternal(true);

				List<Token> parameters = parseKeywordParameter(tokenIterator);
				if (!parameters.isEmpty()) {
					ds.setExternalName(parameters.get(0).value);
				}
			}

			else if (token.value.equalsIgnoreCase("likeds")) {
				List<Token> parameters = parseKeywordParameter(tokenIterator);
				if (!parameters.isEmpty()) {
					ds.setLike(parameters.get(0).value);
				}
			}

			else if (token.value.equalsIgnoreCase("likerec")) {
				List<Token> parameters = parseKeywordParameter(tokenIterator);
				if (!parameters.isEmpty()) {
					ds.setLike(parameters.get(0).value);
				}
			}

			else if (token.value.equalsIgnoreCase("len")) {

				List<Token> parameters = parseKeywordParameter(tokenIterator);

				if (parameters.size() == 1) {
					ds.setLength(parameters.get(0).value);

				} else if (parameters.size() > 1) {

					CompositeToken composite = new CompositeToken(parameters);
					ds.setLength(composite.value);
				}
			}

			else if (token.value.equalsIgnoreCase("end-ds")) {
				terminated = true;
			}
		}

		// for LIKE and LIKEREC keywords, we don't need to check for sub-fields
		if (terminated || ds.getLike() != null || ds.getLikeRecord() != null) {
			return ds;
		}

		// Pulls subfield statements from the shared iterator until end-ds, storing each one,
		// including comments and end-ds, on the structure.
		while (iterator.hasNext()) {
			st = iterator.next();
			ds.addStatements(st);

			if (st.startsWith("end-ds")) {
				break;
			} else if (st.startsWith("//")) {
				continue;
			} else {
				// A subfield that has only a name yields null and is left out of the subfield
				// list.
				Object subfield = parseSubfield(st, iterator, ast);
				if (subfield != null) {
					ds.addSubfield(subfield);
				}
			}
		}

		return ds;
	}

	/**
	 * Skips an optional dcl-subf and the name, then uses the type token to choose between a nested
	 * data structure and a variable.
	 */
	private Object parseSubfield(Statement st, ListIterator<Statement> statementIterator, Ast ast) {
		List<Token> tokens = st.list();
		ListIterator<Token> iterator = tokens.listIterator();

		if (st.startsWith("dcl-subf")) {
			iterator.next();
		}

		if (iterator.hasNext()) {
			iterator.next();
		}

		// Next token is the subfield type - if any
		Token type = null;
		if (iterator.hasNext()) {
			type = iterator.next();
		}

		if (type != null) { // type can be null if parameter or subfield is simple linked list
			if (type.value.equalsIgnoreCase("likeds")) {
				// The nested structure parse starts again from the full statement, and it reads
				// its own name and keywords.
				return parseDataStructure(st, statementIterator, ast);
			}

			return parseVariable(st, ast);
		}

		return null;
	}

	/**
	 * Reads the name and export flag from dcl-proc, then checks whether the next statement opens a
	 * procedure interface.
	 */
	private void parseProcedure(Statement st, ListIterator<Statement> iterator, Procedure procedure) {
		List<Token> tokens = st.list();
		ListIterator<Token> tokenIterator = tokens.listIterator();

		// Skip dcl-proc
		Token token = tokenIterator.next();

		// Procedure name
		token = tokenIterator.hasNext() ? tokenIterator.next() : null;
		// A dcl-proc with no name leaves the procedure name unset.
		if (token != null) {
			procedure.setName(token.value);
		}

		while (tokenIterator.hasNext()) {
			token = tokenIterator.next();

			if (token.value.equalsIgnoreCase("export")) {
				procedure.setExported(true);
			}
		}

		// Check for procedure interface

		st = iterator.hasNext() ? iterator.next() : null;
		if (st != null && st.startsWith("dcl-pi")) {
			parseProcedureInterface(st, iterator, procedure);
		} else if (st != null) {
			iterator.previous();
		}
	}

	/**
	 * Mirrors prototype parsing: return value from the dcl-pi line, then parameters from following
	 * statements until end-pi, all stored on the procedure's interface.
	 */
	private void parseProcedureInterface(Statement st, ListIterator<Statement> iterator, Procedure procedure) {

		List<Token> tokens = st.list();
		ListIterator<Token> tokenIterator = tokens.listIterator();

		boolean terminated = false;

		ProcedureInterface pi = procedure.getProcedureInterface();
		pi.addStatement(st);

		// Skip dcl-pi
		Token token = tokenIterator.next();

		List<Token> returnValueTokens = new ArrayList<>();

		// Procedure name
		token = tokenIterator.hasNext() ? tokenIterator.next() : null;
		if (token != null) {
			pi.setName(token.value);
			// The interface name starts the return-value token list so parseVariable can read it
			// as the name.
			returnValueTokens.add(token);
		}

		String likeName = null;
		String arraySize = null;

		while (tokenIterator.hasNext()) {
			token = tokenIterator.next();
			String tokenValue = token.value.toLowerCase();

			if (tokenValue.equals("likeds")) {

				// parse data structure, template
				token = tokenIterator.hasNext() ? tokenIterator.next() : null;
				if (token != null) {
					DataStructure returnValue = new DataStructure(new Statement(token));

					// The return structure takes the interface name rather than the skipped
					// token's text.
					returnValue.name = returnValueTokens.get(0).value;

					if (tokenIterator.hasNext()) {
						// the template name
						token = tokenIterator.next();
						returnValue.like = token.value;
					}

					pi.setReturnValue(returnValue);
				}

				continue;
			}

			if (tokenValue.equals("like")) {

				// parse like (<name>)
				if (tokenIterator.hasNext()) {
					token = tokenIterator.next();
					if (tokenIterator.hasNext()) {
						token = tokenIterator.next();
						likeName = token.value;
					}
				}

				continue;
			}
			
			if (tokenValue.equals("likefile")) {

				// parse likefile()
				List<Token> parameters = parseKeywordParameter(tokenIterator);

				// A likefile return value is a File typed variable; several tokens are merged into
				// one name.
				if (parameters.size() == 1) {

					Variable v = new Variable(st);
					v.setType(Variable.Type.File);
					v.setLikeFile(parameters.get(0).toString());
					pi.setReturnValue(v);

				} else if (parameters.size() > 1) {

					Variable v = new Variable(st);
					v.setType(Variable.Type.File);
					CompositeToken composite = new CompositeToken(parameters);
					v.setLikeFile(composite.toString());

					pi.setReturnValue(v);
				}

				continue;
			}
			
			if (tokenValue.equals("dim")) {

				// parse dim(<number>)
				if (tokenIterator.hasNext()) {
					token = tokenIterator.next();
					if (tokenIterator.hasNext()) {
						token = tokenIterator.next();
						arraySize = token.value;
					}
				}

				continue;
			}

			// end-pi on the dcl-pi line means no parameter statements follow.
			if (tokenValue.equals("end-pi")) {

				terminated = true;
				break;
			}
			
			// Semicolons are dropped so they do not enter the return-value definition.
			if (token.value.equals(";")) {
				continue;
			}

			returnValueTokens.add(token);
		}

		// More than one token means something beyond the name was given, so a typed return value
		// exists.
		if (pi.getReturnValue() == null && returnValueTokens.size() > 1) {

			if (likeName == null) {

				// parse simple linked list definition, variable
				Variable variable = parseVariable(returnValueTokens.listIterator(), st, procedure);

				// The name is set again from the first token after parsing.
				variable.name = returnValueTokens.get(0).value;

				pi.setReturnValue(variable);

			} else {

				Variable returnValue = new Variable(st);
				returnValue.setLike(likeName);
				pi.setReturnValue(returnValue);
			}
		}

		// Applies a dim size to whichever return value was built.
		if (arraySize != null) {
			((AbstractVariable) pi.getReturnValue()).arraySize = arraySize;
		}

		if (terminated) {
			return;
		}

		// Parameters are parsed against the procedure, so like references resolve against its
		// symbols.
		while (iterator.hasNext()) {
			st = iterator.next();
			pi.addStatement(st);

			if (st.startsWith("end-pi")) {
				break;
			}

			else if (st.startsWith("//")) {
				continue;
			}

			else {
				Parameter parameter = parseParameter(st, procedure);
				pi.addParameter(parameter);
			}
		}
	}

	/**
	 * Convenience overload that reads a whole statement from its first token.
	 */
	private Variable parseVariable(Statement st, Ast ast) {
		List<Token> tokens = st.list();
		return parseVariable(tokens.listIterator(), st, ast);
	}

	private Variable parseVariable(ListIterator<Token> iterator, Statement st, Ast ast) {
		Variable var = new Variable(st);
		return parseVariable(iterator, var, ast);
	}

	/**
	 * Fills var from the tokens; the leading dcl-s, dcl-subf or dcl-parm is optional, so subfields
	 * and gathered return-value lists start at the name.
	 */
	private Variable parseVariable(ListIterator<Token> iterator, Variable var, Ast ast) {

		Token token = iterator.next();
		if (!token.value.equalsIgnoreCase("dcl-s") && !token.value.equalsIgnoreCase("dcl-subf")
				&& !token.value.equalsIgnoreCase("dcl-parm")) {
			iterator.previous();
		}

		// Only a keyword with no name after it gives null here.
		if (!iterator.hasNext()) { // This is a variable without name -- happens with simple linked list definitions
			return null;
		}

		// Next token is the variable name
		token = iterator.next();
		var.setName(token.value);

		// Each type or keyword token is checked in turn, and its bracketed arguments are consumed
		// immediately so they are not mistaken for keywords.
		while (iterator.hasNext()) {
			token = iterator.next();

			if (token.value.equalsIgnoreCase("char")) {
				var.setType(Variable.Type.Character);

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {
					var.setLength(parameters.get(0).value);
				}
			}

			else if (token.value.equalsIgnoreCase("varchar")) {
				var.setType(Variable.Type.Varchar);

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {
					var.setLength(parameters.get(0).value);
				}
			}

			else if (token.value.equalsIgnoreCase("int")) {
				var.setType(Variable.Type.Integer);

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {
					var.setLength(parameters.get(0).value);
				}
			}

			else if (token.value.equalsIgnoreCase("ind")) {
				var.setType(Variable.Type.Boolean);
			}

			else if (token.value.equalsIgnoreCase("date")) {
				var.setType(Variable.Type.Date);
			}

			else if (token.value.equalsIgnoreCase("packed")) {
				// packed(7:2) yields parameters [7, 2]: length 7 and decimal positions 2; any
				// tokens after the first are merged into the decimal value.
				var.setType(Variable.Type.Packed);

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {
					var.setLength(parameters.get(0).value);

					if (parameters.size() > 1) {
						CompositeToken composite = new CompositeToken(parameters.subList(1, parameters.size()));
						var.setDecimalPositions(composite.value);
					}
				}
			}

			else if (token.value.equalsIgnoreCase("zoned")) {
				var.setType(Variable.Type.Zoned);

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {
					var.setLength(parameters.get(0).value);

					if (parameters.size() > 1) {
						CompositeToken composite = new CompositeToken(parameters.subList(1, parameters.size()));
						var.setDecimalPositions(composite.value);
					}
				}
			}

			else if (token.value.equalsIgnoreCase("time")) {
				var.setType(Variable.Type.Time);
			}

			else if (token.value.equalsIgnoreCase("timestamp")) {
				var.setType(Variable.Type.Timestamp);
			}

			else if (token.value.equalsIgnoreCase("float")) {
				var.setType(Variable.Type.Float);

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {
					var.setLength(parameters.get(0).value);
				}
			}

			else if (token.value.equalsIgnoreCase("graph")) {
				var.setType(Variable.Type.Graph);

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {
					var.setLength(parameters.get(0).value);
				}
			}

			else if (token.value.equalsIgnoreCase("pointer")) {
				var.setType(Variable.Type.Pointer);
			}

			else if (token.value.equalsIgnoreCase("bindec")) {
				var.setType(Variable.Type.BinaryDecimal);

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {
					var.setLength(parameters.get(0).value);

					if (parameters.size() > 1) {
						CompositeToken composite = new CompositeToken(parameters.subList(1, parameters.size()));
						var.setDecimalPositions(composite.value);
					}
				}
			}

			else if (token.value.equalsIgnoreCase("object")) {
				var.setType(Variable.Type.Object);
			}

			else if (token.value.equalsIgnoreCase("uns")) {
				var.setType(Variable.Type.UnsignedInteger);

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {
					var.setLength(parameters.get(0).value);
				}
			}

			else if (token.value.equalsIgnoreCase("ucs2")) {
				var.setType(Variable.Type.UCS2);

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {
					var.setLength(parameters.get(0).value);
				}
			}

			else if (token.value.equalsIgnoreCase("based")) {

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {
					var.setBased(parameters.get(0).value);
				}
			}

			else if (token.value.equalsIgnoreCase("export")) {
				var.setExported(true);

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {
					// Only a single-token external name is recorded; the exported flag is set
					// either way.
					if (parameters.size() == 1) {
						var.setExternalName(parameters.get(0).value);
					}
				}
			}

			else if (token.value.equalsIgnoreCase("import")) {
				var.setImported(true);

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {
					if (parameters.size() == 1) {
						var.setExternalName(parameters.get(0).value);
					}
				}
			}

			else if (token.value.equalsIgnoreCase("like")) {
				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {
					var.setLike(parameters.get(0).value);

					// Add length adjustment
					if (parameters.size() == 2) {
						var.setLengthAdjustment(parameters.get(1).value);

					} else if (parameters.size() > 2) {

						CompositeToken composite = new CompositeToken(parameters.subList(1, parameters.size()));
						var.setLengthAdjustment(composite.value);
					}

					// When the referenced name resolves to a Variable, its type, length, decimals
					// and array size are copied, replacing values set by earlier keywords.
					Object symbol = ast.getSymbol(var.getLike());
					if (symbol != null) {
						if (symbol instanceof Variable) {
							Variable likeVariable = (Variable) symbol;
							var.setType(likeVariable.getType());
							var.setLength(likeVariable.getLength());
							var.setDecimalPositions(likeVariable.getDecimalPositions());
							var.setArraySize(likeVariable.getArraySize());
						}
					}
				}
			}

			else if (token.value.equalsIgnoreCase("likefile")) {
				List<Token> parameters = parseKeywordParameter(iterator);
				// likefile always marks the type as File, even without a bracketed name.
				var.setType(Variable.Type.File);
				if (!parameters.isEmpty()) {
					var.setLikeFile(parameters.get(0).value);
				}
			}

			else if (token.value.equalsIgnoreCase("dim")) {

				List<Token> parameters = parseKeywordParameter(iterator);

				if (!parameters.isEmpty()) {

					if (parameters.size() == 1) {
						var.setArraySize(parameters.get(0).value);

					} else {
						CompositeToken composite = new CompositeToken(parameters);
						var.setArraySize(composite.value);
					}
				}
			}

			else if (token.value.equalsIgnoreCase("ctdata")) {
				var.setCompileTimeArray(true);
			}

			else if (token.value.equalsIgnoreCase("ccsid")) {
				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {
					if (parameters.size() == 1) {
						var.setCcsid(parameters.get(0).value);
					} else {
						CompositeToken composite = new CompositeToken(parameters);
						var.setCcsid(composite.value);
					}
				}
			}

			else if (token.value.equalsIgnoreCase("inz")) {

				List<Token> parameters = parseKeywordParameter(iterator);
				// The init value list may be empty when inz has no brackets.
				var.setInitValue(parameters);
			}
		}

		// Guards against a name that was never set.
		if (var.getName() == null) {
			return null;
		}

		return var;
	}

	/**
	 * Reads the file name, then device and file keywords; a bare dcl-f returns a File with only
	 * its statement.
	 */
	private File parseFile(Statement st) {

		List<Token> tokens = st.list();
		ListIterator<Token> iterator = tokens.listIterator();

		File file = new File(st);

		// Skip dcl-f
		iterator.next();

		if (!iterator.hasNext()) {
			return file;
		}

		// Next token is the file name
		Token token = iterator.next();
		file.setFilename(token.value);

		// Parse file keywords

		while (iterator.hasNext()) {
			token = iterator.next();

			if (token.value.equalsIgnoreCase("qualified")) {
				file.setQualified(true);
			} else if (token.value.equalsIgnoreCase("template")) {
				file.setTemplate(true);
			} else if (token.value.equalsIgnoreCase("static")) {
				file.setStaticFile(true);
			}

			else if (token.value.equalsIgnoreCase("disk")) {
				file.setType(File.Type.Disk);

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {

					// *EXT in the device brackets marks the file as externally described; any
					// other argument is ignored.
					if (parameters.get(0).value.equalsIgnoreCase("*EXT")) {
						file.setExternallyDescribed(true);
					}
				}
			}

			else if (token.value.equalsIgnoreCase("printer")) {
				file.setType(File.Type.Printer);

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {

					if (parameters.get(0).value.equalsIgnoreCase("*EXT")) {
						file.setExternallyDescribed(true);
					}
				}
			}

			else if (token.value.equalsIgnoreCase("WORKSTN")) {
				file.setType(File.Type.Workstation);

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {

					if (parameters.get(0).value.equalsIgnoreCase("*EXT")) {
						file.setExternallyDescribed(true);
					}
				}
			}

			else if (token.value.equalsIgnoreCase("alias")) {
				file.setUseAlias(true);
			}

			else if (token.value.equalsIgnoreCase("likefile")) {

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {
					file.setLikefile(parameters.get(0).value);
				}
			}

			else if (token.value.equalsIgnoreCase("prefix")) {

				List<Token> parameters = parseKeywordParameter(iterator);

				// prefix(ab_:2) sets prefix ab_ and replaces 2 characters; a non-numeric second
				// value leaves the count unset.
				if (parameters.size() >= 1) {
					file.setPrefix(parameters.get(0).value);
				}

				if (parameters.size() >= 2) {
					try {
						file.setPrefixNumberReplacedCharacters(new Integer(parameters.get(1).value));
					} catch (NumberFormatException e) {
						// TODO: consider logging this event
					}
				}
			}

			else if (token.value.equalsIgnoreCase("include")) {

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {
					// Every token inside the brackets is added as a record format name.
					for (Token p : parameters) {
						file.addIncludedRecordFormat(p.value);
					}
				}
			}

			else if (token.value.equalsIgnoreCase("ignore")) {

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {
					for (Token p : parameters) {
						file.addIgnoredRecordFormat(p.value);
					}
				}
			}

			else if (token.value.equalsIgnoreCase("rename")) {

				List<Token> parameters = parseKeywordParameter(iterator);
				// Only a pair of names is accepted; any other count leaves the renaming unset.
				if (parameters.size() == 2) {
					file.setRenamedRecordFormatExternal(parameters.get(0).value);
					file.setRenamedRecordFormatInternal(parameters.get(1).value);
				}
			}

			else if (token.value.equalsIgnoreCase("extdesc")) {

				List<Token> parameters = parseKeywordParameter(iterator);
				if (!parameters.isEmpty()) {
					file.setExternalDescription(parameters.get(0).value);
				}
			}
		}

		return file;
	}

	/**
	 * Consumes a bracketed argument list from the token iterator: ( 7 : 2 ) gives [7, 2], the
	 * brackets and colons dropped. If the next token is not an opening bracket it is pushed back
	 * and an empty list is returned, so callers may call this after any keyword.
	 */
	private List<Token> parseKeywordParameter(ListIterator<Token> pIterator) {
		// Discard opening (
		List<Token> parameters = new LinkedList<Token>();
		boolean started = false;
		while (pIterator.hasNext()) {
			Token token = pIterator.next();

			if (token.value.equals("(")) {
				started = true;
				continue;
			}

			if (token.value.equals(")")) {
				break;
			}

			// Any token before an opening bracket means the keyword has no arguments.
			if (!started) {
				pIterator.previous();
				break;
			}

			if (token.value.equals(":")) {
				continue;
			}

			parameters.add(token);
		}

		return parameters;
	}

	/**
	 * Collects statements from begsr through endsr (or end-proc) into one Subroutine, while still
	 * running each inner statement through parseStatement so declarations inside add to the
	 * enclosing tree.
	 */
	private Subroutine parseSubroutine(Statement pStatement, ListIterator<Statement> pStatementIterator, Ast pAst) {

		if (fInSubRoutine == true) {
			return null;
		}
		try {
			fInSubRoutine = true;

			List<Statement> statements = new ArrayList<>();
			statements.add(pStatement);

			List<Token> tokens = pStatement.list();
			// The second token, when present, is the subroutine name; otherwise the name is null.
			Token name = tokens.size() > 1 ? tokens.get(1) : null;
			while (pStatementIterator.hasNext()) {
				Statement statement = pStatementIterator.next();
				statements.add(statement);

				tokens = statement.list();
				if (tokens.isEmpty()) {
					continue;
				}

				Token start = tokens.get(0);
				// The closing statement is consumed from the shared iterator and stored in the
				// subroutine's list.
				if (start.value.equalsIgnoreCase("endsr") || start.value.equalsIgnoreCase("end-proc")) {
					break;
				}

				parseStatement(statement, pStatementIterator, pAst);
			}

			// The flag is cleared in finally so a failure does not block later subroutines.
			return new Subroutine(statements, name);
		} finally {
			fInSubRoutine = false;
		}
	}

	/**
	 * Takes the second token as the name and turns every token after it into the value text; with
	 * fewer than two tokens null is returned.
	 */
	private Constant parseConstant(Statement statement) {

		Token name = null;
		String value = null;

		List<Token> tokens = statement.list();
		if (tokens.size() > 1) {
			name = tokens.get(1);

			if (tokens.size() > 1) {
				value = buildConstantValue(tokens.subList(2, tokens.size()));
			}
		}

		if (name == null || value == null) {
			return null;
		}

		return new Constant(statement, name, value);
	}

	/**
	 * Uses the second token of exsr as the target name; a bare exsr gives null.
	 */
	private ControlFlow parseControlFlow(Statement statement) {

		Token name = null;

		List<Token> tokens = statement.list();
		if (tokens.size() > 1) {
			name = tokens.get(1);
		}

		if (name != null) {
			return new ControlFlow(statement, name);
		}

		return null;
	}

	/**
	 * Builds the value text from the tokens and strips a const(...) wrapper when present.
	 */
	private String buildConstantValue(List<Token> pTokens) {
		boolean constKeyword = false;
		String value = TokensToStringTransformer.transform(pTokens);

		// if this is in fact a const value with the const keyword
		// extract the const metadata
		if (value.length() >= 8 && value.substring(0, 5).equalsIgnoreCase("const")) {
			// TODO: const value might be indicated only by the const keyword and not a
			// string delimiter
			value = value.substring(6, value.length());
			// Given the text const(42);, dropping the first six characters leaves 42);, stripping
			// trailing spaces and semicolons leaves 42), and removing the last character below
			// leaves 42.
			constKeyword = true;
		}

		// Remove spaces and semicolon at the end
		value = StringUtils.stripEnd(value, " ;");

		// in the case of const value, remove string delimiters
		if (constKeyword) {
			// Removes the final character, the closing bracket in the example above, then trims.
			value = value.substring(0, value.length() - 1).trim();
		}

		return value;
	}

	/**
	 * Rebuilds the include target text by placing each token at its column offset in a
	 * space-filled buffer, so spacing between tokens is kept.
	 */
	private Include parseInclude(Statement statement) {

		// The buffer starts as 200 spaces so insert positions up to that width exist in the
		// buffer.
		final StringBuilder sb = new StringBuilder(StringUtils.repeat("          ", 20));

		ListIterator<Token> iterator = statement.list().listIterator();

		// first token is like '/include' or '/copy'
		iterator.next();

		while (iterator.hasNext()) {
			Token token = iterator.next();
			// Tokens come in order, so with a first token of length 8 at offset 0 and the next at
			// offset 9, one space separates them in the result.
			sb.insert(token.lineOffset, token.value);
		}

		// Trimming removes the leading gap left by the skipped directive and the unused trailing
		// spaces.
		return new Include(statement, sb.toString().trim());
	}

}
