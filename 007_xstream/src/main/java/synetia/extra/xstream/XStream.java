/*
 * Builds XStream instances that can deserialize this program's own classes. Each constructor hands
 * its arguments unchanged to the matching XStream constructor and then calls addSecurity on the
 * finished instance. Any XStream setup chosen by the caller is therefore kept, with the extra
 * permission added on top.
 */
package synetia.extra.xstream;

import com.thoughtworks.xstream.converters.ConverterLookup;
import com.thoughtworks.xstream.converters.ConverterRegistry;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.core.ClassLoaderReference;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.mapper.Mapper;

public class XStream extends com.thoughtworks.xstream.XStream {

    public XStream() {
        super();
        // Java requires the super call first, so the permission is added only once the parent has
        // built its security setup; the same order repeats in every constructor below.
        addSecurity();
    }

    public XStream(final ReflectionProvider reflectionProvider) {
        super(reflectionProvider);
        addSecurity();
    }

    public XStream(final HierarchicalStreamDriver hierarchicalStreamDriver) {
        super(hierarchicalStreamDriver);
        addSecurity();
    }

    public XStream(final ReflectionProvider reflectionProvider, final HierarchicalStreamDriver hierarchicalStreamDriver) {
        super(reflectionProvider, hierarchicalStreamDriver);
        addSecurity();
    }

    public XStream(final ReflectionProvider reflectionProvider, final HierarchicalStreamDriver hierarchicalStreamDriver, final ClassLoaderReference classLoaderReference) {
        super(reflectionProvider, hierarchicalStreamDriver, classLoaderReference);
        addSecurity();
    }

    public XStream(final ReflectionProvider reflectionProvider, final HierarchicalStreamDriver hierarchicalStreamDriver, final ClassLoaderReference classLoaderReference, final Mapper mapper) {
        super(reflectionProvider, hierarchicalStreamDriver, classLoaderReference, mapper);
        addSecurity();
    }

    /**
     * The widest variant: a caller-supplied lookup and registry still get the same permission
     * afterwards.
     */
    public XStream(final ReflectionProvider reflectionProvider, final HierarchicalStreamDriver hierarchicalStreamDriver, final ClassLoaderReference classLoaderReference, final Mapper mapper, final ConverterLookup converterLookup, final ConverterRegistry converterRegistry) {
        super(reflectionProvider, hierarchicalStreamDriver, classLoaderReference, mapper, converterLookup, converterRegistry);
        addSecurity();
    }

    // Permits the program's own types beside XStream's default allow-list (primitives, strings, collections, dates).
    private void addSecurity() {
        // The double asterisk matches classes in synetia and in every nested package at any depth,
        // whereas a single asterisk would match only direct members of synetia.
        this.allowTypesByWildcard(new String[] { "synetia.**" });
    }

}
