/*
 * Offers content-assist proposals for a free-form RPG editor. The proposals are drawn from
 * templates, directives, and the constants, variables, data structure subfields, parameters,
 * procedures, subroutines and prototypes of the current parse tree. A reconcile event stores the
 * latest tree in ast and hands it to resolvedAst, and a template event reloads templateProposals.
 * computeCompletionProposals reads the word before the cursor with computeCurrentValue. A dotted
 * word goes to buildDataStructureProposals, which resolves the data structure chain. Any other
 * word goes to buildProposals, which collects every symbol in scope and keeps those whose display
 * text starts with the word. postConstruct must run after injection, before any request.
 */
package synetia.ui.editor.rpg.contentassist;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import synetia.ast.rpg.AST;
import synetia.common.Constants;
import synetia.common.EditorInputUriUtil;
import synetia.ui.editor.AbstractCompletionProposal;
import synetia.ui.editor.ColoredStyler;
import synetia.ui.editor.CompletionProposalComparator;
import synetia.ui.editor.ILEDocsProvider;
import synetia.ui.editor.ITemplateService;
import synetia.ui.editor.Template;
import synetia.ui.editor.TemplateCompletionProposal;
import synetia.ui.editor.TemplateContext;
import synetia.ui.editor.include.IIncludeService;
import synetia.ui.editor.include.IncludeData;
import synetia.ui.editor.rpg.ResolvedAst;
import synetia.ui.editor.rpg.ast.AbstractVariable;
import synetia.ui.editor.rpg.ast.Ast;
import synetia.ui.editor.rpg.ast.Constant;
import synetia.ui.editor.rpg.ast.DataStructure;
import synetia.ui.editor.rpg.ast.Include;
import synetia.ui.editor.rpg.ast.Parameter;
import synetia.ui.editor.rpg.ast.Procedure;
import synetia.ui.editor.rpg.ast.Prototype;
import synetia.ui.editor.rpg.ast.Subroutine;
import synetia.ui.editor.rpg.ast.Variable;
import synetia.ui.editor.rpg.text.DescriptionBuilder;
import synetia.ui.themes.Colors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.osgi.service.event.Event;
import org.osgi.service.log.LogService;

/**
 * Shared state is written by the event handlers and read by computeCompletionProposals, so
 * proposals reflect the last reconciled tree of this editor's input.
 */
public class FreeCompletionProcessor implements IContentAssistProcessor {

	@Inject
	private LogService logger;

	@Inject
	private ITemplateService templateService;

	@Inject
	private IResourcePool imagePool;

	@Inject
	private TemplateContext templateContext;

	/**
	 * Identifies the edited member; connectionName and ifsPath are derived from it, and reconcile
	 * events are matched against it.
	 */
	@Inject
	@Named(value = "inputUri")
	private String inputUri;

	@Inject
	@Preference(nodePath = "synetia.application")
	private IEclipsePreferences applicationPreferences;

	@Inject
	private IIncludeService includeService;

	@Inject
	private ILEDocsProvider iledocsProvider;

	@Inject
	private IEclipseContext context;

	private DescriptionBuilder descriptionBuilder;

	private CompletionProposalFactory completionProposalFactory;

	private String connectionName;

	private String ifsPath;

	private Image image;

	private StyledString.Styler stylerName;

	private StyledString.Styler stylerDescription;

	private List<AbstractCompletionProposal> templateProposals;

	private Image varIcon;

	private Image dsIcon;

	private Image constantIcon;

	private Image subrIcon;
	private Image procIcon;
	private Image protoIcon;

	/**
	 * Raw payload of the last matching reconcile event. It is null before the first event and may
	 * be an Ast, an AST or any other object, so every use checks its type.
	 */
	private Object ast;

	/**
	 * Built in postConstruct with the connection and path of this input, and passed wherever an
	 * Ast is expected, so symbol lookups go through it rather than through ast directly.
	 */
	private ResolvedAst resolvedAst;

