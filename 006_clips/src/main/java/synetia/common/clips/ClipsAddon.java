/*
 * Adds a Clips submenu to part toolbars and popup menus, filled from a JSON feed of clips keyed by
 * part id. The first part brought to top starts a background thread. That thread downloads the
 * feed, optionally through an HTTP proxy, and parses it into the static map fParts. It also keeps
 * the raw text in the application's persisted state, as a fallback for later downloads that fail.
 * Once a map exists, each part activation and one rebuild pass over all parts remove old clip
 * entries with the id "clipmenu" and add fresh ones whose items carry their Clip for ClipHandler.
 */
package synetia.common.clips;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import synetia.common.debug.Debug;
import synetia.ui.debug.Option;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectToolItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.e4.ui.model.application.ui.menu.MPopupMenu;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarElement;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.Event;

public class ClipsAddon {
	private static final String URL = "https://videohub.example/clips.json?cacheFrom=now";
	@SuppressWarnings("restriction")
	@Inject
	@Preference(nodePath = "synetia.application")
	private IEclipsePreferences applicationPreferences;

	/**
	 * Static, so once any instance has finished a fetch, no later instance fetches again.
	 * fIsProcessing is per instance and only blocks activations while this instance's fetch thread
	 * runs.
	 */
	private static boolean fIsProcessed = false;

	private String fIconUri = "platform:/plugin/synetia.images/icons/clip.png";
	private boolean fIsProcessing = false;
	/**
	 * Maps a part element id to that part's clips. It stays null until a fetch succeeds, and
	 * becomes null again when both the download and the stored copy fail to parse.
	 */
	private static Map<String, List<Clip>> fParts;

