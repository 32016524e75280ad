/*
 * Builds the explorer's filter menu each time it is about to show, and turns clicks on its check
 * items into changes to which filters are active. aboutToShow keeps only the filters whose IFS
 * flag matches the viewer mode stored in preferences. Names that contain " / " are grouped into
 * submenus keyed by the text before the first separator, and the other names sit at top level. The
 * top level and each group start with a toggle item. Every item points back to this class, so
 * filterSelected gets the clicks and tells the two kinds apart by the transient data set when the
 * item was built.
 */
package synetia.ui.explorer.filter;

import jakarta.inject.Inject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import synetia.i18n.Messages;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.AboutToShow;
import org.eclipse.e4.ui.model.application.ui.menu.ItemType;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;

public class FilterMenuContributor {

    /**
     * Transient-data keys: a toggle item carries only TOGGLE_KEY, and a filter item carries only
     * NAME_KEY, which holds the full filter name; the execute handlers rely on this to tell them
     * apart.
     */
    private static final String TOGGLE_KEY = "toggle";
    private static final String NAME_KEY = "name";

    @Inject
    @Preference(nodePath = "synetia.application/explorer")
    private IEclipsePreferences prefs;

    @AboutToShow
    public void aboutToShow(List<MMenuElement> items, FilterManager manager) {

        // Any stored mode other than "qsys", which is also the default when nothing is stored,
        // counts as IFS mode, so only IFS filters are listed then.
        boolean ifs = !prefs.get("synetia.ui.explorer.viewer.showing", "qsys").equals("qsys");

        Map<String, List<String>> subMenus = new HashMap<String, List<String>>();
        String splitter = " / ";
        for (String filterName : manager.getFilterNames()) {
            Filter filter = manager.getFilter(filterName);
            if (filter.isIfs() == ifs) {
                // The split only tests for a separator; for "Prod / Src / A" the group is "Prod",
                // and add stores the label "Src / A", which is everything after the first
                // separator.
                String[] split = filterName.split(splitter);
                if (split.length > 1) {
                    String subMenu = split[0];
                    add(subMenus, filterName, subMenu);
                }
                else {
                    // Ungrouped names go under the empty key, which later marks the top-level
                    // entries; add removes nothing from them because they hold no separator.
                    add(subMenus, filterName, "");
                }
            }
        }

        for (String subMenuLabel : subMenus.keySet())
            if (subMenuLabel.isEmpty()) {
                // Create Top Toggle menu item
                items.add(createToggleItem());
                subMenus.get(subMenuLabel)
                        .forEach(filterName -> items.add(createMenuItem(manager.getFilter(filterName),
                                filterName)));
            }
            else {
                MMenu subMenu = MMenuFactory.INSTANCE.createMenu();
                subMenu.getChildren().add(createToggleItem());
                // A one-element array serves as a counter that the lambda can increment.
                final int[] active = new int[1];
                int count = subMenus.get(subMenuLabel).size();
                subMenus.get(subMenuLabel).forEach(label -> {
                    // The full name is rebuilt from group and label so the filter can be looked up
                    // again, e.g. "Prod" + " / " + "Src / A".
                    Filter filter = manager.getFilter(subMenuLabel + splitter + label);
                    if (filter.isActive()) {
                        active[0]++;
                    }
                    subMenu.getChildren().add(createMenuItem(filter, label));
                });
                // With filter "Prod / A" active and "Prod / B" inactive, the label reads "Prod
                // (1/2)".
                subMenu.setLabel(MessageFormat.format("{0} ({1}/{2})", subMenuLabel, active[0], count));
                items.add(subMenu);
            }
    }

    private MDirectMenuItem createToggleItem() {
        MDirectMenuItem dynamicItem = MMenuFactory.INSTANCE.createDirectMenuItem();
        dynamicItem.getTransientData().put(TOGGLE_KEY, "true");
        dynamicItem.setIconURI("platform:/plugin/synetia.images/icons/switch.png");
        dynamicItem.setLabel(Messages.FilterMenuContributor_toggle);
        dynamicItem.setContributorURI("platform:/plugin/synetia.ui");
        // Pointing the contribution back at this class is what routes a click on the item to its
        // @Execute method, filterSelected.
        dynamicItem.setContributionURI("bundleclass://synetia.ui/" + getClass().getName());
        dynamicItem.setType(ItemType.CHECK);
        dynamicItem.setSelected(false);
        return dynamicItem;
    }

    private MDirectMenuItem createMenuItem(Filter filter, String label) {
        MDirectMenuItem dynamicItem = MMenuFactory.INSTANCE.createDirectMenuItem();
        dynamicItem.getTransientData().put(NAME_KEY, filter.getName());
        dynamicItem.setLabel(label);
        dynamicItem.setContributorURI("platform:/plugin/synetia.ui");
        dynamicItem.setContributionURI("bundleclass://synetia.ui/" + getClass().getName());
        dynamicItem.setType(ItemType.CHECK);
        dynamicItem.setSelected(filter.isActive());
        return dynamicItem;
    }

    private void add(Map<String, List<String>> subMenus, String filterName, String subMenu) {
        List<String> menu = subMenus.get(subMenu);
        if (menu == null) {
            menu = new ArrayList<String>();
            subMenus.put(subMenu, menu);
        }
        menu.add(filterName.replaceFirst(Pattern.quote(subMenu + " / "), ""));
    }

    @Execute
    private void filterSelected(MDirectMenuItem item, FilterManager manager, IEclipseContext context) {
        if (item.getTransientData().get(TOGGLE_KEY) != null) {
            handleToggleItems(item, manager);
        }
        else {
            handleSelectFilter(item, manager, context);
        }
    }

    private void handleSelectFilter(MDirectMenuItem item, FilterManager manager, IEclipseContext context) {
        String filterName = item.getTransientData().get(NAME_KEY).toString();
        // The filter takes the item's current check state and is saved, then it is recorded in the
        // context as the last selected filter before listeners are told.
        manager.getFilter(filterName).setActive(item.isSelected()).save();
        context.set(FilterManager.KEY_LAST_SELECTED_FILTER, filterName);
        manager.notifyListeners();
    }

    private void handleToggleItems(MDirectMenuItem item, FilterManager manager) {
        boolean newState = getNewToggleState(item);
        // The toggle item has no NAME_KEY, so only the filter items in the same menu or submenu
        // change; listeners are notified once, after all the saves, not once per filter.
        item.getParent().getChildren().forEach(e -> {
            if (e instanceof MDirectMenuItem && e.getTransientData().get(NAME_KEY) != null) {
                manager.getFilter(e.getTransientData().get(NAME_KEY).toString())
                        .setActive(newState).save();
            }
        });
        manager.notifyListeners();
    }

    /**
     * Counts the checked and unchecked filter items among the toggle's siblings, and only the
     * unchecked count decides the result. If any filter is off, all are switched on; only when all
     * are on, or there are none, are all switched off. For example, two on and one off gives true.
     */
    private boolean getNewToggleState(MDirectMenuItem element) {
        final int[] onOff = new int[2];
        element.getParent().getChildren().forEach(e -> {
            if (e instanceof MDirectMenuItem) {
                if (e.getTransientData().get(NAME_KEY) != null) {
                    if (((MDirectMenuItem) e).isSelected()) {
                        onOff[0]++;
                    }
                    else {
                        onOff[1]++;
                    }
                }
                if (onOff[0] > 0 && onOff[1] > 0) {
                    onOff[0] = 0;
                }
            }
        });
        if (onOff[1] > 0) {
            return true;
        }
        else {
            return false;
        }
    }

}
