/*
 * Allocates and deallocates an *EXCLRD lock on a single source file member by running ALCOBJ and
 * DLCOBJ as remote commands. The library, file and member names are parsed from the IFS path with
 * QSYSObjectPathName.
 */
package synetia.services.lock;

import com.ibm.as400.access.QSYSObjectPathName;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionUtilities;
import synetia.services.api.ILock;
import synetia.services.debug.Option;

public class MemberLock extends AbstractLock {

	Debug logger = Debug.getInstance();

	/**
	 * Constructor.
	 *
	 * @param pConnection The {@link IConnection} to use.
	 * @param pPath The IFS path of the resource.
	 */
	public MemberLock(IConnection pConnection, String pPath) {
		super(pConnection, pPath);
	}

	@Override
	public ILock lock(IConnectionUtilities pUtil) throws Exception {
		logger.traceEntry(Option.locking, new Object [] {"MemberLock::allocate. Start " + getResourcePath()});
		logger.debug(Option.locking, "MemberLock::allocate  Allocating " + getResourcePath()); //$NON-NLS-1$
		try {
			QSYSObjectPathName ifsPath = new QSYSObjectPathName(getResourcePath());
			// For /QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR this builds ALCOBJ
			// OBJ((MYLIB/QRPGLESRC *FILE  *EXCLRD PGM1)) WAIT(1), which waits at most one second
			// for the allocation.
			String command = "ALCOBJ OBJ((" //$NON-NLS-1$
					+ ifsPath.getLibraryName() + "/" + ifsPath.getObjectName() //$NON-NLS-1$
					+ " *FILE  *EXCLRD " + ifsPath.getMemberName() + ")) WAIT(1)"; //$NON-NLS-1$ //$NON-NLS-2$
			pUtil.executeRemoteCommand(getConnection(), command);
			logger.debug(Option.locking, "MemberLock::allocate  Allocated " + getResourcePath()); //$NON-NLS-1$
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Parsing and command failures are logged, then rethrown wrapped with the original as
			// cause, so the closing trace is only written on success.
			throw new Exception("Could not acquire lock on member "
					+ getResourcePath() + ".", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		logger.traceExit(Option.locking, "MemberLock::allocate. Stop " + getResourcePath());
		return this;
	}

	@Override
	public ILock unlock(IConnectionUtilities pUtil) throws Exception {
		try {
			QSYSObjectPathName ifsPath = new QSYSObjectPathName(getResourcePath());
			// This names the same file, lock state and member as lock, so it releases what lock
			// allocated.
			String command = "DLCOBJ OBJ((" //$NON-NLS-1$
					+ ifsPath.getLibraryName() + "/" + ifsPath.getObjectName() //$NON-NLS-1$
					+ " *FILE  *EXCLRD " + ifsPath.getMemberName() + "))"; //$NON-NLS-1$ //$NON-NLS-2$
			pUtil.executeRemoteCommand(getConnection(), command);
			return this;
		} catch (Exception e) {
			Exception exception = new Exception(
					"Could not release lock on member " + getResourcePath() //$NON-NLS-1$
							+ "."); //$NON-NLS-1$
			logger.error(exception.getMessage(), exception);
			throw exception;
		}
	}

}
