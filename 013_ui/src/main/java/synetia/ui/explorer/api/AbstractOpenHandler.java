/*
 * Opens an editor part for each source of type T in the Eclipse e4 application model, or brings an
 * existing one to the front. open(List) checks each source with isOpened, which uses getPart to
 * find a part by the input URI from composeInputUri; matching sources are activated and the rest
 * get a new part. A new part is created from the descriptor id, given properties and persisted
 * state, and added to the first stack tagged as primary data stack or else EditorStack. It is then
 * shown and loaded as an IRemoteEditor, while subclasses supply the URI, texts and workbench
 * services.
 */
package synetia.ui.explorer.api;

import jakarta.inject.Inject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import synetia.common.debug.Debug;
import synetia.common.model.IWorkspaceStore;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.api.ILockService;
import synetia.ui.api.IRemoteEditor;
import synetia.ui.debug.Option;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;

/**
 * Abstract handler to open a file in editor
 */
public abstract class AbstractOpenHandler<T> {

    private Debug logger = Debug.getInstance(); 
    
    @Inject
	private IWorkspaceStore fWorkspaceStore;

	@Inject
	private IConnectionManager fConnectionManager;

	@Inject
	protected ILockService fLockService;

	/**
	 * Executes the open handler
	 * Prefers editable editors
	 * 
	 * @param pSources
	 */
	protected void open (List<T> pSources)
	{
		// Defaults to editable; the flag only affects newly created parts, because sources that
		// are already open are just shown.
		open(pSources, true);
	}

	public IConnectionManager getConnectionManager()
	{
		return fConnectionManager;
	}

	public IWorkspaceStore getWorkspaceStore()
	{
		return fWorkspaceStore;
	}

	protected void open (List<T> pSources, boolean pEditable)
	{
		for (T source : pSources)
		{
			// Open sources are activated instead of opened twice, so the read-only state of an
			// existing part stays as it was.
			if (isOpened(source))
				show(source);
			else
				open(source, pEditable);
		}
	}

	protected MPart getPart (T pSource) 
	{
		// Matching is exact string equality with the stored inputUri property, so composeInputUri
		// must return the same string for the same source every time.
		String inputUri = composeInputUri (pSource);
		for (MPart part : getPartService().getParts()) {
			// A part matches only if it has the editor marker, its inputUri is equal and its
			// object is a non-null IRemoteEditor; parts with a null object are skipped.
			if (part.getProperties().containsKey("synetia.editor") && part.getProperties().containsKey("synetia.editor.inputUri")
					&& part.getProperties().get("synetia.editor.inputUri").equals(inputUri) && part.getObject() != null && part.getObject() instanceof IRemoteEditor)
				return part;
		}
		// null means no matching editor; show then does nothing and isOpened returns false.
		return null;
	}

	protected void show (T pSource)
	{
		MPart part = getPart(pSource);
		if (part != null)
			getPartService().showPart(part, EPartService.PartState.ACTIVATE);
	}

	protected boolean isOpened (T pSource)
	{
		// getPart already requires a non-null object, so the result here also depends on the part
		// having a context.
		MPart part = getPart(pSource);
		if (part == null)
			return false;
		else if (part.getObject() != null && part.getContext() != null)
			return true;
		else
			return false;
	}

	protected void open (T pSource, boolean pEditable)
	{
		String uri = composeInputUri (pSource);
		String name = createPartTooltip (pSource);

		String descriptorId = getEditorPartDescriptorId();
		if (logger.isOn(Option.editors)) logger.debug(Option.editors, MessageFormat.format("Using part descriptor id {0}.", descriptorId));
		// The part is not visible until it is added to a stack and showPart runs below.
		MPart part = getPartService().createPart(descriptorId);

		// getPart searches for these properties later; readonly is the string form of the negated
		// flag, e.g. pEditable true stores "false".
		part.getProperties().put("synetia.editor", Boolean.TRUE.toString());
		part.getProperties().put("synetia.editor.inputUri", uri);
		part.getProperties().put("synetia.editor.readonly", String.valueOf(!pEditable));

		part.setLabel(createPartLabel(pSource));
		part.setTooltip(name);
		part.setCloseable(true);
		part.setContributionURI(getContributionURI());

		// The same values, plus the connection name, also go into persisted state, which is stored
		// with the part in the model.
		part.getPersistedState().put("synetia.editor.inputUri", uri);
		part.getPersistedState().put("synetia.editor.connection", getConnectionName(pSource));
		part.getPersistedState().put("synetia.editor.readonly", String.valueOf(!pEditable));

		part.getTags().add("Editor");
		part.getTags().add("removeOnHide");


		List<String> tags = new ArrayList<String>();
		tags.add("org.eclipse.e4.primaryDataStack");
		// The stack is looked up by the primary data stack tag first, and by EditorStack only when
		// that finds nothing.
		List<MPartStack> elements = getModelService().findElements(getApplication(), null, MPartStack.class, tags);

		if (elements == null || elements.isEmpty()) {
			tags.clear();
			tags.add("EditorStack");
			elements = getModelService().findElements(getApplication(), null, MPartStack.class, tags);
		}

		if (elements != null && !elements.isEmpty()) {
			// When several stacks match, only the first gets the part; when none match, the part
			// is shown without being added to a stack.
			elements.get(0).getChildren().add(part);
		}

		try {
			// showPart must come first so the part object exists before the cast and load(); any
			// exception, including a failed cast or load, leads to an error notification, hiding
			// the part with the flag true, and logging.
			getPartService().showPart(part, EPartService.PartState.ACTIVATE);
			((IRemoteEditor) part.getObject()).load();
		} catch (Exception e) {
			Notifier.error(Messages.mbr_cld_not_open, e.getMessage());
			getPartService().hidePart(part, true);
			logger.error(e.getMessage(), e); 
		}
	}

	/**
	 * composeInputUri is the key used both when storing a new part and when finding an open one.
	 */
	protected abstract String getConnectionName (T pSource);
	protected abstract String createPartLabel (T pSource);
	public abstract String getEditorPartDescriptorId ();
	protected abstract String composeInputUri (T pSource);

	protected String encode (String pInput) {
		// Base64 of the input's bytes in the platform default charset, used for the connection
		// name in the URI; e.g. "A" becomes "QQ==".
		return Base64.getEncoder().encodeToString(pInput.getBytes());
	}
	protected abstract String createPartTooltip (T pSource);
	protected abstract String getContributionURI ();
	protected abstract EPartService getPartService ();
	protected abstract EModelService getModelService ();
	protected abstract MApplication getApplication ();
	protected abstract ESelectionService getSelectionService ();

}
