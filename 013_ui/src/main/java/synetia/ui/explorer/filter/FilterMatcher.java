package synetia.ui.explorer.filter;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import synetia.common.debug.Debug;
import synetia.common.model.IRemoteObject;
import synetia.common.model.Library;
import synetia.common.model.RemoteObject;
import synetia.common.model.SourceFile;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;
import synetia.ui.debug.Option;

/**
 * Decides whether explorer elements pass the active filters; an element is shown when any single
 * filter selects it.
 */
public class FilterMatcher {

    private static final String AST = "*";
    private FilterManager fFilterManager;
    private List<Filter> fFilters;

    private boolean fNoLibraries;
    private boolean fNoObjects;
    private boolean fNoMembers;

    Debug log = Debug.getInstance();

    public FilterMatcher(FilterManager pManager, boolean pIFS) {
        fFilterManager = pManager;
        fFilters = fFilterManager.getActiveFilters().stream()
                .filter(f -> f.isIfs() == pIFS)
                .collect(Collectors.toList());
        setGlobalValues();
    }

    public FilterMatcher(Filter... pFilters) {
        this.fFilters = Arrays.asList(pFilters);
        setGlobalValues();
    }

    /**
     * Caches whether any filter sets library, object or member criteria; select() and
     * selectRemoteObject() use these to let elements through when no filter restricts their kind.
     */
    private void setGlobalValues() {
        fNoLibraries = fFilters.stream().noneMatch(filter -> (filter.getLibraries().length > 0));
        // A filter with only the select-source-files flag still counts as having object criteria.
        fNoObjects = fFilters.stream().noneMatch(filter -> (filter.getObjects().length > 0 ||
                filter.getObjectTypes().length > 0 ||
                filter.getObjectAttributes().length > 0 ||
                filter.isSelectSourceFiles()));
        fNoMembers = fFilters.stream().noneMatch(filter -> (filter.getMembers().length > 0 ||
                filter.getMemberTypes().length > 0));
    }

    public List<Filter> getFilters() {
        return Collections.unmodifiableList(fFilters);
    }

    public boolean isNoLibraries() {
        return fNoLibraries;
    }

    public boolean isNoMembers() {
        return fNoMembers;
    }

    public boolean isNoObjects() {
        return fNoObjects;
    }

    /**
     * @param pObject the object to check
     * @return true if selected, false if not selected
     */
    public boolean select(Object pObject) {

        // Anything that is not a remote object is never filtered out.
        if (!(pObject instanceof IRemoteObject))
            return true;

        // When no library filters exist and we have a Library...
        if (pObject instanceof Library && isNoLibraries())
            return true;

        // When no member filters exist and we have a SourceMember...
        if (pObject instanceof SourceMember && isNoMembers())
            return true;

        // With no filters at all every remote object is selected.
        if (getFilters().size() == 0)
            return true;

        for (Filter filter : getFilters()) {
            if (select(filter, pObject)) {
                if (pObject instanceof IRemoteObject)
                    log.info(Option.rexFilter,
                            MessageFormat.format("{2} {0} selected by - {1}",
                                    ((IRemoteObject) pObject).getName(),
                                    filter.getName(),
                                    pObject.getClass().getSimpleName()));
                return true;
            }
        }

        return false;
    }

    /**
     * Picks the rule by runtime type; SourceFile is tested before the RemoteObject branch, so its
     * order matters for a SourceFile that is also a RemoteObject. Any other type is selected.
     */
    private boolean select(Filter pFilter, Object pObject) {

        boolean selected = true;

        // Check if we have a SourceMember...
        if (pObject instanceof SourceMember) {
            selected = selectSourceMember(pFilter, (SourceMember) pObject);
            // Check if we have a SourceFile...
        }
        else if (pObject instanceof SourceFile) {
            selected = selectSourceFile(pFilter, (SourceFile) pObject);
            // Check if we have a StreamFile...
        }
        else if (pObject instanceof StreamFile) {
            selected = selectStreamFile(pFilter, (StreamFile) pObject);
            // Check if we have a Library...
        }
        else if (pObject instanceof Library) {
            selected = selectLibrary(pFilter, (Library) pObject);
            // Check if we have some implementation of an IFS or Q RemoteObject...
        }
        else if (pObject instanceof RemoteObject) {
            selected = selectRemoteObject(pFilter, (RemoteObject) pObject);
        }

        return selected;
    }

    @Override
    public String toString() {
        return fFilters.toString();
    }

    /**
     * A library passes if any filter's library pattern matches it, so a library kept by one filter
     * is visible under every filter.
     */
    private boolean selectLibrary(Filter pFilter, Library pLibrary) {
        // The given filter is ignored; the library is checked against the
        // library filters of all filters.
        return fFilters.stream().anyMatch(filter -> {
            for (String lib : filter.getLibraries())
                if (checkGeneric(lib, pLibrary.getName()))
                    return true;
            // Without any library filters every library is selected...
            return isNoLibraries();
        });
    }

