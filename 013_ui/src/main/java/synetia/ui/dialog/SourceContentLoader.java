/*
 * Reads every record of a source member through a sequential record-level file and returns its
 * text, one line per record. On any failure it shows an error notification naming the member path
 * and returns null, so callers must check for null.
 */
package synetia.ui.dialog;

import com.ibm.as400.access.AS400File;
import com.ibm.as400.access.SequentialFile;

import synetia.common.model.SourceMember;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;

import org.apache.commons.lang3.StringUtils;

class SourceContentLoader {
    
    private SourceMember member;
    
    public SourceContentLoader(SourceMember member) {
        this.member = member;
    }

    public String load() {
        String memberPath = member.getPath();

        StringBuilder content = new StringBuilder();

        AS400File file = new SequentialFile(member.getConnection().getSystem(), memberPath);
        try {
            // With no argument, setRecordFormat retrieves the format from the system, which
            // readAll needs before it can parse records.
            file.setRecordFormat();
            com.ibm.as400.access.Record[] records = file.readAll();
            for (int i=0; i<records.length; i++) {
                // Takes the third field of each record, drops its trailing whitespace and ends
                // every line, the last one included, with the platform line separator; for example
                // "a = 1;   " becomes "a = 1;" followed by the separator.
                content.append(StringUtils.stripEnd(records[i].getField(2).toString().replaceAll("\\s+$",""), null) + System.getProperty("line.separator"));
            }
            return content.toString();
            
        }
        catch (Exception e) {
            Notifier.error(Messages.ui_dialog_export_load_title, String.format(Messages.ui_dialog_export_load_error, memberPath));
        }
        
        return null;
    }
}
