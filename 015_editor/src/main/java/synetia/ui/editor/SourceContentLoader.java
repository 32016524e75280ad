package synetia.ui.editor;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.text.MessageFormat;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.i18n.Messages;
import synetia.ui.editor.debug.Option;

import com.ibm.as400.access.Record;
import com.ibm.as400.access.SequentialFile;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.text.Document;

/**
 * Reads a source member, one record per line, and hands the records and the text to the editor.
 * Trailing blanks of each line are dropped. A failure is thrown, so the editor is not shown with
 * an empty document that a save would write back.
 */
public class SourceContentLoader implements Runnable {

	/** The field holding the source text: SRCSEQ, SRCDAT, SRCDTA. */
	static final int SRCDTA = 2;

	private final IConnection connection;
	private final String memberPath;
	private final IDocumentReceiver documentReceiver;
	private final ISourceCodeReceiver sourceCodeReceiver;
	private final Debug logger = Debug.getInstance();

	@Inject
	public SourceContentLoader(IConnection connection, @Named("memberPath") String memberPath,
			IDocumentReceiver documentReceiver, ISourceCodeReceiver sourceCodeReceiver) {
		this.connection = connection;
		this.memberPath = memberPath;
		this.documentReceiver = documentReceiver;
		this.sourceCodeReceiver = sourceCodeReceiver;
	}

	@Override
	public void run() {
		logger.debug(Option.loading, MessageFormat.format("Loading {0}", memberPath)); //$NON-NLS-1$
		SequentialFile file = new SequentialFile(connection.getSystem(), memberPath);
		try {
			// Reads the member's record format, which readAll and getRecordFormat below need.
			file.setRecordFormat();
			Record[] records = file.readAll();
			// A null result is handled as a member with no records, which gives an empty document.
			if (records == null) {
				records = new Record[0];
			}
			// The length is taken from a fresh record, so it is known even when the member has no
			// records.
			int recordLength = file.getRecordFormat().getNewRecord().getRecordLength();
			sourceCodeReceiver.setSourceCode(records, recordLength);
			documentReceiver.receiveDocument(new Document(toText(records)));
		} catch (Exception e) {
			logger.error(MessageFormat.format("Could not load {0}", memberPath), e); //$NON-NLS-1$
			throw new RuntimeException(MessageFormat.format("{0}: {1} ({2})", Messages.editor_memberloader_error, memberPath, //$NON-NLS-1$
					e.getMessage()), e);
		} finally {
			// Close also runs after a failed open; its exception is dropped so it does not hide
			// the load error.
			try {
				file.close();
			} catch (Exception e) {
				// not open
			}
		}
	}

	/**
	 * The source text of the records, lines joined by "\n", without trailing blanks.
	 */
	static String toText(Record[] records) throws Exception {
		StringBuilder content = new StringBuilder();
		for (int i = 0; i < records.length; i++) {
			if (i > 0) {
				content.append('\n');
			}
			// Only trailing whitespace goes: "  DCL   " becomes "  DCL". There is no "\n" after
			// the last line, and no records give "".
			content.append(StringUtils.stripEnd(String.valueOf(records[i].getField(SRCDTA)), null));
		}
		return content.toString();
	}
}
