/*
 * Holds a declared CL file from the AST together with the record format names and record formats
 * collected for it. The two lists are independent and returned directly, so callers that change a
 * returned list change this declaration.
 */
package synetia.ui.editor.cl;

import com.ibm.as400.access.RecordFormat;

import java.util.LinkedList;
import java.util.List;

import synetia.ui.editor.cl.ast.File;

/**
 * Data class to hold information about a file declared in a CL program.
 */
class FileDeclaration
{
    private final File file;
    /**
     * Nothing links a name to the format at the same index in the other list.
     */
    private List<String> recordFormatNames;
    private List<RecordFormat> recordFormats;

    public FileDeclaration(File file)
    {
        this.recordFormatNames = new LinkedList<String>();
        this.recordFormats = new LinkedList<RecordFormat>();
        this.file = file;
    }

    public File getFile()
    {
        return this.file;
    }

    public void addRecordFormatName(String name)
    {
        this.recordFormatNames.add(name);
    }

    public List<String> listRecordFormatNames()
    {
        return this.recordFormatNames;
    }

    public void addRecordFormat(RecordFormat recordFormat)
    {
        this.recordFormats.add(recordFormat);
    }

    public List<RecordFormat> listRecordFormats()
    {
        return this.recordFormats;
    }
}
