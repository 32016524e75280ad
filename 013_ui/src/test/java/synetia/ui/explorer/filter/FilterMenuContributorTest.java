package synetia.ui.explorer.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.junit.jupiter.api.Test;

/**
 * The Filters menu: names "group / name" go into one submenu per group, labelled with its active
 * and total count, and each entry is checked when its filter is active.
 */
class FilterMenuContributorTest {

	/**
	 * setActive returns the filter, so it can end the method.
	 */
	private static Filter filter(String name, boolean active) {
		Filter filter = new Filter();
		filter.setName(name);
		return filter.setActive(active);
	}

	@Test
	void groupsFiltersIntoSubmenus() throws Exception {
		List<Filter> filters = List.of(filter("Source files", false), filter("Team (QA) / RPG only", true),
				filter("Team (QA) / CL only", false), filter("IFS home", false));
		// Marks "IFS home" as an IFS filter.
		filters.get(3).setIfs(true);
		// the filters as the store holds them
		FilterManager manager = new FilterManager() {
			@Override
			public List<Filter> getFilters() {
				// A fresh list each call, since List.of cannot be sorted or changed by the
				// contributor.
				return new ArrayList<>(filters);
			}
		};
		FilterMenuContributor contributor = new FilterMenuContributor();
		Field prefs = FilterMenuContributor.class.getDeclaredField("prefs");
		prefs.setAccessible(true);
		// the explorer shows QSYS: the preference answers its default
		prefs.set(contributor, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IEclipsePreferences.class },
				(p, method, args) -> method.getName().equals("get") ? args[1] : null));

		// The preference's get(key, default) returns the default; other methods return null.
		List<MMenuElement> items = new ArrayList<>();
		contributor.aboutToShow(items, manager);

		// Only the grouped filters end up in a submenu; "Team (QA)" is the only group.
		MMenu team = (MMenu) items.stream().filter(MMenu.class::isInstance).findFirst().get();
		// The group is the text before " / "; 1 of its 2 filters is active.
		assertEquals("Team (QA) (1/2)", team.getLabel()); //$NON-NLS-1$
		// toggle item first, then the filters of the group without the group prefix, sorted
		assertEquals(List.of("CL only", "RPG only"), team.getChildren().stream().skip(1).map(MMenuElement::getLabel) //$NON-NLS-1$ //$NON-NLS-2$
				.collect(Collectors.toList()));
		// the IFS filter is left out while QSYS is shown
		assertEquals(1, items.stream().filter(e -> "Source files".equals(e.getLabel())).count()); //$NON-NLS-1$
		assertEquals(0, items.stream().filter(e -> "IFS home".equals(e.getLabel())).count()); //$NON-NLS-1$
	}
}
