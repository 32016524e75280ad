/*
 * Holds everything the service program dialog shows about one service program.
 * ServiceProgramInfoDialog creates an empty instance and hands it to ServiceProgramInfoRetriever,
 * whose run fills the public fields in place; the dialog then builds its tabs by reading them.
 * Scalar fields stay null until filled, and the lists start empty so their sizes can be shown even
 * when nothing was added.
 */
package synetia.ui.dialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ServiceProgramInfo {
    
    public String name;
    public String library;
    public String owner;
    public String attribute;
    public Date created;
    public String exportSourceName;
    public String exportSourceLibrary;
    public String exportSourceMember;
    public String activationGroup;
    public String currentSignature;
    public String userProfile;
    public Integer ccsid;
    public String description;
    public Boolean sharedActivationGroup;
    
    public Boolean allowUpdate;
    public Integer numberUnresolvedReferences;
    public Boolean useAdoptedAuthority;
    public Boolean allowBoundServiceProgramLibraryUpdate;
    public String storageModel;
    public String state;
    public String domain;
    public Integer associatedSpaceSize;
    public Integer staticStorageSize;
    public Integer size;
    public String releaseCreated;
    public String releaseEarliestRun;
    public String releaseCreatedFor;
    public Boolean allowStaticStorageInitialization;
    
    /**
     * The dialog sorts modules, bounded, dataExports and procedures in place when it displays
     * them, so after display these lists are no longer in the order they were added.
     */
    public List<BoundModule> modules = new ArrayList<BoundModule>();
    public List<String> dataExports = new ArrayList<String>();
    public List<String> dataImports = new ArrayList<String>();
    public List<String> copyrights = new ArrayList<String>();
    public List<BoundServiceProgram> bounded = new ArrayList<BoundServiceProgram>();
    public List<String> procedures = new ArrayList<String>();
    public List<String> signatures = new ArrayList<String>();
    
}
