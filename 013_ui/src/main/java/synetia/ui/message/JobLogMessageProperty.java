/*
 * One name and value row shown in the message details table.
 */
package synetia.ui.message;

class JobLogMessageProperty {
    public String name;
    public String value;

    public JobLogMessageProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