    /**
     * A member is selected only when the filter names members or member types, and it must then
     * match every kind given.
     */
    private boolean selectSourceMember(Filter pFilter, SourceMember pMember) {

        // Overall we only select source members when we have suppiled
        // a mimimal of member filters...
        // no members or member types, don't select any member.
        if (pFilter.getMembers().length == 0 && pFilter.getMemberTypes().length == 0)
            return false;

        // Match members type if supplied and match any of the members supplied...
        if ((pFilter.getMemberTypes().length != 0 && !matchMemberType(pFilter, pMember.getSourceType())) ||
                (pFilter.getMembers().length != 0 && !matchSourceMember(pFilter, pMember.getName()))) {
            return false;
        }

        return true;
    }

    private boolean selectSourceFile(Filter pFilter, SourceFile pElement) {
        // If all selected then we select all...
        if (pFilter.isSelectSourceFiles())
            return true;

        // Check RemoteObject rules...
        if (selectRemoteObject(pFilter, pElement))
            return true;

        return false;
    }

    /**
     * Every object criterion the filter supplies must match; with two criteria supplied, both must
     * count as a match. With no criteria, the object passes only when no filter restricts objects
     * or members.
     */
    private boolean selectRemoteObject(Filter pFilter, RemoteObject pElement) {
        // Overall we only select objects when we have suppiled
        // some object based filters and corresponding object passed the filters.

        int count = 0;
        int match = 0;

        // Get a count of the applicable filters...
        if (pFilter.getObjects().length > 0) {
            count++;
        }
        if (pFilter.getObjectTypes().length > 0) {
            count++;
        }
        if (pFilter.getObjectAttributes().length > 0) {
            count++;
        }

        // Next lets see if they all pass the filter test...
        if (pFilter.getObjectAttributes().length > 0 &&
                matchAttribute(pFilter, pElement.getRealAttribute(), pElement.getAttribute())) {
            match++;
        }
        if (pFilter.getObjectTypes().length > 0 && matchType(pFilter, pElement.getRealType())) {
            match++;
        }
        if (pFilter.getObjects().length > 0 && matchObject(pFilter, pElement.getName())) {
            match++;
        }

        if (count == match && count > 0)
            return true;

        // If there are no filters for obects then let's match
        // everything, i.e. return true.
        if (isNoObjects() && isNoMembers())
            return true;

        // Default case...
        // Reject everyone else...
        return false;
    }

    boolean matchObject(Filter pFilter, String pName) {
        if (pFilter.getObjects().length == 0)
            return true;
        for (String obj : pFilter.getObjects())
            if (checkGeneric(obj, pName)) {
                return true;
            }
        return false;
    }

    boolean matchSourceMember(Filter pFilter, String pName) {
        for (String mbr : pFilter.getMembers())
            if (checkGeneric(mbr, pName)) {
                return true;
            }
        return false;
    }

    /**
     * With directories set, a matching directory passes on its own while a matching file must also
     * pass the extension test. Without directories only the extension is checked.
     */
    private boolean selectStreamFile(Filter pFilter, StreamFile pStreamFile) {
        boolean isDirectory = pStreamFile.isDirectory();
        String path = pStreamFile.getPath();
        String fileName = pStreamFile.getName();

        if (pFilter.getDirectories().length > 0) {
            if (matchStreamFile(pFilter, isDirectory, path, fileName)) {
                if (isDirectory || matchExtension(pFilter, pStreamFile)) {
                    return true;
                }
            }
            else {
                return false;
            }
        }
        else if (pFilter.getDirectories().length == 0) {
            return matchExtension(pFilter, pStreamFile);
        }

        return false;
    }

