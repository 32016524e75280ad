/*
 * Shows hover documentation for the name under the mouse. Injection supplies the editor input URI,
 * the include-path map and the ILEDocs provider; postConstruct derives the connection and member
 * path from the URI and builds a ResolvedAst for them. Each reconcile event for this input
 * replaces the stored tree, which is either the free-form Ast or the fixed-form AST, and
 * getHoverInfo picks a describe method by its type. Until the first event arrives the tree is null
 * and no hover is shown.
 */
package synetia.ui.editor.rpg.text;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import synetia.ast.rpg.AST;
import synetia.ast.rpg.PositionalAbstractProgramFragment;
import synetia.common.EditorInputUriUtil;
import synetia.ui.editor.ILEDocsProvider;
import synetia.ui.editor.rpg.ResolvedAst;
import synetia.ui.editor.rpg.RpgWordBoundaryFinder;
import synetia.ui.editor.rpg.ast.Ast;
import synetia.ui.editor.rpg.ast.Constant;
import synetia.ui.editor.rpg.ast.DataStructure;
import synetia.ui.editor.rpg.ast.Include;
import synetia.ui.editor.rpg.ast.Procedure;
import synetia.ui.editor.rpg.ast.Prototype;
import synetia.ui.editor.rpg.ast.Variable;
import synetia.ui.editor.rpg.contentassist.ILEDocsUtil;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.osgi.service.event.Event;

/**
 * Hover documentation for the name under the mouse: procedures, prototypes, variables, data
 * structures and constants of the free-form Ast (with its includes and their ILEDocs), and
 * documented procedures and prototypes of the fixed-form AST.
 */
public class RpgTextHover implements ITextHover {

	@Inject
	@Named("inputUri")
	private String inputUri;

	/**
	 * Keyed by the unquoted include file name; a key may map to null when resolving that include
	 * failed.
	 */
	@Inject
	@Named("resolvedIncludePaths")
	private Map<String, String> resolvedIncludePaths;

	@Inject
	private ILEDocsProvider iledocsProvider;

	@Inject
	private IEclipseContext context;

	private DescriptionBuilder descriptionBuilder = new DescriptionBuilder();
	private RpgWordBoundaryFinder boundaryFinder = new RpgWordBoundaryFinder();
	private String connectionName;
	private String ifsPath;
	/**
	 * Holds an Ast, an AST, or null before the first reconcile event.
	 */
	private Object ast;
	private ResolvedAst resolvedAst;

	@PostConstruct
	private void postConstruct() {
		this.connectionName = EditorInputUriUtil.getConnectionName(this.inputUri);
		this.ifsPath = EditorInputUriUtil.getMemberPath(this.inputUri);

		// A child context makes ifsPath and connection visible to the ResolvedAst without adding
		// them to the editor's own context.
		IEclipseContext childContext = this.context.createChild();
		childContext.set("ifsPath", this.ifsPath);
		childContext.set("connection", this.connectionName);
		this.resolvedAst = ContextInjectionFactory.make(ResolvedAst.class, childContext);
	}

	@Inject
	@Optional
	public void notifiedAstRebuild(@UIEventTopic("synetia/editor/reconciled") Event event) {
		// Reconcile events of other editors are posted on the same topic and are ignored here.
		if (this.inputUri.equals(event.getProperty("inputUri"))) {
			this.ast = event.getProperty("org.eclipse.e4.data");
			// A fixed-form AST clears the ResolvedAst's tree, so it only ever looks up free-form
			// symbols.
			this.resolvedAst.setAst(this.ast instanceof Ast ? (Ast) this.ast : null);
		}
	}

