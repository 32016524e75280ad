/*
 * Drives LockService through a proxied IConnectionUtilities. The proxy records the second argument
 * of each executeRemoteCommand and answers any other call with heldElsewhere, throwing when that
 * is null. The first test follows one member through a repeated lock and a release, and another
 * member whose ALCOBJ fails. The second test shows the OBJ clause for a whole object, which has no
 * member. Both connection proxies hash to 1, are equal only to themselves and answer every other
 * call with DEMO.
 */
package synetia.services.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionUtilities;
import synetia.services.api.ILockService.LockStatus;

import org.junit.jupiter.api.Test;

/**
 * An editor locks its member with ALCOBJ; a lock it holds is its own (SELF), a member another job
 * holds (the ALCOBJ fails, the host lists the lock) or whose status cannot be read is OTHER, and a
 * lock that failed is not kept.
 */
class LockServiceTest {

	private static final String HELLO = "/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE/HELLO.MBR";
	private static final String CUSTINQ = "/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE/CUSTINQ.MBR";

	private final List<String> commands = new ArrayList<>();
	/**
	 * Answer to any call other than executeRemoteCommand; null makes that call throw instead.
	 */
	private Boolean heldElsewhere = true;

	@Test
	void ownLocksAreSelfAndForeignLocksOther() throws Exception {
		LockService service = new LockService();
		service.bindConnectionUtility((IConnectionUtilities) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IConnectionUtilities.class }, (p, m, a) -> {
					if ("executeRemoteCommand".equals(m.getName())) {
						commands.add((String) a[1]);
						// Allocating CUSTINQ always fails, as it does when another job holds the
						// member.
						if (((String) a[1]).contains("CUSTINQ")) {
							throw new Exception("CPF1002 Cannot allocate object CUSTINQ.");
						}
						return null;
					}
					if (heldElsewhere == null) {
						throw new Exception("host not reachable");
					}
					return heldElsewhere;
				}));
		IConnection connection = (IConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IConnection.class }, (p, m, a) -> "hashCode".equals(m.getName()) ? 1
						: "equals".equals(m.getName()) ? p == a[0] : "DEMO");

		// Locking the same member twice sends DLCOBJ for the first lock before allocating again,
		// as the expected command list shows.
		service.lockMember(connection, HELLO);
		service.lockMember(connection, HELLO);
		assertEquals(List.of("ALCOBJ OBJ((DEMOLIB/QRPGLESRC *FILE  *EXCLRD HELLO)) WAIT(1)",
				"DLCOBJ OBJ((DEMOLIB/QRPGLESRC *FILE  *EXCLRD HELLO))",
				"ALCOBJ OBJ((DEMOLIB/QRPGLESRC *FILE  *EXCLRD HELLO)) WAIT(1)"), commands);
		// SELF, although the host answer at this point is still true.
		assertEquals(LockStatus.SELF, service.isLocked(connection, HELLO));

		assertThrows(Exception.class, () -> service.lockMember(connection, CUSTINQ));
		// The failed lock is not kept, so the status comes from the host answer, true.
		assertEquals(LockStatus.OTHER, service.isLocked(connection, CUSTINQ));
		heldElsewhere = null;
		// When the host call throws, the status falls back to OTHER.
		assertEquals(LockStatus.OTHER, service.isLocked(connection, CUSTINQ));

		commands.clear();
		// Only HELLO is released, because CUSTINQ was never held.
		service.releaseAllLocks(connection);
		assertEquals(List.of("DLCOBJ OBJ((DEMOLIB/QRPGLESRC *FILE  *EXCLRD HELLO))"), commands);
		heldElsewhere = false;
		// HELLO is no longer held by the service, so the host answer false gives FREE.
		assertEquals(LockStatus.FREE, service.isLocked(connection, HELLO));
	}

	@Test
	void objectLockStateInsideTheObjectElement() throws Exception {
		LockService service = new LockService();
		service.bindConnectionUtility((IConnectionUtilities) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IConnectionUtilities.class }, (p, m, a) -> {
					if ("executeRemoteCommand".equals(m.getName())) {
						commands.add((String) a[1]);
					}
					return null;
				}));
		IConnection connection = (IConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IConnection.class }, (p, m, a) -> "hashCode".equals(m.getName()) ? 1
						: "equals".equals(m.getName()) ? p == a[0] : "DEMO");
		// An object path without a member gives OBJ((lib/object *type *EXCLRD)), with no member
		// name after the lock state.
		service.lockObject(connection, "/QSYS.LIB/DEMOLIB.LIB/DATEUTIL.SRVPGM");
		service.releaseAllLocks(connection);
		assertEquals(List.of("ALCOBJ OBJ((DEMOLIB/DATEUTIL *SRVPGM *EXCLRD)) WAIT(1)",
				"DLCOBJ OBJ((DEMOLIB/DATEUTIL *SRVPGM *EXCLRD))"), commands);
	}
}
