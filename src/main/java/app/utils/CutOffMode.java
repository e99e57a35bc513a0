package app.utils;

/**
 * Which large values are shortened when documents are rendered as text for display.
 */
public enum CutOffMode
{
	/** Nothing is shortened. */
	NONE,
	/** Binary values are shown by their size only. */
	CUT_OFF_BINARY_BLOBS,
	/** Binary values by size; nested objects and arrays past the first level by their size. */
	CUT_OFF_BINARY_BLOBS_OBJECTS_ARRAYS
}
