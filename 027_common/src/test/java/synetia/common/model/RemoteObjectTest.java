/*
 * Checks SourceMember equality using stub connections and resources made as dynamic proxies.
 * Members with the same connection name and path are equal and have the same hash, whatever their
 * source type. Members on different connections differ, as do their escaped paths.
 */
package synetia.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

class RemoteObjectTest {

	/**
	 * The stub answers getName with the given name and returns null from every other method.
	 */
	static IConnection connection(String name) {
		return (IConnection) Proxy.newProxyInstance(IConnection.class.getClassLoader(), new Class<?>[] { IConnection.class },
				(p, m, a) -> m.getName().equals("getName") ? name : null);
	}

	/** the local resource of a remote path: RemoteFileSystem/&lt;connection&gt;/&lt;path&gt; */
	static IResource resource(String connection, String path) {
		// For DEV and /QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR the full path is
		// /RemoteFileSystem/DEV/QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR, and getName gives
		// PGM1.MBR.
		Path full = new Path("/RemoteFileSystem/" + connection + path);
		return (IResource) Proxy.newProxyInstance(IResource.class.getClassLoader(), new Class<?>[] { IResource.class },
				(p, m, a) -> m.getName().equals("getFullPath") ? full : m.getName().equals("getName") ? full.lastSegment() : null);
	}

	@Test
	void sameConnectionAndPathAreEqual() {
		String path = "/QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR";
		SourceMember a = new SourceMember(connection("DEV"), resource("DEV", path), "RPGLE");
		// A null source type still compares equal to a member with RPGLE.
		SourceMember b = new SourceMember(connection("DEV"), resource("DEV", path), null);
		SourceMember other = new SourceMember(connection("PROD"), resource("PROD", path), "RPGLE");
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals(a, other);
		assertNotEquals(a.escapedPath(), other.escapedPath());
	}
}
