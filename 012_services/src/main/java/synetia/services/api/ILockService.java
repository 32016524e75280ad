/*
 * Contract for acquiring, checking and releasing locks on objects and members for each connection.
 * Locking and releasing a single object may throw, while releaseAllLocks declares no exceptions.
 */
package synetia.services.api;

import synetia.common.model.IConnection;
import synetia.services.lock.MemberLock;
import synetia.services.lock.ObjectLock;

public interface ILockService {

	public ILock getLock(IConnection connection, String object);
	
	public LockStatus isLocked(IConnection connection, String object);
	
	public ILockService releaseLock(IConnection connection, String object) throws Exception;
	
	public ILockService releaseAllLocks(IConnection connection);
	
	public ObjectLock lockObject(IConnection connection, String object) throws Exception;
	
	public MemberLock lockMember(IConnection connection, String object) throws Exception;
	
	public static enum LockStatus {
		
		/**
		 * Whether the object is locked by this side, by another holder, or not at all.
		 */
		SELF, OTHER, FREE
	}
}
