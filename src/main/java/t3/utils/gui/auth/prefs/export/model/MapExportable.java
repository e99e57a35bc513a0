/*
 * Single method that returns the object's values as a raw, untyped Map.
 */
package t3.utils.gui.auth.prefs.export.model;

import java.util.Map;

/**
 * Something that can be exported as a plain map of values (for settings export).
 */
public interface MapExportable
{
	Map toMap();
}
