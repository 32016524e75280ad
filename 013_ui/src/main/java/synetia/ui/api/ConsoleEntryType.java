/*
 * Distinguishes console entries as either normal Output or an Error.
 */
package synetia.ui.api;

public enum ConsoleEntryType {

  Output, Error
  
}