	/**
	 * The template list is created here because loadTemplates in postConstruct and the template
	 * event both add to it.
	 */
	public FreeCompletionProcessor() {
		this.descriptionBuilder = new DescriptionBuilder();
		this.templateProposals = new ArrayList<>();
	}

	@PostConstruct
	private void postConstruct() {
		// Both values feed the ILE docs and include lookups, so they must be set before any
		// proposal is built.
		this.connectionName = EditorInputUriUtil.getConnectionName(this.inputUri);
		this.ifsPath = EditorInputUriUtil.getMemberPath(this.inputUri);

		this.image = this.imagePool.getImageUnchecked("IMAGE_TEMPLATE");
		this.stylerName = new ColoredStyler(Colors.instance().get(Colors.ColorDefinition.DefaultFont));
		this.stylerDescription = new ColoredStyler(Colors.instance().get(Colors.ColorDefinition.Comment));
		this.varIcon = this.imagePool.getImageUnchecked("IMAGE_OUTLINE_VARIABLE");
		this.dsIcon = this.imagePool.getImageUnchecked("IMAGE_OUTLINE_DATA_STRUCTURE");
		this.constantIcon = this.imagePool.getImageUnchecked("IMAGE_OUTLINE_CONSTANT");
		this.subrIcon = this.imagePool.getImageUnchecked("IMAGE_OUTLINE_SUBROUTINE");
		this.procIcon = this.imagePool.getImageUnchecked("IMAGE_OUTLINE_PROC_PRIVATE");
		this.protoIcon = this.imagePool.getImageUnchecked("IMAGE_OUTLINE_PROTOTYPE");

		// The factory supplies directive proposals; the case argument is null when the
		// case-conversion preference is off.
		this.completionProposalFactory = new CompletionProposalFactory(this.logger, determineContentAssistCase());

		// A child context carries ifsPath and connection only for the ResolvedAst injection,
		// leaving the shared editor context unchanged.
		IEclipseContext childContext = this.context.createChild();
		childContext.set("ifsPath", this.ifsPath);
		childContext.set("connection", this.connectionName);
		this.resolvedAst = ContextInjectionFactory.make(ResolvedAst.class, childContext);
		
		loadTemplates();
	}

	/**
	 * Reads the stored case only when conversion is enabled, defaulting to lowercase; a stored
	 * string that is not an enum constant name makes valueOf throw IllegalArgumentException.
	 */
	private Constants.ContentAssistCase determineContentAssistCase() {
		boolean convertCase = this.applicationPreferences.getBoolean("synetia.ui.editor.content.assist.convert.case",
				false);
		if (convertCase) {
			String caCase = this.applicationPreferences.get("synetia.ui.editor.content.assist.case",
					Constants.ContentAssistCase.lowercase.name());
			return Constants.ContentAssistCase.valueOf(caCase);
		} else {
			return null;
		}
	}

	/**
	 * Wraps each template whose context equals "RPG" as a proposal sharing the template image and
	 * the two stylers, so those must be loaded first.
	 */
	private void loadTemplates() {
		for (Template template : this.templateService.get()) {
			if (template.getContext().equals("RPG")) {
				TemplateCompletionProposal proposal = new TemplateCompletionProposal(template, this.image,
						this.stylerName, this.stylerDescription, this.templateContext);
				this.templateProposals.add(proposal);
			}
		}
	}

	@Inject
	@Optional
	public void notifiedTemplatesPersisted(
			@UIEventTopic("synetia/ui/editor/template/persisted") Event event) {
		// Cleared before reloading, otherwise every persist event would append a second copy of
		// each template.
		this.templateProposals.clear();
		loadTemplates();
	}

	@Inject
	@Optional
	public void notifiedAstRebuild(@UIEventTopic("synetia/editor/reconciled") Event event) {
		// Reconcile events of other editors carry a different inputUri and are ignored. A payload
		// that is not an Ast, including null, clears the resolved tree so stale symbols are not
		// offered.
		if (this.inputUri.equals(event.getProperty("inputUri"))) {
			this.ast = event.getProperty("org.eclipse.e4.data");
			if (this.ast instanceof Ast) {
				this.resolvedAst.setAst((Ast) this.ast);
			} else {
				this.resolvedAst.setAst(null);
			}
		}
	}

