/*
 * Resolves a compile argument from the properties of a source member. The key is matched to an
 * ObjectProperty constant, first as given and then in lower case, and the stored value is returned
 * as text. Objects that are not SourceMember, unknown keys and missing values all give null.
 */
package synetia.ui.compile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;
import synetia.services.api.IObjectPropertiesStore;
import synetia.services.api.ObjectProperty;
import synetia.ui.api.ICompileArgumentResolver;

import org.osgi.service.log.LogService;

public class MemberPropertyArgumentResolver implements ICompileArgumentResolver {

	private LogService logger;
	private IObjectPropertiesStore propertiesStore;


	/**
	 * Binds logger via declarative OSGi services.
	 * 
	 * @param logger
	 *            LogService
	 */
	public void bindLogService(LogService logger) {
		this.logger = logger;
	}

	/**
	 * un-binds logger via declarative OSGi services.
	 * 
	 * @param logger
	 *            LogService
	 */
	public void unbindLogService(LogService logger) {
		this.logger = null;
	}
	void bindObjectPropertiesStore(IObjectPropertiesStore propertiesStore) {
		this.propertiesStore = propertiesStore;
	}

	void unbindObjectPropertiesStore(IObjectPropertiesStore propertiesStore) {
		this.propertiesStore = null;
	}

	@Override
	public String resolve(IRemoteObject sourceObject, String key) {
		// retrieve member properties
		if (sourceObject instanceof SourceMember) {
			SourceMember member = (SourceMember) sourceObject;
			// The store is asked with the flag true, as the compile handler does, and the map is
			// looked up by enum constant.
			Map<ObjectProperty, Object> properties = propertiesStore.get(member, true);

			// match property with key, resolve and return
			ObjectProperty searchedProperty = null;
			// valueOf throws for a name that is not a constant, so a key given in upper case can
			// still match a lower-case constant on the second try.
			try {
				searchedProperty = ObjectProperty.valueOf(key);
			} catch (Exception e) {
				try {
					searchedProperty = ObjectProperty.valueOf(key.toLowerCase());
				} catch (Exception e1) {
					return null;
				}
			}
			Object property = properties.get(searchedProperty);
			if (property == null) {
				return null;
			} 
			
			logger.log(LogService.LOG_DEBUG, key + " resolved by " + this.getClass().getName());
			if (property instanceof Date) {
				// Dates use the short style of the default locale, so the same date renders
				// differently depending on the machine's locale.
				DateFormat formatter = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
				return formatter.format((Date) property);
			} else {
				return property.toString();
			}
		}
		return null;
	}

}