	@Override
	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		try {
			IDocument document = textViewer.getDocument();
			IRegion line = document.getLineInformationOfOffset(offset);
			// The finder works on the line's text with a column, so its region is shifted back by
			// the line offset below.
			Region word = boundaryFinder.findBoundary(document.get(line.getOffset(), line.getLength()), offset - line.getOffset());
			if (word == null || word.getLength() <= 0) {
				return null;
			}
			return new Region(line.getOffset() + word.getOffset(), word.getLength());
		} catch (Exception e) {
			// Any failure, such as an offset outside the document, means no hover.
			return null;
		}
	}

	@Override
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		if (hoverRegion == null) {
			return null;
		}
		try {
			String name = textViewer.getDocument().get(hoverRegion.getOffset(), hoverRegion.getLength()).trim();
			if (name.isEmpty()) {
				return null;
			}
			if (this.ast instanceof Ast) {
				return describe((Ast) this.ast, name, hoverRegion.getOffset());
			} else if (this.ast instanceof AST) {
				return describe((AST) this.ast, name);
			}
		} catch (Exception e) {
			// no hover for text that cannot be read
		}
		return null;
	}

	private String describe(Ast freeAst, String name, int offset) {
		// The enclosing procedure is searched first, so a local name shadows a global one; when
		// there is no scope or the scope lacks the name, the ResolvedAst's lookup is used.
		Procedure scope = freeAst.getScope(offset);
		Object symbol = scope == null ? null : scope.getSymbol(name);
		if (symbol == null) {
			symbol = this.resolvedAst.getSymbol(name);
		}
		// Passing the include paths lets the provider find ILEDocs written in included sources.
		List<String> includePaths = getQualifiedIncludePaths(freeAst);

		if (symbol instanceof Procedure) {
			Procedure procedure = (Procedure) symbol;
			return this.descriptionBuilder.build(procedure,
					this.iledocsProvider.getProcedure(this.connectionName, this.ifsPath, procedure.getName(), includePaths));
		} else if (symbol instanceof Prototype) {
			Prototype prototype = (Prototype) symbol;
			return this.descriptionBuilder.build(prototype, scope,
					this.iledocsProvider.getProcedure(this.connectionName, this.ifsPath, prototype.getName(), includePaths));
		} else if (symbol instanceof Variable) {
			Variable variable = (Variable) symbol;
			return this.descriptionBuilder.build(variable, freeAst, scope,
					this.iledocsProvider.getVariable(this.connectionName, this.ifsPath, variable.getName(), includePaths));
		} else if (symbol instanceof DataStructure) {
			DataStructure ds = (DataStructure) symbol;
			return this.descriptionBuilder.build(ds, freeAst, scope,
					this.iledocsProvider.getVariable(this.connectionName, this.ifsPath, ds.getName(), includePaths));
		} else if (symbol instanceof Constant) {
			Constant constant = (Constant) symbol;
			return this.descriptionBuilder.build(constant, freeAst, scope,
					this.iledocsProvider.getConstant(this.connectionName, this.ifsPath, constant.name.value, includePaths));
		}
		return null;
	}

	/**
	 * A documented procedure, or else a documented prototype, of that name.
	 */
	private String describe(AST fixedAst, String name) {
		// Prototypes are consulted only when no documented procedure has that name; the loop does
		// not stop at a match, so the last documented prototype with that name, compared without
		// case, is used.
		PositionalAbstractProgramFragment fragment = fixedAst.getProcedure(name);
		if (fragment == null || !fragment.isDocumented()) {
			fragment = null;
			for (PositionalAbstractProgramFragment prototype : fixedAst.getPrototypes()) {
				if (prototype.getName().equalsIgnoreCase(name) && prototype.isDocumented()) {
					fragment = prototype;
				}
			}
		}
		return fragment == null ? null : ILEDocsUtil.buildILEDocsHtmlPresentation(fragment.getDocumentation());
	}

	private List<String> getQualifiedIncludePaths(Ast freeAst) {
		List<String> paths = new ArrayList<>();
		for (Include include : freeAst.listIncludes()) {
			String path = include.getQualifiedPath();
			// The qualified path set during reconcile is preferred; otherwise the shared map is
			// asked, and null or empty results are dropped.
			if (path == null) {
				path = this.resolvedIncludePaths.get(include.getFileUnquoted());
			}
			if (path != null && !path.isEmpty()) {
				paths.add(path);
			}
		}
		return paths;
	}
}
