/*
 * Field-level hooks for an XStream converter: writeFields emits an object's fields as child nodes,
 * and readField is called once per child node while reading, returning false for a node it doesn't
 * handle.
 */
package app.utils;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Writes the fields of an object as XML child nodes and reads them back one node at a time.
 *
 * @param <T> the object type
 */
public interface ElementConverter<T>
{
	void writeFields(T object, HierarchicalStreamWriter writer, MarshallingContext context);

	/**
	 * Reads one child node.
	 *
	 * @param field the node's name
	 * @return false when the node is not handled by this converter
	 */
	boolean readField(T object, String field, HierarchicalStreamReader reader, UnmarshallingContext context);
}
