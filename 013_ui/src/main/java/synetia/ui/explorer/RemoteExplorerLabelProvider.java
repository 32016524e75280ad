/*
 * Produces the text and icon of each explorer tree element. getText shows a connection's name with
 * either an active-filter count or a not-connected marker, a folder's base name, a member's name
 * with its source type and description, and an object's name with its type abbreviation and
 * description. getImage picks a key from the injected resource pool by connection state and
 * security, by compile errors on members and stream files, or by object type. Strings such as the
 * loading text get the refresh image. The order of instanceof checks matters: SourceMember is
 * handled before the general IRemoteObject branch in both methods.
 */
package synetia.ui.explorer;

import jakarta.inject.Inject;

import java.text.MessageFormat;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;
import synetia.i18n.Messages;
import synetia.services.api.IObjectPropertiesStore;
import synetia.ui.api.ICompileResultService;
import synetia.ui.compile.CompileResult;
import synetia.ui.explorer.filter.FilterManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class RemoteExplorerLabelProvider extends LabelProvider
{

    @Inject
    private IObjectPropertiesStore fPropertiesStore;

    @Inject
    private FilterManager fFilterManager;
    
    @Inject
    private ICompileResultService fCompileResultService;

    @Inject
    private IResourcePool fImagePool;
    
    @Inject
    @Preference(nodePath = "synetia.application/explorer")
    private IEclipsePreferences prefs;

    @Override
    public String getText(Object obj)
    {
        
        if(obj instanceof IConnection)
        {
            // The preference defaults to "qsys", and any other value counts as the IFS view. That
            // flag chooses which set of active filters is counted; with the preference absent, the
            // QSYS filters are used.
            boolean ifs = !prefs.get("synetia.ui.explorer.viewer.showing", "qsys").equals("qsys");
            
            IConnection conn = (IConnection) obj;
            if(conn.isConnected())
            {
                int filtersActive = fFilterManager.getActiveFilters(ifs).size();
                if(filtersActive > 0)
                {
                // E.g. connection PROD with 2 active filters gives "PROD " followed by the
                // localized message formatted with 2.
                String filters = MessageFormat.format(Messages.ui_explorer_filters_active, filtersActive);
                return  MessageFormat.format("{0} {1}", conn.getName(), filters);
                } else {
                    return conn.getName();
                }
            } else
            {
                // A disconnected connection never shows a filter count.
                return MessageFormat.format("{0} {1}", ((IConnection) obj).getName(), Messages.ui_explorer_not_connected);
            }
        } else if(obj instanceof IFolder)
        {
            // Only the extension is dropped, e.g. folder "src.old" shows as "src".
            return FilenameUtils.getBaseName(((IResource)obj).getName());  
        } else if (obj instanceof SourceMember)
        {
        	SourceMember member = (SourceMember) obj;
        	// Without a source type the bare name is shown and no description is fetched.
        	if(StringUtils.isEmpty(member.getSourceType()))
        	{
        		return member.getName();
        	} else {
        		// Built from the member's toString() rather than getName(), then a dot, the source
        		// type and the optional " - description" suffix.
        		return member + "." + member.getSourceType() + getDescription(member);
        	}
        } else if (obj instanceof IRemoteObject)
        {
            IRemoteObject object = (IRemoteObject) obj;
            // The description is fetched before the StreamFile check, even though stream files do
            // not use it.
            String description = fPropertiesStore.getDescription(object);
            if(object instanceof StreamFile)
            {
                return object.getName();
            } else
            {
                // Name, a dot, the type's abbreviation and, only when the description is not
                // empty, " - " plus the description. A blank description such as "  " still gets
                // the suffix here, while getDescription uses isBlank and omits it.
                return MessageFormat.format("{0}.{1}{2}", object.getName(), object.getType().abbr(), description.isEmpty()?"":" - " + description);
            }
        } else if (obj instanceof StreamFile)
        {
            return ((StreamFile) obj).getName();
        } else
        {
            // Any other element, including the loading text, shows its toString().
            return obj.toString();
        }
    }

    /**
     * Returns "" for a blank description, otherwise " - " followed by it, ready to append to a
     * label.
     */
    private String getDescription(IRemoteObject member)
    {
        String description = fPropertiesStore.getDescription(member);
        return description.isBlank()?"":" - " + description;
    }

    @Override
    public Image getImage(Object obj)
    {
        if(obj instanceof IConnection)
        {
            // A connected connection shows the SSL icon when secure. Any disconnected connection
            // shows the off icon regardless of security.
            if(((IConnection) obj).isConnected())
            {
                if(((IConnection) obj).isSecure())
                {
                    return fImagePool.getImageUnchecked("IMAGE_SERVER_SSL");
                } else
                {
                    return fImagePool.getImageUnchecked("IMAGE_SERVER");
                }
            } else
            {
                return fImagePool.getImageUnchecked("IMAGE_SERVER_OFF");
            }
        } else if (obj instanceof SourceMember)
        {
            // The error icon appears only when a compile result exists for the member's path and
            // has errors. With no recorded result, the plain text icon is used.
            CompileResult cr = fCompileResultService.getCompileResult(((SourceMember)obj).getPath());
            if(cr!=null && cr.hasErrors())
            {
                return fImagePool.getImageUnchecked("IMAGE_ERROR");
            }
            else
            {
                return fImagePool.getImageUnchecked("IMAGE_TEXT");
            }
        } else if(obj instanceof StreamFile)
        {
            // Directories never consult compile results.
            if(((StreamFile) obj).isDirectory())
            {
                return fImagePool.getImageUnchecked("IMAGE_FOLDER");
            } else
            {
                CompileResult cr = fCompileResultService.getCompileResult(((StreamFile)obj).getPath());
                if(cr!=null && cr.hasErrors())
                {
                    return fImagePool.getImageUnchecked("IMAGE_ERROR");
                }
                return fImagePool.getImageUnchecked("IMAGE_TEXT");
            }
        } else if(obj instanceof IRemoteObject)
        {
            IRemoteObject object = (IRemoteObject) obj;
            // Object types not tested below fall out of this chain to the default image at the
            // end. Binding directories get the default image explicitly.
            if(object.getType() == IRemoteObject.Type.library)
            {
                return fImagePool.getImageUnchecked("IMAGE_LIBRARY");
            } else if(object.getType() == IRemoteObject.Type.file)
            {
                return fImagePool.getImageUnchecked("IMAGE_FILE");
            } else if(object.getType() == IRemoteObject.Type.program)
            {
                return fImagePool.getImageUnchecked("IMAGE_PROGRAM");
            } else if(object.getType() == IRemoteObject.Type.serviceprogram)
            {
                return fImagePool.getImageUnchecked("IMAGE_SERVICEPROGRAM");
            } else if(object.getType() == IRemoteObject.Type.bindingdirectory)
            {
                return fImagePool.getImageUnchecked("IMAGE_DEFAULT");
            } else if(object.getType() == IRemoteObject.Type.dataarea)
            {
                return fImagePool.getImageUnchecked("IMAGE_DATA_AREA");
            } else if(object.getType() == IRemoteObject.Type.userspace)
            {
                return fImagePool.getImageUnchecked("IMAGE_USERSPACE");
            } else if(object.getType() == IRemoteObject.Type.module)
            {
                return fImagePool.getImageUnchecked("IMAGE_MODULE");
            }
        } else if(obj instanceof String)
        {
            // Strings reach here as the loading text returned by the content provider.
            return fImagePool.getImageUnchecked("IMAGE_REFRESH");
        }
        return fImagePool.getImageUnchecked("IMAGE_DEFAULT");
    }

}
