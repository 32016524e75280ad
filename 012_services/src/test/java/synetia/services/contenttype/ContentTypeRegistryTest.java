/*
 * Registers one content type mapped to *.rpgle and asks the registry which types fit a source
 * member and a stream file, both built on proxied connection and resource objects. The member is
 * expected to match through its name and source type together, since changing only the type to
 * CLLE drops the match; the stream file matches by its file name alone.
 */
package synetia.services.contenttype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

import synetia.common.model.ContentType;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;

class ContentTypeRegistryTest {

	/**
	 * Builds an interface proxy that answers two method names with fixed values and any other call
	 * with null; pass null as method2 when only one answer is needed.
	 */
	private static <T> T proxy(Class<T> type, String method, Object value, String method2, Object value2) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> m.getName().equals(method) ? value : m.getName().equals(method2) ? value2 : null));
	}

	/**
	 * The full path puts the connection name DEV under /RemoteFileSystem, and the name is the last
	 * segment, e.g. PGM1.MBR.
	 */
	private static IResource resource(String path) {
		Path full = new Path("/RemoteFileSystem/DEV" + path);
		return proxy(IResource.class, "getFullPath", full, "getName", full.lastSegment());
	}

	@Test
	void memberMatchesByNameAndSourceTypeStreamFileByName() {
		IConnection dev = proxy(IConnection.class, "getName", "DEV", null, null);
		ContentType rpg = new ContentType("rpg", "RPG", "rpg.editor", "rpg.open");
		rpg.getMappings().add("*.rpgle");
		ContentTypeRegistry registry = new ContentTypeRegistry();
		registry.registerContentType(rpg);

		SourceMember member = new SourceMember(dev, resource("/QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR"), "RPGLE");
		List<ContentType> types = registry.getContentType(member);
		assertEquals(1, types.size());

		member.setSourceType("CLLE");
		assertTrue(registry.getContentType(member).isEmpty());

		StreamFile file = new StreamFile(dev, resource("/home/me/pgm1.rpgle"), IRemoteObject.Type.streamfile, false);
		assertEquals(1, registry.getContentType(file).size());
	}
}
