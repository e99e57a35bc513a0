/*
 * Pairs each file dialog filter's display name with its ';'-separated name patterns, as SWT file
 * dialogs take them. The label shows the patterns separated by ", ".
 */
package app.utils;

/**
 * File type filters of file dialogs: the name shown and the file name patterns.
 */
public enum FileFilters
{
	// "*.*" first: for a suggested name without an extension, SWT's GTK save dialog takes the extension of the
	// first pattern and needs a '.' in it; "*" still lists files whose name has none.
	ALL_FILES("All Files", "*.*;*"),
	JSON_FILES("JSON Files", "*.json"),
	JSON_ARCHIVES("Compressed JSON Files", "*.json.gz;*.gz;*.zip"),
	JS_FILES("JavaScript Files", "*.js");

	private final String name;
	private final String extensions;

	FileFilters(String name, String extensions)
	{
		this.name = name;
		this.extensions = extensions;
	}

	/** The name shown in the dialog, e.g. "JSON Files (*.json)". */
	public String getName()
	{
		// For ALL_FILES this gives "All Files (*.*, *)".
		return name + " (" + extensions.replace(";", ", ") + ")";
	}

	/** The patterns, separated by ';' as SWT file dialogs take them. */
	public String getExtensions()
	{
		return extensions;
	}
}
