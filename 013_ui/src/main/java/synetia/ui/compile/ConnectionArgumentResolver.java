/*
 * Resolves only the object_library compile argument, matched case-insensitively, from the remote
 * object's connection; any other key yields null.
 */
package synetia.ui.compile;

import java.text.MessageFormat;

import synetia.common.debug.Debug;
import synetia.common.model.IRemoteObject;
import synetia.ui.api.ICompileArgumentResolver;
import synetia.ui.debug.Option;

import org.apache.commons.lang3.StringUtils;

/**
 * compiler arguments resolver from connection settings.
 *
 */
public class ConnectionArgumentResolver implements ICompileArgumentResolver
{

    private Debug logger = Debug.getInstance();

    @Override
    public String resolve(IRemoteObject remoteObject, String key) {
        if ("object_library".equalsIgnoreCase(key)) {
            String result = StringUtils.defaultString(remoteObject.getConnection().getObjectLibrary()).trim();
            // A null or blank object library becomes an empty string after defaultString and trim,
            // so the placeholder ${library} is returned instead; for example, "  " resolves to
            // ${library}.
            if (result.isEmpty()) {
                result = "${library}";
            }
            logger.debug(Option.lifeCycle
                    , MessageFormat.format("{0} resolved with value ''{1}'' by {2}"
                            , key, result, getClass().getName()));
            return result;
        }

        return null;
    }
}
