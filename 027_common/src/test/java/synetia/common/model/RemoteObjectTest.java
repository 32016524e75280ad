package synetia.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

class RemoteObjectTest {

	static IConnection connection(String name) {
		return (IConnection) Proxy.newProxyInstance(IConnection.class.getClassLoader(), new Class<?>[] { IConnection.class },
				(p, m, a) -> m.getName().equals("getName") ? name : null);
	}

	/** the local resource of a remote path: RemoteFileSystem/&lt;connection&gt;/&lt;path&gt; */
	static IResource resource(String connection, String path) {
		Path full = new Path("/RemoteFileSystem/" + connection + path);
		return (IResource) Proxy.newProxyInstance(IResource.class.getClassLoader(), new Class<?>[] { IResource.class },
				(p, m, a) -> m.getName().equals("getFullPath") ? full : m.getName().equals("getName") ? full.lastSegment() : null);
	}

	@Test
	void pathAndNameComeFromTheResource() {
		SourceMember member = new SourceMember(connection("DEV"), resource("DEV", "/QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR"), "RPGLE");
		assertEquals("/QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR", member.getPath());
		assertEquals("PGM1", member.getName());
		assertEquals("MYLIB", member.getLibrary());
		StreamFile file = new StreamFile(connection("DEV"), resource("DEV", "/home/me/a.txt"), IRemoteObject.Type.streamfile, false);
		assertEquals("a.txt", file.getName());
	}

	@Test
	void sameConnectionAndPathAreEqual() {
		String path = "/QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR";
		SourceMember a = new SourceMember(connection("DEV"), resource("DEV", path), "RPGLE");
		SourceMember b = new SourceMember(connection("DEV"), resource("DEV", path), null);
		SourceMember other = new SourceMember(connection("PROD"), resource("PROD", path), "RPGLE");
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals(a, other);
		assertNotEquals(a.escapedPath(), other.escapedPath());
		assertEquals(a.escapedPath(), RemoteObject.escapedPath("DEV", path));
	}

	@Test
	void createPicksTheClassByTypeAndAttribute() {
		IConnection dev = connection("DEV");
		IRemoteObject lib = QSYSObject.create(dev, resource("DEV", "/QSYS.LIB/MYLIB.LIB"), IRemoteObject.Type.library, "*LIB", null, "");
		IRemoteObject src = QSYSObject.create(dev, resource("DEV", "/QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE"), IRemoteObject.Type.file, "*FILE",
				IRemoteObject.Attribute.sourcefile, "PF");
		IRemoteObject data = QSYSObject.create(dev, resource("DEV", "/QSYS.LIB/MYLIB.LIB/CUST.FILE"), IRemoteObject.Type.file, "*FILE",
				IRemoteObject.Attribute.datafile, "PF");
		assertTrue(lib instanceof Library);
		assertTrue(src instanceof SourceFile);
		assertTrue(data instanceof QSYSObject && !(data instanceof SourceFile));
		assertEquals("PF", src.getRealAttribute());
		assertEquals(IRemoteObject.Type.program, RemoteObject.getTypeByValue("*PGM"));
		assertEquals(IRemoteObject.Type.object, RemoteObject.getTypeByValue("*MSGF"));
	}
}
