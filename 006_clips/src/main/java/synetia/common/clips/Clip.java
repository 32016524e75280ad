/*
 * Holds one clip entry read from the clips feed and decides where it may appear. isOnLocation
 * checks a placement constant such as toolbar or popup against the clip's location list, and
 * isOnMenu checks a menu id against the clip's regular expression.
 */
package synetia.common.clips;

import java.util.Arrays;

public class Clip {
    final static public String LOC_TOOLBAR = "toolbar";
    final static public String LOC_POPUP = "popup";
    final static public String LOC_VIEW = "view";
    final static public String LOC_DIALOG = "dialog";
    final static public String LOC_MAIN = "main";

    String description = "";
    String id = "";
    String url = "";
    String category = "";
    String menuIdRegex = "";
    /**
     * Defaults to an empty array, so a clip whose location is never set appears nowhere.
     * setLocation can also store null, which isOnLocation treats the same way.
     */
    String[] location = new String[0];

    @Override
    public String toString() {
        return "PartClips [description=" + this.description + ", id=" + this.id + ", location=" + Arrays.toString(this.location) + "]";
    }

    public void setDescription(String pDescription) {
        this.description = pDescription;
    }

    public void setId(String pId) {
        this.id = pId;
    }

    public void setLocation(String[] pLocation) {
        this.location = pLocation;
    }

    public void setUrl(String pUrl) {
        this.url = pUrl;
    }

    public void setCategory(String pCategory) {
        this.category = pCategory;
    }

    public void setMenuIdRegex(String pMenuIdRegex) {
        this.menuIdRegex = pMenuIdRegex;
    }

    public boolean isOnLocation(String pLocation) {
        if (this.location != null && pLocation != null) {
            String[] locations = this.location;
            int length = locations.length;

            for (int i = 0; i < length; ++i) {
                String loc = locations[i];

                if (pLocation.equals(loc)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    public boolean isOnMenu(String pMenuId) {
        // String.matches needs the whole id to match, so a regex of "view\\..*" accepts
        // "view.popup" but not "my.view.popup". The default empty regex matches only an empty id.
        return this.menuIdRegex != null && pMenuId != null ? pMenuId.matches(this.menuIdRegex) : false;
    }
}
