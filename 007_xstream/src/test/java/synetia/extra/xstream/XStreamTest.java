/*
 * Turns a small value object into XML and back through the program's XStream and checks that its
 * fields survive. It then gives that same instance XML that names a JDK class and expects
 * ForbiddenClassException.
 */
package synetia.extra.xstream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.thoughtworks.xstream.security.ForbiddenClassException;

/** The stores read back the program's own types, and no type from outside the program. */
class XStreamTest {

    /**
     * The test's own type, nested in the test's package; the round trip below relies on the reader
     * accepting it.
     */
    static class Filter {
        String name;
        List<String> users;
    }

    @Test
    void readsOwnTypesAndRefusesOthers() {
        Filter filter = new Filter();
        filter.name = "mine";
        // A mutable list, so the field holds an ordinary collection rather than the immutable one
        // List.of returns.
        filter.users = new ArrayList<>(List.of("DEMO"));
        XStream xstream = new XStream();
        Filter read = (Filter) xstream.fromXML(xstream.toXML(filter));
        assertEquals("mine", read.name);
        assertEquals(List.of("DEMO"), read.users);

        // The same instance that just read Filter refuses this element, so the refusal depends on
        // the named type.
        assertThrows(ForbiddenClassException.class, () -> xstream.fromXML("<java.text.SimpleDateFormat/>"));
    }
}
