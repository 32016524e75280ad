/*
 * Tracks the locks this service acquired, grouped in one list per connection, and runs the remote
 * lock and unlock through the bound connection utilities. lockMember and lockObject first release
 * any held lock on the path, then acquire a new one and record it only if that succeeds. isLocked
 * answers from the recorded list before asking the system about exclusive locks. Disconnect events
 * release and forget a connection's locks, and connected events try to acquire the recorded locks
 * again.
 */
package synetia.services.lock;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionUtilities;
import synetia.services.api.ILock;
import synetia.services.api.ILockService;
import synetia.services.debug.Option;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Implementation of the {@linkplain ILockService} interface.
 *
 */
public class LockService implements ILockService, EventHandler {

	/**
	 * getLocks creates an empty list on first lookup, so a connection with no locks still gets an
	 * entry here.
	 */
	private Map<IConnection, List<ILock>> fLocks = new HashMap<IConnection, List<ILock>>(); // List of all locks

	private IConnectionUtilities connUtil;
	private Debug logger = Debug.getInstance();

	/**
	 * Constructor.
	 */
	public LockService() {
	}

	public void bindConnectionUtility(IConnectionUtilities connUtil) {
		this.connUtil = connUtil;
	}

	public void unbindConnectionUtility(IConnectionUtilities connUtil) {
		this.connUtil = null;
	}

	public ILockService releaseAllLocks(final IConnection conn) {
		if (getLocks(conn).isEmpty()) {
			logger.debug(Option.locking, "No locks held"); //$NON-NLS-1$
			return this;
		}
		// A failed unlock is logged, and the loop goes on to the next lock.
		Iterator<ILock> iter = getLocks(conn).iterator();
		while (iter.hasNext()) {
			ILock lock = iter.next();
			try {
				lock.unlock(connUtil);
			} catch (Exception e) {
				Exception exception = new Exception(MessageFormat.format("Could not release lock on object {0}.", lock.getResourcePath()), e); //$NON-NLS-1$
				logger.error(exception.getMessage(), exception);
			}
		}
		// The list is emptied even for locks whose unlock failed.
		getLocks(conn).clear();
		return this;
	}

	/**
	 * @param pConn The connection whose locks are wanted
	 * @return the locks held on the connection
	 */
	private synchronized List<ILock> getLocks(final IConnection pConn) {
		if (fLocks.get(pConn) == null) {
			fLocks.put(pConn, new ArrayList<ILock>());
		}
		return fLocks.get(pConn);
	}

	/**
	 * Returns the first recorded lock with an equal path, whether it is a member or an object
	 * lock.
	 */
	public ILock getLock(IConnection conn, String path) {
		Iterator<ILock> iter = getLocks(conn).iterator();
		while (iter.hasNext()) {
			ILock lock = iter.next();
			if (lock.getResourcePath().equals(path)) {
				return lock;
			}
		}
		return null;
	}

	@Override
	public ILockService releaseLock(IConnection connection, String path)
			throws Exception {
		logger.debug(Option.locking, "Unlocking " + path); //$NON-NLS-1$

		// Iterates a copy so that matching locks can be removed from the live list inside the
		// loop.
		List<ILock> copyOfLocks = new ArrayList<ILock>(getLocks(connection));
		int lockCount = 0;
		for (ILock lock : copyOfLocks) {
			if (lock.getResourcePath().equals(path)) {
				// If unlock throws, the exception propagates, this lock stays recorded, and later
				// matches are not processed.
				lock.unlock(connUtil);
				getLocks(connection).remove(lock);
				if (logger.isOn(Option.locking))
					logger.debug(Option.locking, MessageFormat.format(
							"We had the lock and removed it ({0}) {1}", ++lockCount, path)); //$NON-NLS-1$
			}
		}
		if (lockCount == 0 && logger.isOn(Option.locking)) {
			logger.debug(Option.locking, "No lock found for " + path);
		}
		return this;

	}

	@Override
	public MemberLock lockMember(IConnection connection, String path)
			throws Exception {
		// Releasing first means a repeated lock on a path replaces the record instead of adding a
		// second one.
		releaseLock(connection, path);
		MemberLock lock = new MemberLock(connection, path);
		// If lock throws, nothing is recorded for the path, and any previous lock on it has
		// already been released.
		lock.lock(connUtil);
		getLocks(connection).add(lock);
		return lock;
	}

	@Override
	public ObjectLock lockObject(IConnection connection, String path)
			throws Exception {
		releaseLock(connection, path);
		ObjectLock lock = new ObjectLock(connection, path);
		lock.lock(connUtil);
		getLocks(connection).add(lock);
		return lock;
	}

	public LockStatus isLocked(IConnection connection, String path) {
		Iterator iterator = getLocks(connection).iterator();
		while (iterator.hasNext()) {
			ILock lock = (ILock) iterator.next();
			if (lock.getResourcePath().equals(path)) {
				logger.debug(Option.locking, "We own the lock on " + path); //$NON-NLS-1$
				return LockStatus.SELF;
			}
		}
		try {
			// Only *EXCL and *EXCLRD count as held by someone else, and a failed query is treated
			// as locked by another.
			if (connUtil.isMemberLocked(connection, path, new String[] {"*EXCL", "*EXCLRD"} )) {
				return LockStatus.OTHER;
			}
		} catch (Exception e) {
			logger.debug(Option.locking, "Could not get lock status. Assuming locked. " + path, e);
			return LockStatus.OTHER;
		} 
		logger.debug(Option.locking, "Nobody has a lock on " + path); //$NON-NLS-1$
		return LockStatus.FREE;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event
	 * .Event)
	 */
	public void handleEvent(Event event) {
		if (event.getTopic().equals("synetia/connection/disconnect")) {
			IConnection connection = (IConnection) event
					.getProperty("org.eclipse.e4.data");
			releaseAllLocks(connection);
		}
		if (event.getTopic().equals("synetia/connection/connected")) {
			IConnection connection = (IConnection) event
					.getProperty("org.eclipse.e4.data");
			reAssignLocks(connection);
		}

	}

	/**
	 * Acquires the locks held on the connection again.
	 *
	 * @param pConnection The connection that was connected
	 */
	private synchronized void reAssignLocks(final IConnection pConnection) {
		logger.traceEntry(Option.locking, new Object [] {"Start transferring locks"}); //$NON-NLS-1$

		List<ILock> locks = new ArrayList<ILock>(getLocks(pConnection));
		for (ILock lock : locks) {
			// Only locks whose own connection equals the event's connection are reacquired.
			if (lock.getConnection().equals(pConnection)) {
				logger.debug(Option.locking,
						"Removing stale lock on " + lock.getResourcePath());
				// The lock is removed before relocking, so one that cannot be acquired again is
				// dropped from the list and only logged.
				getLocks(pConnection).remove(lock);
				try {
					lock.lock(connUtil);
					// Make sure the lock is added again.
					addLock(pConnection, lock);
				} catch (Exception e) {
					logger.debug(Option.conn, e.getMessage(), e);
				}
			}
		}

		logger.traceExit(Option.conn, "End of transferring locks."); //$NON-NLS-1$
	}

	/**
	 * @param pConnection The connection the lock belongs to
	 * @param pLock The lock to add
	 */
	private void addLock(final IConnection pConnection, final ILock pLock) {
		// Make sure we add this lock only once
		while (getLocks(pConnection).contains(pLock))
			getLocks(pConnection).remove(pLock);
		// The loop above removes every equal entry, matched by class, connection and path, so the
		// lock ends up listed once, at the end.
		getLocks(pConnection).add(pLock);
	}

}