	/**
	 * Expects a JSON array of objects whose fields map part ids to clip arrays. For example,
	 * [{"p1":[c1,c2]},{"p2":[c3]}] gives p1 to [c1,c2] and p2 to [c3]. A part id repeated in a
	 * later object replaces the earlier list. Clips are bound through Clip's setters, and by
	 * Jackson's default an unknown property makes readValue throw.
	 */
	private Map<String, List<Clip>> convertData(String data) throws JsonMappingException, JsonProcessingException {
		Map<String, List<Clip>> parts = new HashMap<String, List<Clip>>();
		ObjectMapper objectMapper = new ObjectMapper();
		JsonNode[] nodes = objectMapper.readValue(data, JsonNode[].class);
		for (JsonNode node : nodes) {
			String key = "";
			Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> entry = fields.next();
				Clip[] clipArray = objectMapper.readValue(entry.getValue().toString(), Clip[].class);
				key = entry.getKey();
				parts.put(key, Arrays.asList(clipArray));
			}
		}
		return parts;
	}

	/**
	 * Returns the response body as text, or null after logging any failure to connect or read.
	 */
	private String getData() {
		try {
			// -Dsynetia.clips.url points the feed at another address (run.sh: the stand-in stubs/clips)
			String url = System.getProperty("synetia.clips.url", URL);
			HttpURLConnection connection; 
			// When the proxy preference is on, host and port come from preferences, defaulting to
			// localhost and 3128.
			if(applicationPreferences.getBoolean("synetia.ui.general.network.http.proxy", false)) {
			    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(applicationPreferences.get("synetia.ui.general.network.http.proxy.host", "localhost"),applicationPreferences.getInt("synetia.ui.general.network.http.proxy.port", 3128)));
			    connection = (HttpURLConnection) new URL(url).openConnection(proxy);
			} else {
				connection = (HttpURLConnection) new URL(url).openConnection();
			}
			// Caching is turned off and no-cache is requested, so each fetch reads the current
			// feed.
			connection.setDefaultUseCaches( false );
			connection.setUseCaches( false );
			connection.setRequestProperty("Cache-Control", "no-cache");
			// Decoded with the platform default charset.
			return new String(connection.getInputStream().readAllBytes());
		} catch (Exception e) {
			Debug.getInstance().error("Could not read clips from website.", e);
			return null;
		}
	}

	@Inject
	@Optional
	public void partActivated(@EventTopic(UIEvents.UILifeCycle.BRINGTOTOP) Event event) {
		// && binds before ||, so this skips while a fetch is running, and skips permanently once a
		// fetch has finished without a map, so a failed load is not retried.
		if (fIsProcessing || fIsProcessed && fParts == null)
			return;

		processPart(event);
	}

	private void processPart(Event event) {
		// Only part elements are handled; anything else brought to top is ignored.
		if (event.getProperty(UIEvents.EventTags.ELEMENT) instanceof MPart) {
			MPart part = (MPart) event.getProperty(UIEvents.EventTags.ELEMENT);
			// fetchLazy returns at once, so the check below sees fParts only if it was already
			// set. The rebuild pass in fetchLazy covers parts activated before the map arrives.
			if (fIsProcessed == false) {
				fIsProcessing = true;
				fetchLazy(part);
			}
			if (fParts != null) {
				processPartToolbar(part);
				processPartPopUp(part);
			}
		}
	}

	@SuppressWarnings("restriction")
	private void processPartToolbar(MPart pPart) {
		// Parts without an entry in the feed keep their toolbar unchanged.
		List<Clip> partClips = fParts.get(pPart.getElementId());
		if (partClips == null)
			return;
		Debug.getInstance().debug(Option.general, "ClipsAddon started for part toolbar " + pPart.getElementId());
		MDirectToolItem toolItem = null;
		if (pPart.getToolbar() == null) {
			return;
		}
		// Only the first tool item with id clipmenu is removed, which is enough because this
		// method adds at most one.
		for (MToolBarElement element : pPart.getToolbar().getChildren()) {
			if ("clipmenu".equals(element.getElementId())) {
				toolItem = (MDirectToolItem) element;
				break;
			}
		}
		if (toolItem != null) {
			pPart.getToolbar().getChildren().remove(toolItem);
		}

		if (fParts == null)
			return;

		toolItem = getToolItemMenu();
		for (Clip clip : partClips) {
			if (clip.isOnLocation(Clip.LOC_TOOLBAR)) {
				toolItem.getMenu().getChildren().add(getItem(clip));
			}			
		}
		// An empty submenu is not added, so a part whose clips are all for other locations gets no
		// button.
		if(! toolItem.getMenu().getChildren().isEmpty()) {
			pPart.getToolbar().getChildren().add(toolItem);				
		}

	}

	private void processPartPopUp(MPart pPart) {
		Debug.getInstance().debug(Option.general, "ClipsAddon started for part popup " + pPart.getElementId());
	
		if (pPart.getMenus() == null ||pPart.getMenus().isEmpty())
			return;
		List<MMenu> popupMenus = removeClipMenuFromPopup(pPart);
		if(popupMenus == null || popupMenus.size() == 0 || fParts == null || fParts.isEmpty()) {
			return;
		}
		List<Clip> partClips = fParts.get(pPart.getElementId());
		if (partClips == null)
			return;
		// Each menu gets its own new Clips submenu holding the popup clips whose regex matches
		// that menu's id. For example, a clip with regex ".*" appears in every menu of the part.
		for (MMenu popMenu : popupMenus) {	
			MMenu clipMenu = getMenu();
			for (Clip clip : partClips) {
				if (clip.isOnLocation(Clip.LOC_POPUP) && clip.isOnMenu(popMenu.getElementId())) {
					clipMenu.getChildren().add(getItem(clip));
				}
			}
			if(! clipMenu.getChildren().isEmpty()) {
				popMenu.getChildren().add(clipMenu);				
			}
		}
	}

	/**
	 * Returns every menu of the part, after clearing old clip submenus from each of them.
	 */
	private List<MMenu> removeClipMenuFromPopup(MPart pPart) {
		List<MMenu> result = new ArrayList<MMenu>();
		for(MMenu popupMenu : pPart.getMenus()) {
			Debug.getInstance().debug(Option.general, "ClipsAddon - removeClipFromPopup" + popupMenu.getElementId() + " popup: " + (popupMenu instanceof MPopupMenu));
			if(popupMenu.getChildren() != null ) {
				// remove every existing clip menu from this popup
				while(removeClipItems(popupMenu))
				{
				}
			} 
			// Every menu is returned whether or not it held a clip submenu, so the caller rebuilds
			// all of the part's menus.
			result.add(popupMenu);
		}
		return result;
	}

	/**
	 * Removes the first clipmenu child and reports whether one was found. removeClipMenuFromPopup
	 * calls it until it returns false, which also clears duplicates.
	 */
	private boolean removeClipItems(MMenu popupMenu) {
		MMenuElement toolItem = null;
		for (MMenuElement element : popupMenu.getChildren()) {
			if ("clipmenu".equals(element.getElementId())) {
				toolItem = element;
				break;
			}
		}
		if (toolItem != null) {
			// The popup's renderer does not drop a removed submenu, so it is hidden first.
			toolItem.setVisible(false);
			popupMenu.getChildren().remove(toolItem);
			return true;
		}
		return false;
	}

	/**
	 * Downloads and parses on a new thread. On success the raw text is persisted; on failure the
	 * previously persisted text is parsed instead.
	 */
	private void fetchLazy(MPart pPart) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					String data = getData();
					fParts = convertData(data);
					// Stored only after convertData accepted it, so the persisted copy is text
					// that has already parsed once.
					pPart.getContext().get(MApplication.class).getPersistedState().put("synetia.common.clips", data);
				} catch (Exception e) {
					Debug.getInstance().error("Could not parse clips from website. Getting local data.", e);
					String data = pPart.getContext().get(MApplication.class).getPersistedState().get("synetia.common.clips");
					try {
						fParts = convertData(data);
					} catch (Exception e1) {
						Debug.getInstance().error("Could not parse clips from local data.", e1);
						fParts = null;
					}
				}
				// Set whatever the outcome, so partActivated stops starting fetches. A null map
				// then also stops further processing there.
				fIsProcessed = true;
				fIsProcessing = false;
				if (fParts != null) {
					// Clip items restored with the stored workbench have lost their clips
					// (transient data): every part's Clips menus are built again.
					MApplication application = pPart.getContext().get(MApplication.class);
					// The model is changed on the UI thread through asyncExec, because this code
					// runs on the fetch thread.
					pPart.getContext().get(UISynchronize.class).asyncExec(() -> {
						// With a null id, findElements matches every part under the application.
						for (MPart part : pPart.getContext().get(EModelService.class).findElements(application, null, MPart.class)) {
							processPartToolbar(part);
							processPartPopUp(part);
						}
					});
				}
			}
		};
		Thread t = new Thread(r, "Fetching Video Clips for part " + pPart.getLabel());
		t.start();
	}

	/**
	 * The id clipmenu is what processPartToolbar searches for when removing the previous button.
	 * The contribution URI routes the item to ClipHandler.
	 */
	private MDirectToolItem getToolItemMenu() {
		MDirectToolItem dti = MMenuFactory.INSTANCE.createDirectToolItem();
		dti.setLabel("Clips");
		String symbolicName = FrameworkUtil.getBundle(this.getClass()).getSymbolicName();
		dti.setContributorURI("platform:/plugin/" + symbolicName);
		dti.setContributionURI(MessageFormat.format("bundleclass://{0}/{1}", symbolicName, ClipHandler.class.getName()));
		dti.setElementId("clipmenu");
		dti.setIconURI(fIconUri);
		MMenu menu = MMenuFactory.INSTANCE.createMenu();
		menu.setElementId("clipmenu.menu");
		dti.setMenu(menu);
		return dti;
	}

	/**
	 * Shares the id clipmenu with the toolbar item, so removeClipItems finds it again in popup
	 * menus.
	 */
	private MMenu getMenu() {
		MMenu menu = MMenuFactory.INSTANCE.createMenu();
		menu.setLabel("Clips");
		String symbolicName = FrameworkUtil.getBundle(this.getClass()).getSymbolicName();
		menu.setContributorURI("platform:/plugin/" + symbolicName);
		menu.setElementId("clipmenu");
		menu.setIconURI(fIconUri);
		return menu;
	}
	
	private MDirectMenuItem getItem(Clip clip) {
		Debug.getInstance().debug(Option.general, "ClipsAddon - item added for clip " + clip.description);
		MDirectMenuItem item = MMenuFactory.INSTANCE.createDirectMenuItem();
		item.setLabel(clip.description);
		String symbolicName = FrameworkUtil.getBundle(this.getClass()).getSymbolicName();
		item.setContributorURI("platform:/plugin/" + symbolicName);
		item.setContributionURI(MessageFormat.format("bundleclass://{0}/{1}", symbolicName, ClipHandler.class.getName()));
		item.setIconURI(fIconUri);
		// The key "clip" must match the one ClipHandler reads back when the item is chosen.
		item.getTransientData().put("clip", clip);
		return item;
	}
	
}
