/*
 * Allocates and deallocates an *EXCLRD lock on a whole library object with ALCOBJ and DLCOBJ,
 * taking the library, name and type from the IFS path.
 */
package synetia.services.lock;

import com.ibm.as400.access.QSYSObjectPathName;

import java.text.MessageFormat;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionUtilities;
import synetia.services.api.ILock;
import synetia.services.debug.Option;

/**
 * Implementation of the {@link ILock} interface for objects.
 *
 */
public class ObjectLock extends AbstractLock {

	Debug logger = Debug.getInstance();

	/**
	 * Constructor.
	 *
	 * @param connection The {@link IConnection} to use.
	 * @param path The IFS path of the resource.
	 */
	public ObjectLock(IConnection connection, String path) {
		super(connection, path);
	}

	@Override
	public ILock lock(IConnectionUtilities pUtil) throws Exception {
		// The path is parsed outside the try, so an unparsable path throws directly, without the
		// wrapping and logging below.
		QSYSObjectPathName ifsPath = new QSYSObjectPathName(getResourcePath());
		// For /QSYS.LIB/MYLIB.LIB/MYPGM.PGM the type is PGM, which gives ALCOBJ OBJ((MYLIB/MYPGM
		// *PGM *EXCLRD)) WAIT(1).
		String command = "ALCOBJ OBJ((" //$NON-NLS-1$
				+ ifsPath.getLibraryName() + "/" + ifsPath.getObjectName() //$NON-NLS-1$
				+ " *" + ifsPath.getObjectType() + " *EXCLRD)) WAIT(1)"; //$NON-NLS-1$ //$NON-NLS-2$
		try {
			pUtil.executeRemoteCommand(getConnection(), command);
			// Success is logged under the connection option rather than the locking option.
			logger.debug(Option.conn, "Object " + ifsPath.getObjectName() + " locked.");
			return this;
		} catch (Exception e) {
			Exception exception = new Exception(MessageFormat
					.format("Could not acquire lock on object {0}.", getResourcePath()), e); //$NON-NLS-1$
			logger.error(exception.getMessage(), exception);
			throw exception;
		}
	}

	@Override
	public ILock unlock(IConnectionUtilities pUtil) throws Exception {
		// This uses the same object, type and lock state as lock, so it releases what lock
		// allocated.
		QSYSObjectPathName ifsPath = new QSYSObjectPathName(getResourcePath());
		String command = "DLCOBJ OBJ((" //$NON-NLS-1$
				+ ifsPath.getLibraryName() + "/" + ifsPath.getObjectName() //$NON-NLS-1$
				+ " *" + ifsPath.getObjectType() + " *EXCLRD))"; //$NON-NLS-1$ //$NON-NLS-2$
		try {
			pUtil.executeRemoteCommand(getConnection(), command);
			return this;
		} catch (Exception e) {
			// The wrapped exception keeps the remote failure as its cause and is logged before it
			// is thrown.
			Exception exception = new Exception(
					MessageFormat
							.format("Could not release lock on object {0}.", getResourcePath()), e); //$NON-NLS-1$
			logger.error(exception.getMessage(), exception);
			throw exception;
		}
	}

}
