/*
 * Loads the text of an IFS stream file into an editor document. run() takes the path from the
 * input URI and checks that the path is an existing regular file that can be read. It then reads
 * the whole content through an IFSFileReader and passes it on as a new Document. The receiver is
 * called only on success; every other path ends in a RuntimeException that carries the path.
 */
package synetia.ui.editor;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Reader;
import java.text.MessageFormat;

import synetia.common.EditorInputUriUtil;
import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.i18n.Messages;
import synetia.ui.editor.debug.Option;

import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileReader;

import org.apache.commons.io.IOUtils;
import org.eclipse.jface.text.Document;

/**
 * Reads an IFS stream file in its own CCSID and hands the text to the editor. A missing or
 * unreadable file is thrown as an error, so no empty editor is left open.
 */
public class StreamFileContentLoader implements Runnable {

	private final IConnection connection;
	private final String inputUri;
	private final IDocumentReceiver documentReceiver;
	private final Debug logger = Debug.getInstance();

	@Inject
	public StreamFileContentLoader(IConnection connection, @Named("inputUri") String inputUri,
			IDocumentReceiver documentReceiver) {
		this.connection = connection;
		this.inputUri = inputUri;
		this.documentReceiver = documentReceiver;
	}

	@Override
	public void run() {
		// Only the path is taken from the URI; the connection arrives separately.
		String path = EditorInputUriUtil.getMemberPath(inputUri);
		logger.debug(Option.loading, MessageFormat.format("Loading {0}", path)); //$NON-NLS-1$
		String message;
		try {
			IFSFile file = new IFSFile(connection.getSystem(), path);
			// A directory gets the same message as a missing file.
			if (!file.exists() || !file.isFile()) {
				message = Messages.editor_stmfloader_error;
			} else if (!file.canRead()) {
				message = Messages.editor_stmfloader_nopermission;
			} else {
				String text;
				// The reader is closed before the document is handed on.
				try (Reader reader = new IFSFileReader(file)) {
					text = IOUtils.toString(reader);
				}
				documentReceiver.receiveDocument(new Document(text));
				// This is the only normal exit; reaching the end of the method means one of the
				// two checks set message.
				return;
			}
		} catch (Exception e) {
			logger.error(MessageFormat.format("Could not load {0}", path), e); //$NON-NLS-1$
			throw new RuntimeException(MessageFormat.format("{0}: {1} ({2})", Messages.editor_stmfloader_error, path, //$NON-NLS-1$
					e.getMessage()), e);
		}
		// This is outside the try, so the catch above does not wrap it a second time.
		throw new RuntimeException(MessageFormat.format("{0}: {1}", message, path)); //$NON-NLS-1$
	}
}
