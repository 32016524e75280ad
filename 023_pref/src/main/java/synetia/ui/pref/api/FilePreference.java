package synetia.ui.pref.api;

import java.io.File;

/**
 * A {@link FilePreference} provides the user with an input field that allows to
 * enter a file path.
 */
public class FilePreference extends Preference {
	/**
	 * Null means no extension filter is set.
	 */
	private String[] fileExtensions = null;

	private boolean selectFolder = false;

	public String[] getFilterExtensions() {
		return this.fileExtensions;
	}

	public FilePreference setFileExtensions(final String[] fileExtensions) {
		this.fileExtensions = fileExtensions;
		return this;
	}

	public void setSelectFolder(final boolean value) {
		this.selectFolder = value;
	}

	public boolean selectFolder() {
		return this.selectFolder;
	}

	/**
	 * The type is fixed to File, regardless of anything passed to setType.
	 */
	@Override
	public Class<?> getType() {
		return File.class;
	}
}