	@Override
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
		List<ICompletionProposal> proposals = new ArrayList<>();

		// Lowercased text after the last delimiter before the cursor, e.g. "eval x = cust.na"
		// gives "cust.na".
		String typedValue = computeCurrentValue(viewer.getDocument(), offset);

		// Without an Ast, templates are kept only by their own isValidFor check, not by the typed
		// prefix. The directive factory receives the tree only when it is an AST, otherwise null.
		if (!(this.ast instanceof Ast)) {
			// in case the ast is not available, only display templates and directives
			for (AbstractCompletionProposal proposal : this.templateProposals) {
				if (proposal.isValidFor(viewer.getDocument(), offset)) {
					proposals.add(proposal);
				}
			}
			proposals.addAll(Arrays
					.asList(this.completionProposalFactory.getCompletionProposals((this.ast instanceof AST) ? (AST) this.ast : null)));
		} else {
			// offer suggestions based on the ast
			Procedure scope = ((Ast) this.ast).getScope(offset);

			// in case the typed value contains dots, the user might be trying to
			// refer to a subfield of a data structure
			if (typedValue.contains(".") && !typedValue.startsWith(".")) {
				proposals.addAll(buildDataStructureProposals(typedValue, this.resolvedAst, scope));
			} else {
				proposals.addAll(buildProposals(viewer, offset, typedValue, this.resolvedAst, scope));
			}
		}

		// Both branches end here, so all results share one order given by
		// CompletionProposalComparator.
		Collections.sort(proposals, new CompletionProposalComparator());

