/*
 * Extracts every non-directory entry of a ZIP archive into a folder on the remote IFS, with one
 * progress unit per file. run counts the file entries once to size the progress task, then walks
 * the entries again. It resolves each entry name below the destination path, creates missing
 * parent folders, replaces any existing file and copies the entry content through an
 * IFSFileWriter. An entry that resolves outside the folder, or whose file cannot be created, is
 * reported in a UI notification and skipped. Cancelling stops the loop and suppresses the success
 * notice.
 */
package synetia.ui.explorer.handler;

import com.ibm.as400.access.ConnectionDroppedException;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileWriter;

import jakarta.inject.Inject;

import java.io.File;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import synetia.common.model.StreamFile;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.osgi.service.log.LogService;

/**
 * This runner imports the given {@link File} into the designated {@link StreamFile}. 
 * The given {@link File} is treated as ZIP.
 * 
 */
public class ImportToFolderRunner implements IRunnableWithProgress {

    /**
     * Notifier calls are routed through asyncExec on this so that they run on the UI thread.
     */
    @Inject
    private UISynchronize uiSync;
    @Inject
    protected LogService logger;


    private final StreamFile folder;
    private final File archiveFile;

    /**
     * Constructor
     * @param folder The destination folder
     * @param archiveFile The ZIP file to import
     */
    public ImportToFolderRunner(StreamFile folder, File archiveFile) {
        this.folder = folder;
        this.archiveFile = archiveFile;
    }

    @Override
    public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        // Counts only files actually written, so skipped entries are left out: with 10 file
        // entries and 2 skipped, the success message reports 8. It is an AtomicInteger so the
        // anonymous Runnable can read a mutable value through an effectively final reference.
        final AtomicInteger counter = new AtomicInteger(0);
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(this.archiveFile);
            // Directories are excluded here because every file entry below calls worked(1) exactly
            // once, whether skipped or written, so the total matches the work reported.
            final int numberEntries = getNumberEntries(zipFile);
            monitor.beginTask(String.format(Messages.ui_handler_import_folder_task, numberEntries), numberEntries);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // Cancellation is checked only between entries, so the file being copied at that
            // moment is still finished.
            while (entries.hasMoreElements() && !monitor.isCanceled()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    monitor.subTask(String.format(Messages.ui_handler_import_folder_subtask, entry.getName()));
                    String newFilePath = resolveEntryPath(entry.getName());
                    if (newFilePath == null) {
                        this.uiSync.asyncExec(new Runnable() {
                            public void run() {
                                Notifier.error(Messages.ui_handler_import_folder_title,
                                        String.format(Messages.ui_handler_import_folder_error, entry.getName()));
                            }
                        });
                        monitor.worked(1);
                        // Skip this entry and go on with the import
                        continue;
                    }
                    IFSFile remoteFile = new IFSFile(this.folder.getConnection().getSystem(), newFilePath);

                    IFSFile parentFolder = remoteFile.getParentFile();
                    // Entries in nested ZIP directories, such as "a/b/c.txt", need their
                    // intermediate folders on the remote side before the file can be created.
                    if (!parentFolder.exists()) {
                        parentFolder.mkdirs();
                    }

                    // The old file is deleted first so that createNewFile can succeed and the
                    // content is fully replaced rather than merged.
                    if (remoteFile.exists()) {
                        remoteFile.delete();
                    }
                    boolean created = remoteFile.createNewFile();
                    if (!created) {
                        this.uiSync.asyncExec(new Runnable() {
                            public void run() {
                                Notifier.error(Messages.ui_handler_import_folder_title,
                                        String.format(Messages.ui_handler_import_folder_error, entry.getName()));
                            }
                        });
                        monitor.worked(1);
                        // Skip this entry and go on with the import
                        continue;
                    }

                    InputStream in = zipFile.getInputStream(entry);
                    Writer out = new IFSFileWriter(remoteFile);
                    IOUtils.copy(in, out);
                    in.close();
                    try {
                        out.close();
                    } catch (ConnectionDroppedException ignore) {
                        // Ignore this. The connection may already be dropped.
                    }

                    counter.incrementAndGet();
                    monitor.worked(1);
                }
            }

            // After a cancel no success notice is shown, even though the files copied so far stay
            // on the remote side.
            if (!monitor.isCanceled()) {
                this.uiSync.asyncExec(new Runnable() {
                    public void run() {
                        Notifier.info(Messages.ui_handler_import_folder_title,
                                String.format(Messages.ui_handler_import_folder_success, counter.get(),
                                        ImportToFolderRunner.this.folder.getName()));
                    }
                });
            }
        } catch (Exception ex) {
            // Any failure, including one opening the archive, stops the remaining entries and is
            // rethrown unchecked.
            throw new RuntimeException(ex);
        } finally {
            // This runs on success, cancel and failure alike, and a failure to close the archive
            // is only logged so it cannot hide the original exception.
            monitor.done();
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (Exception e) {
                this.logger.log(LogService.LOG_ERROR, "Could not close ZIP file " + zipFile.getName() + ".", e);
            }
        }

    }

    /**
     * Resolve the path of a ZIP entry below the destination folder.
     * 
     * @param entryName The name of the entry in the ZIP
     * @return The path of the entry, or null if it does not lie within the destination folder
     */
    private String resolveEntryPath(String entryName) {
        // Both paths are normalized with forward slashes, which gives null when a path cannot be
        // normalized. Example: base "/home/u/dest" with entry "sub/a.txt" gives
        // "/home/u/dest/sub/a.txt" and is accepted. The entry "../x.txt" becomes "/home/u/x.txt"
        // and is rejected.
        String base = FilenameUtils.normalizeNoEndSeparator(this.folder.getPath(), true);
        if (base == null) {
            return null;
        }
        String path = FilenameUtils.normalize(base + "/" + entryName, true);
        // Comparing against the base plus a trailing slash stops a sibling such as
        // "/home/u/dest2/x" from passing as inside "/home/u/dest". A base that already ends in "/"
        // does not get a second slash.
        String prefix = base.endsWith("/") ? base : base + "/";
        if (path == null || !path.startsWith(prefix)) {
            return null;
        }
        return path;
    }

    /**
     * The {@link ZipFile} is just read to get the number of entries.
     * 
     * @param zipFile The {@link ZipFile}
     * @return The number of entries
     */
    private int getNumberEntries(ZipFile zipFile) {
        // Walks the whole entry list once without reading any content, counting only entries that
        // are not directories.
        int counter = 0;
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory()) {
                counter++;
            }
        }
        return counter;
    }
}
