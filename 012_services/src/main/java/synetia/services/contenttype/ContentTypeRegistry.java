/*
 * Maps content type ids to ContentType objects and finds which types apply to a remote object or a
 * relative name by testing each type's wildcard mappings. Matching ignores case: a mapping such as
 * "*.rpgle" becomes the regex ".*\.rpgle" and must match the whole name. setPreferences attaches a
 * store whose value under each type id replaces that type's mappings, and a listener re-reads a
 * type when its key changes.
 */
package synetia.services.contenttype;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import synetia.common.debug.Debug;
import synetia.common.model.ContentType;
import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;
import synetia.services.api.IContentTypeRegistry;
import synetia.services.debug.Option;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class ContentTypeRegistry implements IContentTypeRegistry {
	
	private final static String DOT = ".";
	
	private Debug fLogger = Debug.getInstance();
	
	private IEclipsePreferences fPreferences;
	
	/**
	 * Keyed by id, so registering a second type with the same id replaces the first.
	 */
	private Map<String,ContentType> contentTypes = new HashMap<>();
	
	private PreferenceChangeListener preferenceChangeListener = new PreferenceChangeListener();

	@Override
	public void registerContentType(ContentType contentType) {
		this.contentTypes.put(contentType.getId(), contentType);
	}

	@Override
	public void unregisterContentType(ContentType contentType) {
		this.contentTypes.remove(contentType.getId());
	}

	@Override
	public List<ContentType> list() {
		return Collections.unmodifiableList(new LinkedList<ContentType>(this.contentTypes.values()));
	}

	@Override
	public List<ContentType> getContentType(IRemoteObject input) {
		List<ContentType> matches = new LinkedList<>();
		// The labeled continue adds each type at most once, on its first matching mapping; result
		// order follows the HashMap and is not fixed.
		nextContentType:
			for (ContentType contentType : this.contentTypes.values()){
				for (String mapping : contentType.getMappings()) {
					if (match(mapping, input)){
						matches.add(contentType);
						continue nextContentType;
					}
				}
			}
		return matches;
	}
	
	@Override
	public List<ContentType> getContentType(String relativeName) {
		List<ContentType> matches = new LinkedList<>();
		nextContentType:
			for (ContentType contentType : this.contentTypes.values()){
				for (String mapping : contentType.getMappings()) {
					if (match(mapping, relativeName)){
						matches.add(contentType);
						continue nextContentType;
					}
				}
			}
		return matches;
	}

	private boolean match(String pattern, IRemoteObject input) {
		String p = escapePattern(pattern.toLowerCase());
		fLogger.debug(Option.general, "Using pattern " + p + " on " + input.getPath());
		boolean matchResult = input.getName().toLowerCase().matches(p);
		// When the bare name fails, a member is retried as name.sourcetype, e.g. ABC of type RPGLE
		// as "abc.rpgle", and other non-stream objects as name.typeabbr; stream files are matched
		// by name only.
		if (!matchResult){
			String filename;
			if (input instanceof SourceMember){
				filename = input.getName() + DOT + ((SourceMember)input).getSourceType();
				filename = filename.toLowerCase();
				matchResult = filename.matches(p);
			} else if (!(input instanceof StreamFile)) {
				// other objects are matched as name.type
				filename = input.getName() + DOT + input.getType().abbr();
				filename = filename.toLowerCase();
				matchResult = filename.matches(p);
			}
		}
		fLogger.debug(Option.general, "Matching " + input.getPath() + " is " + matchResult);
		return matchResult;
	}
	

	private static boolean match(String pattern, String relativeName) {
		return relativeName.toLowerCase().matches(escapePattern(pattern.toLowerCase()));
	}

	/**
	 * Only dots and asterisks are rewritten; any other character reaches the regex unchanged.
	 */
	private static String escapePattern(String pattern) {
		String s = pattern.replaceAll("\\.", "\\\\.");
		s = s.replaceAll("\\*", ".*");
		return s;
	}
	
	public IEclipsePreferences getPreferences() {
		return this.fPreferences;
	}

	@Override
	public void setPreferences(IEclipsePreferences preferences) {
		this.fPreferences = preferences;
		this.addPreferencesListener();
		// Only types registered before this call are refreshed here; later ones are updated only
		// when their key changes.
		this.updateContentTypes();
	}
	
	private void updateContentType(String id) {
		String value = this.fPreferences.get(id, "");
		if (!value.isEmpty()){
			// Mappings are stored joined by quote-semicolon-quote, so *.rpgle";"*.sqlrpgle yields
			// two mappings; an empty value keeps the current ones.
			String[] mappings = value.split("\";\"");
			this.contentTypes.get(id).setMappings(Arrays.asList(mappings));
			this.fLogger.debug(Option.general,"Content type " + id + " updated");
		}
	}
	
	private void updateContentTypes() {
		for (ContentType contentType : this.contentTypes.values() ){
			updateContentType(contentType.getId());
		}
	}
	
	private void addPreferencesListener() {
		getPreferences().addPreferenceChangeListener(this.preferenceChangeListener);
	}
	
	class PreferenceChangeListener implements IEclipsePreferences.IPreferenceChangeListener{
		
		@Override
		public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
			// The check keeps updateContentType from looking up an id that has no map entry.
			if (contentTypes.containsKey(event.getKey())) {
				updateContentType(event.getKey());
			}
		}
		
	}
	
}
