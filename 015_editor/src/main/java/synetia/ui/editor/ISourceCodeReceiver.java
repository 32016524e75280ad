/*
 * Stores source code as IBM i records along with their common record length.
 */
package synetia.ui.editor;

public interface ISourceCodeReceiver
{
	public void setSourceCode(com.ibm.as400.access.Record[] recordArray, int recordLength);
	public com.ibm.as400.access.Record[] getSourceCode();
	public int getRecordLength();
}
