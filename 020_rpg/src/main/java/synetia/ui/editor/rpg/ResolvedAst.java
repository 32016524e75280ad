/*
 * Ast view that wraps a parsed primary Ast and merges in the ASTs of its include files, which are
 * resolved through an injected include service using the injected connection name and IFS path.
 * setAst stores the primary ast and resolves its includes, and an include-added UI event
 * re-resolves them when the added path matches one of the source's includes. Single lookups check
 * the primary ast first, then each include in order, and return the first hit. List queries
 * concatenate the results. Statements, tokens and scope come only from the primary ast, and with
 * no ast set every query returns false, null or an empty list.
 */
package synetia.ui.editor.rpg;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import synetia.ui.editor.include.IIncludeService;
import synetia.ui.editor.include.IncludeData;
import synetia.ui.editor.rpg.ast.AbstractVariable;
import synetia.ui.editor.rpg.ast.Ast;
import synetia.ui.editor.rpg.ast.Comment;
import synetia.ui.editor.rpg.ast.Constant;
import synetia.ui.editor.rpg.ast.ControlOption;
import synetia.ui.editor.rpg.ast.File;
import synetia.ui.editor.rpg.ast.Include;
import synetia.ui.editor.rpg.ast.Procedure;
import synetia.ui.editor.rpg.ast.Prototype;
import synetia.ui.editor.rpg.ast.Statement;
import synetia.ui.editor.rpg.ast.Subroutine;
import synetia.ui.editor.rpg.ast.Token;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.osgi.service.event.Event;

/**
 * An AST including all of the includes.
 * 
 */
public class ResolvedAst extends Ast {

	@Inject
	@Named("ifsPath")
	private String ifsPath;
	@Inject
	@Named("connection")
	private String connectionName;
	@Inject
	private IIncludeService includeService;
	
	/**
	 * Null until setAst receives a value, so every override checks it first.
	 */
	private Ast ast;
	/**
	 * Kept in step with ast by setAst, so it is non-null whenever ast is; it is replaced as a
	 * whole, never edited in place.
	 */
	private IncludeData[] includes;

	/**
	 * The superclass gets an empty statement list; the overridden queries read from ast instead.
	 */
	public ResolvedAst() {
		super(new ArrayList<Statement>());
	}

	/**
	 * Only the primary source's direct includes are resolved, looked up by unquoted file name;
	 * includes of includes are not followed. Entries the service cannot resolve, or whose AST is
	 * not an Ast, are dropped without error.
	 */
	private void buildIncludeData(Ast ast) {
		List<IncludeData> includeList = new ArrayList<IncludeData>();
		for (Include include : ast.listIncludes()) {
			IncludeData includeData = includeService.getIncludeData(connectionName, ifsPath, include.getFileUnquoted());
			if (includeData != null && includeData.getAst() instanceof Ast) {
				includeList.add(includeData);
			}
		}
		this.includes = includeList.toArray(new IncludeData[includeList.size()]);
	}
	
