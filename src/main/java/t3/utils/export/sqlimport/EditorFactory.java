package t3.utils.export.sqlimport;

/**
 * A row of the SQL import's field list: whether it is imported and whether the user may check or
 * uncheck it.
 */
public interface EditorFactory {
	/** True when the row's field is part of the import. */
	boolean isIncluded();

	/** False for rows the user can't check or uncheck. */
	boolean isSelectable();
}
