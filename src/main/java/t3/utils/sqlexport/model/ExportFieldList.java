/*
 * An ArrayList of FieldPath nodes with a linear lookup by exact, case-sensitive name.
 */
package t3.utils.sqlexport.model;

import java.util.ArrayList;

/**
 * The fields of a document-like node in the SQL export schema (a table, or an embedded document), in document
 * order.
 */
public class ExportFieldList extends ArrayList<FieldPath>
{
	/**
	 * The field with the given name, or null.
	 */
	public FieldPath find(String name)
	{
		// The first match wins, so when a name repeats, only the earliest entry is ever returned.
		for (FieldPath field : this)
		{
			if (field.getName().equals(name))
				return field;
		}
		return null;
	}
}
