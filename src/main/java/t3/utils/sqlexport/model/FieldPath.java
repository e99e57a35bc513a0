/*
 * Builds a tree of schema nodes from sampled document fields. createField recurses through
 * embedded documents and arrays of documents, and addChildren merges the same-named fields of
 * several samples into one node, so the tree describes the union of what was sampled. Each node
 * keeps its parent, from which getPath and the optional label are derived. The type slot holds a
 * field list, a field list wrapped to mark a separate table, or a column's field type.
 */
package t3.utils.sqlexport.model;

import java.util.List;

import app.utils.document.ArrayField;
import app.utils.document.FieldNode;
import app.utils.document.ObjectField;

/**
 * A node of the schema an SQL export or migration maps: a table or embedded document (its type is the
 * ExportFieldList of its fields) or a column (its type is the field type of its values).
 */
public class FieldPath
{
	/** Name given to the element level of an array in array path mode, e.g. "tags.[]". */
	public static final String ARRAY_ELEMENT = "[]";

	private final FieldPath parent;
	private final String name;
	/**
	 * Holds an ExportFieldList, a TableFields wrapping one, or the values' field type; getType
	 * hides the wrapper.
	 */
	private final Object type;
	/**
	 * Set only by createField with addExtractLabel, and null otherwise.
	 */
	private String label;

	public FieldPath(FieldPath parent, String name, Object type)
	{
		this.parent = parent;
		this.name = name;
		this.type = type;
	}

	/**
	 * A node for an array of documents that is exported as a table of its own.
	 */
	public static FieldPath separateTable(FieldPath parent, String name, ExportFieldList fields)
	{
		return new FieldPath(parent, name, new TableFields(fields));
	}

	/**
	 * The schema node for a sampled field under parent. Embedded documents become nested field lists. An array
	 * of documents becomes a list of their fields: nested under an "[]" level in array path mode, and marked as a
	 * table of its own when collectionWrapping is set; other arrays and values become columns. With
	 * addExtractLabel the node is labelled with its full path.
	 */
	public static FieldPath createField(FieldPath parent, FieldNode node, boolean addExtractLabel, boolean arrayPathMode,
		boolean collectionWrapping)
	{
		FieldPath field;
		if (node instanceof ObjectField object)
		{
			ExportFieldList fields = new ExportFieldList();
			field = new FieldPath(parent, node.getName(), fields);
			addChildren(field, fields, object.getChildren(), addExtractLabel, arrayPathMode, collectionWrapping);
		}
		else if (node instanceof ArrayField array && containsDocuments(array))
		{
			ExportFieldList fields = new ExportFieldList();
			// With collection wrapping, the list is wrapped so that isSeparateTable reports true,
			// yet getType still returns the same list that is filled below.
			field = new FieldPath(parent, node.getName(), collectionWrapping ? new TableFields(fields) : fields);
			FieldPath owner = field;
			ExportFieldList target = fields;
			// In array path mode, the element fields sit one level lower under an "[]" node,
			// giving paths like "tags.[].name"; otherwise they are added directly to the array's
			// node.
			if (arrayPathMode)
			{
				ExportFieldList elementFields = new ExportFieldList();
				FieldPath element = new FieldPath(field, ARRAY_ELEMENT, elementFields);
				fields.add(element);
				owner = element;
				target = elementFields;
			}
			for (FieldNode element : (List<FieldNode>) array.getChildren())
			{
				// The fields of all document elements are merged into one list, and non-document
				// elements of a mixed array are skipped.
				if (element instanceof ObjectField object)
					addChildren(owner, target, object.getChildren(), addExtractLabel, arrayPathMode, collectionWrapping);
			}
		}
		else
		{
			field = new FieldPath(parent, node.getName(), node.getFieldType());
		}
		if (addExtractLabel)
			field.label = field.getPath();
		return field;
	}

	private static boolean containsDocuments(ArrayField array)
	{
		// One document element is enough for the whole array to be treated as an array of
		// documents.
		for (FieldNode element : (List<FieldNode>) array.getChildren())
		{
			if (element instanceof ObjectField)
				return true;
		}
		return false;
	}

	/**
	 * Adds one field per child; children of several sampled documents with the same name are merged.
	 */
	private static void addChildren(FieldPath owner, ExportFieldList fields, List<FieldNode> children, boolean addExtractLabel,
		boolean arrayPathMode, boolean collectionWrapping)
	{
		for (FieldNode child : children)
		{
			// A new name adds a node. A repeated name only adds to that node when both are
			// documents, recursing into the existing list; otherwise the first sample's node is
			// kept as it is.
			Object existing = fields.find(child.getName());
			if (existing == null)
				fields.add(createField(owner, child, addExtractLabel, arrayPathMode, collectionWrapping));
			else if (child instanceof ObjectField object && existing instanceof FieldPath field
				&& field.getType() instanceof ExportFieldList merged)
				addChildren(field, merged, object.getChildren(), addExtractLabel, arrayPathMode, collectionWrapping);
		}
	}

	public FieldPath getParent()
	{
		return parent;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * ExportFieldList for tables and embedded documents, the values' field type for columns.
	 */
	public Object getType()
	{
		return type instanceof TableFields table ? table.fields : type;
	}

	/**
	 * True when this node is exported as a table of its own (an array of documents with collection wrapping).
	 */
	public boolean isSeparateTable()
	{
		return type instanceof TableFields;
	}

	/**
	 * Dotted path from the root's children, e.g. "address.city"; the root itself has its name.
	 */
	public String getPath()
	{
		// The root's name never appears in child paths: a root "orders" with a child "address" and
		// a grandchild "city" gives "address" and "address.city".
		if (parent == null)
			return name;
		if (parent.parent == null)
			return name;
		return parent.getPath() + "." + name;
	}

	/**
	 * The label shown for the node: its full path when created with addExtractLabel, otherwise its name.
	 */
	public String getLabel()
	{
		return label != null ? label : name;
	}

	@Override
	public String toString()
	{
		return getPath();
	}

	private record TableFields(ExportFieldList fields)
	{
	}
}
