package synetia.ui.editor.iledocs;

/**
 * Map key of a connection name and a source path.
 */
record CompositeKey(String connectionName, String sourcePath) {
}