    private boolean matchExtension(Filter pFilter, StreamFile pStreamFile) {
        if (pFilter.getExtensions().length == 0)
            return true;

        // "a.b.rpg" splits to three parts and compares "rpg"; a name with no dot has one part and
        // fails when extensions are set.
        String[] extensions = pStreamFile.getName().split("\\.");
        if (extensions.length == 1)
            return false;

        String extension = extensions[extensions.length - 1];

        for (String ext : pFilter.getExtensions()) {
            if (checkGeneric(ext, extension)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Directory paths are tried with and without a trailing slash; a file needs its path to match
     * and its name to match the pattern's last segment.
     */
    boolean matchStreamFile(Filter pFilter, boolean pIsDir, String pPath, String pName) {
        // No filters of this type...
        if (pFilter.getDirectories().length == 0 && pFilter.getExtensions().length == 0)
            return false;

        for (String dir : pFilter.getDirectories()) {
            if (pIsDir) {
                if (checkGeneric(dir, pPath)) {
                    return true;
                }
                if (pPath.endsWith("/")) {
                    if (checkGeneric(dir, pPath.substring(0, pPath.length() - 1))) {
                        return true;
                    }
                }
                if (checkPath(dir, pPath, pName)) {
                    return true;
                }
                if (pPath.endsWith("/")) {
                    if (checkPath(dir, pPath.substring(0, pPath.length() - 1), pName)) {
                        return true;
                    }
                }
            }
            else {
                if (checkPath(dir, pPath, pName)) {
                    if (checkGeneric(getLastSegment(dir), pName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches the attribute, or the extended attribute when present, against
     * the filter's object attributes.
     */
    boolean matchAttribute(Filter pFilter, String pAttribute, IRemoteObject.Attribute pExtendedAttribute) {
        if (pFilter.getObjectAttributes().length == 0)
            return true;
        for (String attr : pFilter.getObjectAttributes()) {
            if (checkGeneric(attr, pAttribute)) {
                return true;
            }
            if (pExtendedAttribute != null) {
                if (checkGeneric(attr, pExtendedAttribute.attr())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Type is exact, no generic assumptions made.
     *
     * @param pType the value of <code>type</code>
     */
    boolean matchType(Filter pFilter, String pType) {
        if (pFilter.getObjectTypes().length == 0)
            return true;
        for (String type : pFilter.getObjectTypes()) {
            if (type.equalsIgnoreCase(pType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Member types may be generic.
     *
     * @param pType the value of <code>type</code>
     */
    boolean matchMemberType(Filter pFilter, String pType) {
        for (String type : pFilter.getMemberTypes()) {
            if (checkGeneric(type, pType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive match where * may stand at the start, the end, both ends or once inside;
     * null on either side never matches.
     */
    private boolean checkGeneric(String generic, String elementName) {
        if (generic == null || elementName == null)
            return false;

        // * matches everything
        if (generic.equals(AST))
            return true;

        generic = generic.toUpperCase();
        elementName = elementName.toUpperCase();

        if (elementName.equals(generic))
            return true;

        // check for *xxx* case...
        if (generic.startsWith(AST) && generic.endsWith(AST)) {
            generic.replaceFirst("\\*", "");
            // With both ends starred, "*SRC*" tests whether the name contains "SRC".
            if (elementName.contains(generic.substring(1, generic.length() - 1)))
                return true;
        }

        // check for *xxx case...
        if (generic.startsWith(AST)) {
            if (elementName.endsWith(generic.substring(1, generic.length())))
                return true;
        }
        // check for xxx* case...
        else if (generic.endsWith(AST)) {
            if (elementName.startsWith(generic.substring(0, generic.length() - 1)))
                return true;
        }
        // check for xxx*yyy case...
        else if (generic.contains(AST)) {
            // For "AB*YZ" the name must start with "AB" and end with "YZ"; parts between further
            // stars are not checked.
            String[] split = generic.split("\\" + AST);
            if (elementName.startsWith(split[0])) {
                if (elementName.endsWith(split[split.length - 1])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Case-insensitive path test; a trailing * accepts either string being a prefix of the other,
     * so parents of the pattern also match.
     */
    private boolean checkPath(String pDir, String pPath, String pName) {

        pDir = pDir.toUpperCase();
        pPath = pPath.toUpperCase();

        // Special case - matching on file or dir...
        // /home/user/test2.* will be parsed as matching /home/user
        // so we should remove trailing * to match correctly
        if (pDir.endsWith(AST)) {
            String dir = pDir.substring(0, pDir.length() - 1);
            if (dir.length() > pPath.length())
                return dir.startsWith(pPath);
            else
                return pPath.startsWith(dir);
        }
        if (pDir.startsWith(AST) && pPath.endsWith(pDir.substring(1)))
            return true;

        // Default case...
        if (pDir.length() >= pPath.length() && pPath.startsWith(pDir))
            return true;

        // Check how the resulting name matches the original name
        if (pPath.replaceFirst(Pattern.quote(pDir), "").equalsIgnoreCase(pName))
            return true;

        // Try for the *-+* method
        String[] splits = pDir.split("\\" + AST);
        if (splits[0].startsWith(pPath)) {
            return true;
        }
        else {
            // special case for one *...
            if (splits.length == 2) {
                // "home" is the path minus its last segment, e.g. "/A/B/C" gives "/A/B/".
                String home = pPath.substring(0, pPath.length() - getLastSegment(pPath).length());
                if (splits[0].equals(home) && pPath.endsWith(splits[1])) {
                    return true;
                }
                if (splits[0].equals(home) && pPath.endsWith(splits[1])) {
                    return true;
                }
            }
            else if (splits.length > 2) {
                String home = pPath.substring(0, pPath.length() - getLastSegment(pPath).length());
                String lastSegment = splits[splits.length - 1];
                if (home.startsWith(splits[0]) && pPath.endsWith(lastSegment)) {
                    // With several stars, each middle part must occur somewhere between the first
                    // part and the last.
                    String between = pPath.substring(splits[0].length(),
                            pPath.length() - lastSegment.length() + 1);
                    for (int i = 1; i < splits.length - 1; i++) {
                        if (!between.contains(splits[i]))
                            return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A path ending in "/" yields "/" itself.
     */
    private String getLastSegment(String pDir) {
        if (pDir.endsWith("/"))
            return "/";
        String[] split = pDir.split("/");
        return split[split.length - 1];
    }

}
