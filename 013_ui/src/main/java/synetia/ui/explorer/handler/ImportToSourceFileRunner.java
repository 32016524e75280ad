package synetia.ui.explorer.handler;

import com.ibm.as400.access.AS400File;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;
import com.ibm.as400.access.SequentialFile;

import jakarta.inject.Inject;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.CharUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.osgi.service.log.LogService;

/**
 * Imports each file of a ZIP archive as a source member, into either a library or a single source
 * file. A failure on one entry is reported and the import moves on to the next.
 */
public class ImportToSourceFileRunner implements IRunnableWithProgress {

    @Inject
    private UISynchronize uiSync;
    @Inject
    private LogService logger;
    @Inject
    private IConnectionUtilities connUtil;
    @Inject
    @Preference(nodePath = "synetia.application")
    IEclipsePreferences applicationPreferences;

    private final IRemoteObject remoteObject;
    private final File file;
    private double lineNumberIncrementation = 1.00d;

    /**
     * Constructor
     * @param remoteObject
     * @param file
     */
    public ImportToSourceFileRunner(IRemoteObject remoteObject, File file) {
        this.remoteObject = remoteObject;
        this.file = file;
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        // Just for display in the user notification.
        final AtomicInteger counter = new AtomicInteger(0);
        // Read once per run; sequence numbers and the overflow check both rely on it.
        this.lineNumberIncrementation = getLineNumberIncrementation(this.applicationPreferences);

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(this.file);

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    monitor.subTask(String.format(Messages.ui_handler_import_srcfile_subtask, entry.getName()));
                    // Only the last path segment names the member. Directory segments can only
                    // pick the source file, and only when the target is a library.
                    String memberName = resolveSourceMemberName(entry.getName());
                    String memberPath = buildMemberPath(this.remoteObject, memberName, entry.getName());
                    // Errors are caught per entry so one bad member doesn't abort the rest.
                    try {
                        importMember(zipFile, entry, this.remoteObject, memberPath);
                        counter.getAndIncrement();
                    } catch (Exception ex) {
                        this.logger.log(LogService.LOG_ERROR, "Could not import " + entry.getName() + ".", ex);
                        this.uiSync.asyncExec(new Runnable() {
                            public void run() {
                                Notifier.warn(Messages.ui_handler_import_srcfile_title,
                                        String.format(Messages.ui_handler_import_srcfile_error, entry.getName()));
                            };
                        });
                    }
                    monitor.worked(1);
                }
            }
            this.uiSync.asyncExec(new Runnable() {
                public void run() {
                    Notifier.info(Messages.ui_handler_import_srcfile_title,
                            String.format(Messages.ui_handler_import_srcfile_success, counter.get(), ImportToSourceFileRunner.this.remoteObject.getName()));
                };
            });
        } catch (Exception ex) {
            // Only archive-level failures end up here, such as opening or enumerating the ZIP.
            throw new RuntimeException(ex);
        } finally {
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
     * Build the member path.

     * @param remoteObject The destination parent {@link IRemoteObject}.
     * @param memberName The member name.
     * @param zipEntryName The name of the entry in the ZIP
     * @return The path of the new member.
     */
    private String buildMemberPath(IRemoteObject remoteObject, String memberName, String zipEntryName) {
        String baseName = FilenameUtils.getBaseName(memberName);
        // The member name goes through the same 10-character truncation and filtering as the
        // source file name. For example, "my-program.rpgle" becomes "MY_PROGRAM".
        String normalizedName = normalizeQsysObjectName(baseName);
        String sourceFilePath = resolveSourceFilePath(remoteObject, zipEntryName);
        return sourceFilePath + "/" + normalizedName + ".MBR";
    }

    private String normalizeQsysObjectName(String baseName) {
        // Names > 10 characters are truncated.
        if (baseName.length() > 10) {
            baseName = baseName.substring(0, 10);
        }
        StringBuilder name = new StringBuilder();
        // Filter the invalid characters
        for (char c : baseName.toCharArray()) {
            if (CharUtils.isAsciiAlphanumeric(c)) {
                name.append(c);
            } else if (c == '#') {
                name.append(c);
            } else if (c == '%') {
                name.append(c);
            } else if (c == '$') {
                name.append(c);
            } else if (c == '\u00a7') {
                name.append(c);
            } else if (c == '_') {
                name.append(c);
            } else {
                name.append('_');
            }
        }

        // Upper-casing happens last, so lowercase input letters come out valid.
        return name.toString().toUpperCase();
    }

    private void importMember(ZipFile zipFile, ZipEntry zipEntry, IRemoteObject destRemoteObject, String memberPath) throws Exception {
        // Preparation, check source file and member
        final IConnection connection = destRemoteObject.getConnection();
        QSYSObjectPathName memberObject = new QSYSObjectPathName(memberPath);
        // Same library and file name as the member path, but pointing at the *FILE object that
        // holds it.
        QSYSObjectPathName sourceFileObject = new QSYSObjectPathName(memberObject.getLibraryName(), memberObject.getObjectName(), "FILE");
        String libraryName = memberObject.getLibraryName();
        // The ZIP file extension becomes the member's source type, for example "rpgle" from
        // "x.rpgle".
        String attribute = FilenameUtils.getExtension(zipEntry.getName());
        if (!this.connUtil.doesObjectExist(connection, sourceFileObject.getPath())) {
            // A missing source file is created with record length 112.
            this.connUtil.createSourceFile(connection, sourceFileObject.getObjectName(), "", sourceFileObject.getLibraryName(), 112);
        }
        if (this.connUtil.doesMemberExist(connection, memberPath)) {
            // An existing member is cleared rather than recreated, so its records are fully
            // replaced by the imported lines.
            this.connUtil.clearMember(connection, memberPath);
        } else {
            this.connUtil.createSourceMember(connection, libraryName, sourceFileObject.getObjectName(), memberObject.getMemberName(), attribute, "");
        }

        InputStream in = zipFile.getInputStream(zipEntry);
        List<String> sourceLines = IOUtils.readLines(in);

        // Check for line number overflowing
        if (isLineNumberOverflowing(sourceLines)) {
            throw new RuntimeException(Messages.ui_handler_import_srcfile_linenumbers);
        }

        // Check for line length overflowing, shorten lines if necessary
        if (isLineLengthOverflowing(sourceLines)) {
            this.uiSync.asyncExec(new Runnable() {
                public void run() {
                    Notifier.warn(Messages.ui_handler_import_srcfile_title, Messages.ui_handler_import_srcfile_linelength);
                }
            });
        }

        // Convert the source lines to records and write them to the member.
        BigDecimal changeDate = getDateAsDecimal(new Date());
        AS400File file = new SequentialFile(connection.getSystem(), memberPath);
        try {
            // Reads the member's record format from the system; fields 0 to 2 are filled by
            // position below.
            file.setRecordFormat();
        } catch (Exception ex) {
            throw new RuntimeException(String.format(Messages.ui_handler_import_srcfile_member_accessable, memberObject.getMemberName()));
        }
        Record[] records = sourceToRecordObjects(sourceLines, file.getRecordFormat(), this.lineNumberIncrementation, changeDate);
        try {
            file.open(AS400File.WRITE_ONLY, 0, AS400File.COMMIT_LOCK_LEVEL_NONE);
            file.write(records);
            file.close();
        } catch (Exception e) {
            throw new RuntimeException(String.format(Messages.ui_handler_import_srcfile_member_notwritable, memberObject.getMemberName()));
        }
    }

    private Record[] sourceToRecordObjects(List<String> sourceLines, RecordFormat recordFormat, final double lineNumberIncrementation,
            final BigDecimal changeDate) {
        Record[] records = new Record[sourceLines.size()];
        // Numbering starts at one increment, for example 0.01, 0.02 and so on with an increment of
        // 0.01.
        double lineNumber = 0d;
        for (int i = 0; i < sourceLines.size(); i++) {
            lineNumber += lineNumberIncrementation;
            records[i] = new Record(recordFormat);
            // The double is rounded to two decimals to remove float drift, such as
            // 0.30000000000000004 becoming 0.30.
            records[i].setField(0, new BigDecimal(lineNumber).setScale(2, BigDecimal.ROUND_HALF_UP));
            records[i].setField(1, changeDate);
            records[i].setField(2, sourceLines.get(i));
        }
        return records;
    }

    /**
     * Helper method to get the date as {@link BigDecimal}.
     * 
     * @param date The date as {@link Date}
     * @return The given data as {@link BigDecimal}
     */
    public BigDecimal getDateAsDecimal(Date date) {
        // Six digits with a two-digit year, for example 250314 for 14 March 2025.
        SimpleDateFormat datfmt = new SimpleDateFormat("yyMMdd");
        return new BigDecimal(datfmt.format(date));
    }

    /**
     * Check if a line length overflows the limit of 100 characters.
     * The line is shortened to 100 characters in this case.
     * 
     * @param sourceLines The lines.
     * @return True, if the line length overflowed.
     */
    private boolean isLineLengthOverflowing(List<String> sourceLines) {
        boolean overflowing = false;
        for (int i = 0; i < sourceLines.size(); i++) {
            String line = sourceLines.get(i);
            if (line.length() > 100) {
                sourceLines.remove(i);
                // The line is replaced at the same index so that line order and list size stay
                // unchanged.
                sourceLines.add(i, line.substring(0, 100));
                overflowing = true;
            }
        }
        return overflowing;
    }

    /**
     * Check for a line number overflow.
     * 
     * @return True if overflow
     */
    private boolean isLineNumberOverflowing(List<String> sourceLines) {
        // The largest line number which can be stored is 9999.
        if (sourceLines.size() * this.lineNumberIncrementation > 9999d) {
            return true;
        }
        return false;
    }

    /**
     * Get the line number incrementation from application preferences. Sets
     * 1.00 as default.
     * 
     * @param applicationPreferences
     * @return The value as double.
     */
    private double getLineNumberIncrementation(IEclipsePreferences applicationPreferences) {
        String value = applicationPreferences.get("synetia.ui.editor.line.number.incrementation", "1.00");
        double incValue = 1.00d;
        try {
            // Non-numeric values fall back to 1.00. Zero or negative values are accepted as they
            // are.
            incValue = Double.parseDouble(value);
        } catch (NumberFormatException nfe) {
            incValue = 1.00d;
            this.logger.log(LogService.LOG_ERROR, "Could not set the line number incrementation value. Using default 1.00. Value: " + value + ". Error: " + nfe.getMessage());
        }

        return incValue;
    }

    /**
     * Resolve the source member name.
     * 
     * @param name File name.
     * @return Source member name.
     */
    private String resolveSourceMemberName(String name) {
        return FilenameUtils.getName(name);
    }

    /**
     * Resolve the source file which is the parent of a member.
     * 
     * @param remoteObject The destination parent {@link IRemoteObject} or source file.
     * @param zipEntryName The name of the entry in the ZIP. Can't be null.
     * @return Source file.
     */
    private String resolveSourceFilePath(IRemoteObject remoteObject, String zipEntryName) {
        if (remoteObject.getType().equals(IRemoteObject.Type.library)) {
            File entryFile = new File(zipEntryName);
            // If the entry lies in a directory, that directory names the source file.
            String sourceFileName = entryFile.getParent() == null ? "SOURCES" : normalizeQsysObjectName(entryFile.getParentFile().getName());
            return remoteObject.getPath() + "/" + sourceFileName + ".FILE";
        } else {
            // It is a source file
            return remoteObject.getPath();
        }
    }
}