	@Override
	public boolean isDeclared(Object symbol) {
		if (ast == null) {
			return false;
		}
		// True as soon as any source declares the symbol, checking the primary ast before any
		// include.
		boolean declared = ast.isDeclared(symbol);
		if (declared) {
			return true;
		}
		for (IncludeData include : includes) {
			declared = ((Ast)include.getAst()).isDeclared(symbol);
			if (declared) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object getSymbol(String name) {
		if (ast == null) {
			return null;
		}
		// First match wins: if both the source and an include define X, the source's X is returned
		// and the includes are never consulted.
		Object symbol = ast.getSymbol(name);
		if (symbol != null) {
			return symbol;
		}
		for (IncludeData include : includes) {
			symbol = ((Ast)include.getAst()).getSymbol(name);
			if (symbol != null) {
				return symbol;
			}
		}
		return null;
	}

	@Override
	public Procedure getScope(int offset) {
		if (ast == null) {
			return null;
		}
		// Scope is looked up only in the primary ast; the contents of includes are not searched.
		return ast.getScope(offset);
	}

	@Override
	public List<Comment> listComments() {
		if (ast == null) {
			return Collections.emptyList();
		}
		List<Comment> comments = new ArrayList<Comment>();
		// Each list query returns a new list, with the primary entries first and then each
		// include's entries in resolved order, without de-duplication.
		comments.addAll(ast.listComments());
		for (IncludeData include : includes) {
			comments.addAll(((Ast)include.getAst()).listComments());
		}
		return comments;
	}

	@Override
	public List<Constant> listConstants() {
		if (ast == null) {
			return Collections.emptyList();
		}
		List<Constant> constants = new ArrayList<Constant>();
		constants.addAll(ast.listConstants());
		for (IncludeData include : includes) {
			constants.addAll(((Ast)include.getAst()).listConstants());
		}
		return constants;
	}

	@Override
	public List<ControlOption> listControlOptions() {
		if (ast == null) {
			return Collections.emptyList();
		}
		List<ControlOption> options = new ArrayList<ControlOption>();
		options.addAll(ast.listControlOptions());
		for (IncludeData include : includes) {
			options.addAll(((Ast)include.getAst()).listControlOptions());
		}
		return options;
	}

	@Override
	public List<File> listFiles() {
		if (ast == null) {
			return Collections.emptyList();
		}
		List<File> files = new ArrayList<File>();
		files.addAll(ast.listFiles());
		for (IncludeData include : includes) {
			files.addAll(((Ast)include.getAst()).listFiles());
		}
		return files;
	}

	@Override
	public List<Include> listIncludes() {
		if (ast == null) {
			return Collections.emptyList();
		}
		// The local list shadows the field, hence this.includes in the loop; the result holds the
		// source's own includes followed by those written inside the resolved include files.
		List<Include> includes = new ArrayList<Include>();
		includes.addAll(ast.listIncludes());
		for (IncludeData include : this.includes) {
			includes.addAll(((Ast)include.getAst()).listIncludes());
		}
		return includes;
	}

	@Override
	public List<Prototype> listPrototypes() {
		if (ast == null) {
			return Collections.emptyList();
		}
		List<Prototype> prototoypes = new ArrayList<Prototype>();
		prototoypes.addAll(ast.listPrototypes());
		for (IncludeData include : includes) {
			prototoypes.addAll(((Ast)include.getAst()).listPrototypes());
		}
		return prototoypes;
	}

	@Override
	public List<Statement> getStatements() {
		if (ast == null) {
			return Collections.emptyList();
		}
		// Statements and tokens are not merged; only the primary ast supplies them.
		return ast.getStatements();
	}

	@Override
	public List<Subroutine> listSubroutines() {
		if (ast == null) {
			return Collections.emptyList();
		}
		List<Subroutine> subroutines = new ArrayList<Subroutine>();
		subroutines.addAll(ast.listSubroutines());
		for (IncludeData include : includes) {
			subroutines.addAll(((Ast)include.getAst()).listSubroutines());
		}
		return subroutines;
	}

	@Override
	public List<Token> listTokens() {
		if (ast == null) {
			return Collections.emptyList();
		}
		return ast.listTokens();
	}

	@Override
	public List<AbstractVariable> listVariables() {
		if (ast == null) {
			return Collections.emptyList();
		}
		List<AbstractVariable> variables = new ArrayList<AbstractVariable>();
		variables.addAll(ast.listVariables());
		for (IncludeData include : includes) {
			variables.addAll(((Ast)include.getAst()).listVariables());
		}
		return variables;
	}

	@Override
	public ControlOption getControlOption(String name) {
		if (ast == null) {
			return null;
		}
		// Same first-match order as getSymbol.
		ControlOption option = ast.getControlOption(name);
		if (option != null) {
			return option;
		}
		for (IncludeData include : includes) {
			option = ((Ast)include.getAst()).getControlOption(name);
			if (option != null) {
				return option;
			}
		}
		return null;
	}

	public Ast getAst() {
		return ast;
	}

	/**
	 * Null clears the includes to an empty array; any other value re-queries the service for all
	 * includes on every call.
	 */
	public void setAst(Ast ast) {
		this.ast = ast;
		if (ast == null) {
			includes = new IncludeData[0];
		} else {
			buildIncludeData(ast);
		}
	}
	
	@Inject
	@Optional
	public void notifiedIncludeAdded(@UIEventTopic("synetia/ui/editor/include/added") Event event) {
		String includePath = event.getProperty("path").toString();
		if (ast == null) {
			return;
		}
		// Rebuilds only when the added path equals one of the source's unquoted include names, and
		// one rebuild re-resolves every include.
		for (Include include : ast.listIncludes()) {
			if (include.getFileUnquoted().equals(includePath)) {
				buildIncludeData(ast);
				return;
			}
		}
	}

}