		return proposals.toArray(new ICompletionProposal[proposals.size()]);
	}

	/**
	 * Collects candidates in a fixed order and filters them by typedValue. Global symbols come
	 * first, then local symbols and parameters when scope is non-null. Procedures follow, but only
	 * when ast is a Module. Subroutines and prototypes come last. Templates are appended after
	 * filtering.
	 */
	private List<ICompletionProposal> buildProposals(ITextViewer viewer, int offset, String typedValue, Ast freeAst, Procedure scope) {
		List<ICompletionProposal> proposals = new ArrayList<>();

		// directives
		proposals.addAll(Arrays.asList(this.completionProposalFactory.getCompletionProposals((this.ast instanceof AST) ? (AST) this.ast : null)));

		List<Constant> constants = freeAst.listConstants();
		for (Constant c : constants) {
			// Each description joins the AST information with ILE docs looked up by name on this
			// connection and path, searching the include paths too.
			String description = this.descriptionBuilder.build(c, freeAst, scope
					, this.iledocsProvider.getConstant(this.connectionName, this.ifsPath, c.name.value, getQualifiedIncludePaths(freeAst)));
			proposals.add(new ConstantCompletionProposal(c, this.constantIcon, description));
		}
		
		// Local constants of the enclosing procedure are added after the global ones; a null scope
		// adds none.
		if (scope != null) {
			List<Constant> localConstants = scope.listConstants();
			for (Constant c : localConstants) {
				String description = this.descriptionBuilder.build(c, freeAst, scope
						, this.iledocsProvider.getConstant(this.connectionName, this.ifsPath, c.name.value, getQualifiedIncludePaths(freeAst)));
				proposals.add(new ConstantCompletionProposal(c, this.constantIcon, description));
			}
		}

		/*
		 * variables and data structures
		 */
		List<AbstractVariable> variables = freeAst.listVariables();
		for (AbstractVariable var : variables) {
			if (var instanceof Variable) {
				String description = this.descriptionBuilder.build((Variable)var, freeAst, scope
						, this.iledocsProvider.getVariable(this.connectionName, this.ifsPath, var.getName(), getQualifiedIncludePaths(freeAst)));
				proposals.add(new VariableCompletionProposal(var, this.varIcon, null, description));
			} else if (var instanceof DataStructure) {
				String description = this.descriptionBuilder.build((DataStructure)var, freeAst, scope
						, this.iledocsProvider.getVariable(this.connectionName, this.ifsPath, var.getName(), getQualifiedIncludePaths(freeAst)));
				proposals.add(new VariableCompletionProposal(var, this.dsIcon, null, description));
				// Subfields of a qualified data structure are reachable only through dot notation,
				// so they are not offered as bare names.
				if (((DataStructure)var).isQualified()) continue;
				// Unqualified subfields, taken via LIKEDS when it resolves, are offered on their
				// own but carry no description.
				List<Object> subfields = getDataStructureSubfields(freeAst, scope, (DataStructure)var);
				for (Object sf : subfields) {
					AbstractVariable subvar = (AbstractVariable)sf;
					proposals.add(new VariableCompletionProposal(subvar, this.varIcon));					
				}
			}
		}
		
		if (scope != null) {
			List<AbstractVariable> localVariables = scope.listVariables();
			for (AbstractVariable var : localVariables) {
				if (var instanceof Variable) {
					String description = this.descriptionBuilder.build((Variable)var, freeAst, scope
							, this.iledocsProvider.getVariable(this.connectionName, this.ifsPath, var.getName(), getQualifiedIncludePaths(freeAst)));
					proposals.add(new VariableCompletionProposal(var, this.varIcon, null, description));
				} else if (var instanceof DataStructure) {
					String description = this.descriptionBuilder.build((DataStructure)var, freeAst, scope
							, this.iledocsProvider.getVariable(this.connectionName, this.ifsPath, var.getName(), getQualifiedIncludePaths(freeAst)));
					proposals.add(new VariableCompletionProposal(var, this.dsIcon, null, description));
					if (((DataStructure)var).isQualified()) continue;
					List<Object> subfields = getDataStructureSubfields(freeAst, scope, (DataStructure)var);
					for (Object sf : subfields) {
						AbstractVariable subvar = (AbstractVariable)sf;
						proposals.add(new VariableCompletionProposal(subvar, this.varIcon));					
					}
				}
			}

			/*
			 *  procedure parameters
			 */
			for (Parameter parameter : scope.getProcedureInterface().getParameters()) {
				// Parameters that are not variables or data structures have nothing to offer and
				// are skipped.
				if (!(parameter instanceof AbstractVariable)) continue;
				AbstractVariable var = (AbstractVariable) parameter;
				if (var instanceof Variable) {
					String description = this.descriptionBuilder.build((Variable)var, freeAst, scope
							, this.iledocsProvider.getVariable(this.connectionName, this.ifsPath, var.getName(), getQualifiedIncludePaths(freeAst)));
					proposals.add(new VariableCompletionProposal(var, this.varIcon, null, description));
				} else if (var instanceof DataStructure) {
					String description = this.descriptionBuilder.build((DataStructure)var, freeAst, scope
							, this.iledocsProvider.getVariable(this.connectionName, this.ifsPath, var.getName(), getQualifiedIncludePaths(freeAst)));
					proposals.add(new VariableCompletionProposal(var, this.dsIcon, null, description));
					if (((DataStructure)var).isQualified()) continue;
					List<Object> subfields = getDataStructureSubfields(freeAst, scope, (DataStructure)var);
					for (Object sf : subfields) {
						AbstractVariable subvar = (AbstractVariable)sf;
						proposals.add(new VariableCompletionProposal(subvar, this.varIcon));					
					}
				}
			}
		}

		// Uses the raw ast rather than freeAst, so procedure names appear only when the reconciled
		// tree itself is a Module.
		if (this.ast instanceof synetia.ui.editor.rpg.ast.Module) {
			List<Procedure> procedures = ((synetia.ui.editor.rpg.ast.Module)this.ast).listProcedures();
			for (Procedure procedure : procedures) {
				String description = this.descriptionBuilder.build(procedure,
						this.iledocsProvider.getProcedure(this.connectionName, this.ifsPath, procedure.getName(), getQualifiedIncludePaths(freeAst)));
				proposals.add(new ProcedureCompletionProposal(procedure, this.procIcon, description));
			}
		}
		
		// Outside a procedure the global subroutines are offered; inside one only that procedure's
		// own subroutines are.
		if (scope == null) {
			List<Subroutine> subroutines = freeAst.listSubroutines();
			for (Subroutine subroutine : subroutines) {
				proposals.add(new SubroutineCompletionProposal(subroutine, this.subrIcon));
			}
		} else {
			List<Subroutine> localSubroutines = scope.listSubroutines();
			for (Subroutine subroutine : localSubroutines) {
				proposals.add(new SubroutineCompletionProposal(subroutine, this.subrIcon));
			}
		}

		List<Prototype> prototypes = freeAst.listPrototypes();
		for (Prototype prototype : prototypes) {
			String description = this.descriptionBuilder.build(prototype, scope
					, this.iledocsProvider.getProcedure(this.connectionName, this.ifsPath, prototype.getName(), getQualifiedIncludePaths(freeAst)));
			proposals.add(new FreePrototypeCompletionProposal(prototype, this.protoIcon, description));
		}

		if (scope != null) {
			List<Prototype> localPrototypes = scope.listPrototypes();
			for (Prototype prototype : localPrototypes) {
				String description = this.descriptionBuilder.build(prototype, scope
						, this.iledocsProvider.getProcedure(this.connectionName, this.ifsPath, prototype.getName(), getQualifiedIncludePaths(freeAst)));
				proposals.add(new FreePrototypeCompletionProposal(prototype, this.protoIcon, description));
			}			
		}

		// Filtering compares lowercased display strings with typedValue, already lowercase, so
		// matching ignores case. E.g. "cu" keeps "CUSTNAME".
		proposals = filterProposals(typedValue, proposals);

		// Templates bypass the prefix filter; each decides by its own isValidFor check.
		for (AbstractCompletionProposal proposal : this.templateProposals) {
			if (proposal.isValidFor(viewer.getDocument(), offset)) {
				proposals.add(proposal);
			}
		}
		return proposals;
	}

	/**
	 * Proposes subfields after a dotted path. For "cust.addr.zi", parts are [cust, addr, zi], the
	 * prefix is "zi", and the path resolves to addr. For "cust.", split drops the trailing empty
	 * string, so parts are [cust] and the prefix stays empty.
	 */
	private List<ICompletionProposal> buildDataStructureProposals(String typedValue, Ast freeAst, Procedure scope) {
		List<ICompletionProposal> proposals = new ArrayList<>();

		// split string by the dot character
		String parts[] = typedValue.split("\\.");

		String subfieldPrefix = "";
		if (typedValue.endsWith(".")) {
			// for cases of 'dsName.' or 'dsName.ds.'
			String part = parts[parts.length - 1];
		} else {
			// for cases of 'dsName.sfPart' or 'dsName.ds.sfPart'
			String part = parts[parts.length - 2];
			subfieldPrefix = parts[parts.length - 1];
		}

		DataStructure ds = null;
		ds = resolveDataStructureByName(freeAst, scope, parts, typedValue); 
		
		// Dot notation only yields subfields when the target is qualified, directly or through
		// LIKEDS; otherwise the list stays empty.
		if (ds != null && isDataStrutureQualified(freeAst, scope, ds)) {
			for (Object sf : getDataStructureSubfields(freeAst, scope, ds)) {
				if (!(sf instanceof AbstractVariable)) continue;
					
				AbstractVariable subfield = (AbstractVariable)sf;
				
				// subfieldPrefix comes from the lowercased typed value, so lowercasing the
				// subfield name makes this a case-insensitive prefix match; subfields without a
				// name are skipped.
				if ((subfield.getName() != null && subfield.getName().toLowerCase().startsWith(subfieldPrefix))) {	
					if (subfield instanceof Variable) {
						proposals.add(new VariableCompletionProposal(subfield, this.varIcon, subfieldPrefix));
					} else if (subfield instanceof DataStructure) {
						proposals.add(new VariableCompletionProposal(subfield, this.dsIcon, subfieldPrefix));
					}
				}
			}
			return proposals; 
		} else {
			return proposals;	
		}
	}
	
	/**
	 * Follows one LIKEDS step; if the referenced structure cannot be resolved, the structure's own
	 * qualified flag is used.
	 */
	protected boolean isDataStrutureQualified(Ast ast, Procedure scope, DataStructure ds) {
		if (ds.getLike() != null) {
			DataStructure likeds = resolveDataStructureByName(ast, scope, ds.getLike());
			if (likeds != null) ds = likeds;
		}
		return ds.isQualified();
	}
	
	/**
	 * Returns the subfields of the LIKEDS target when it resolves, since a LIKEDS structure takes
	 * its layout from that target; otherwise the structure's own subfields.
	 */
	protected List<Object> getDataStructureSubfields(Ast ast, Procedure scope, DataStructure ds) {
		if (ds.getLike() != null) {
			DataStructure likeds = resolveDataStructureByName(ast, scope, ds.getLike());
			if (likeds != null) ds = likeds;
		}
		return ds.getSubfields();
	}
	
	/**
	 * Walks the path except the trailing prefix. The first name is resolved by scope and includes,
	 * each later one as a data structure subfield. E.g. for "a.b.c" without a trailing dot, length
	 * is 2, so only "b" is looked up inside "a". Any unresolvable step yields null.
	 */
	private DataStructure resolveDataStructureByName(Ast freeAst, Procedure procedure, String typedParts[], String typedValue) {
		DataStructure ds = resolveDataStructureByName(freeAst, procedure, typedParts[0]);
		if (ds != null) {
			int length = typedValue.endsWith(".") ? typedParts.length : typedParts.length - 1;
			// A single name before the prefix, as in "cust.na" or "cust.", is the data structure
			// itself.
			if (length <= 1) return ds;
			else {
				for (int i = 1; i <= length - 1; i++) {
					ds = findSubfieldParent(freeAst, procedure, ds, typedParts[i]);
					if (ds == null) return null;
					if (i == length - 1) return ds;
				}
			}
		} 
		return null;
	}
	
	/**
	 * Matches the name case-insensitively among the subfields, reaching them through LIKEDS. Only
	 * a data structure subfield counts; a plain field of that name gives null. A nested LIKEDS is
	 * followed and may also give null if unresolved.
	 */
	private DataStructure findSubfieldParent(Ast freeAst, Procedure scope, DataStructure ds, String subfieldName) {
		for (Object sf : getDataStructureSubfields(freeAst, scope, ds)) {
			AbstractVariable subfield = (AbstractVariable)sf;
			if (subfieldName.equalsIgnoreCase(subfield.getName())) {
				if (subfield instanceof DataStructure) {
					ds = (DataStructure)subfield;
					if (ds.getLike() != null) {
						ds = resolveDataStructureByName(freeAst, scope, ds.getLike());
					}
					return ds;
				}
			}
		}
		return null;
	}
	
	/**
	 * Looks in the enclosing procedure if there is one, else in the global tree. Includes are
	 * searched only when nothing of that name was found; a non-DS symbol found locally ends the
	 * search and gives null.
	 */
	private DataStructure resolveDataStructureByName(Ast freeAst, Procedure scope, String dsName) {
		// first, look for the ds in the current scope
		Object symbol = null;

		if (scope != null) {
			symbol = scope.getSymbol(dsName); 
		} else {
			symbol = freeAst.getSymbol(dsName);
		}

		// if not found, consider searching in the defined includes
		if (symbol == null) {
			// Includes are checked in declaration order; the first one that defines a data
			// structure of this name wins, while a same-named non-DS symbol in an include does not
			// stop the search.
			List<Include> includes = freeAst.listIncludes();
			for (Include include : includes) {
				IncludeData includeData = this.includeService.getIncludeData(this.connectionName, this.ifsPath, include.getFileUnquoted());
				if (includeData != null && includeData.getAst() != null && includeData.getAst() instanceof Ast) {
					symbol = ((Ast)includeData.getAst()).getSymbol(dsName);
					if (symbol != null && symbol instanceof DataStructure) break;
				}
			}
		}
		
		return (symbol instanceof DataStructure) ? (DataStructure) symbol : null;
	}

	/**
	 * Returns a new list holding only the proposals whose lowercased display string starts with
	 * value; the input list is left unchanged.
	 */
	private List<ICompletionProposal> filterProposals(String value, List<ICompletionProposal> allProposals) {
		List<ICompletionProposal> proposals = new ArrayList<>();
		for (ICompletionProposal proposal : allProposals) {
			if (proposal.getDisplayString().toLowerCase().startsWith(value)) {
				proposals.add(proposal);
			}
		}
		return proposals;
	}

	/**
	 * These methods return null, so this processor supplies no context information, no
	 * auto-activation characters, no validator and no error message.
	 */
	@Override
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		return null;
	}

	@Override
	public char[] getCompletionProposalAutoActivationCharacters() {
		return null;
	}

	@Override
	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	@Override
	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

	/**
	 * Builds the include paths passed to the ILE docs lookups, skipping includes whose qualified
	 * path is null or empty; a null tree gives an empty list.
	 */
	private List<String> getQualifiedIncludePaths(Ast ast) {
		if (ast == null) return Collections.emptyList();
		
		List<String> paths = new ArrayList<>();
		for (Include include : ast.listIncludes()) {
			if (StringUtils.isNotEmpty(include.getQualifiedPath())) {
				paths.add(include.getQualifiedPath());
			}
		}
		return paths;
	}
	
	/**
	 * Reads the line from its start up to the offset and takes the text after the last of the
	 * delimiters ( : = + - / * and space. The dot is not a delimiter, so "ds.sub" stays whole.
	 * E.g. "x=%len(cust.na" gives "cust.na".
	 */
	protected String computeCurrentValue(IDocument document, int offset) {
		try {
			int lineNumber = document.getLineOfOffset(offset);
		
			int lineOffset = document.getLineOffset(lineNumber);
			String line = document.get(lineOffset, offset - lineOffset);
			List<Integer> delimiterPositions = new LinkedList<>();
			
			int delimiterIndex = line.lastIndexOf('(');
			if (delimiterIndex >= 0) delimiterPositions.add(delimiterIndex);
			
			delimiterIndex = line.lastIndexOf(':');
			if (delimiterIndex >= 0) delimiterPositions.add(delimiterIndex);
			
			delimiterIndex = line.lastIndexOf('=');
			if (delimiterIndex >= 0) delimiterPositions.add(delimiterIndex);

			delimiterIndex = line.lastIndexOf('+');
			if (delimiterIndex >= 0) delimiterPositions.add(delimiterIndex);

			delimiterIndex = line.lastIndexOf('-');
			if (delimiterIndex >= 0) delimiterPositions.add(delimiterIndex);

			delimiterIndex = line.lastIndexOf('/');
			if (delimiterIndex >= 0) delimiterPositions.add(delimiterIndex);

			delimiterIndex = line.lastIndexOf('*');
			if (delimiterIndex >= 0) delimiterPositions.add(delimiterIndex);

			delimiterIndex = line.lastIndexOf(' ');
			if (delimiterIndex >= 0) delimiterPositions.add(delimiterIndex);
			
			// After sorting, the last entry is the right-most delimiter, the one nearest the
			// cursor.
			Collections.sort(delimiterPositions);
			
			// With no delimiter on the line, the whole text before the offset is the word, e.g.
			// "dcl" returns "dcl".
			if (delimiterPositions.isEmpty()) {
				// if offset is at the start of the line, we return its content
				if (lineOffset == offset - line.length()) return line.toLowerCase();
				// otherwise return empty string
				return "";
			}
			
			return line.substring(delimiterPositions.get(delimiterPositions.size() - 1).intValue() + 1).toLowerCase();
		} catch (BadLocationException ex) {
			// An offset outside the document yields null rather than a word.
			return null;
		}
	}

}
