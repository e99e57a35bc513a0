/*
 * Persisted state of a value range editor, type "ValueRangeInput" at version 2, restored by the
 * ValueRangeEditor deserialization constructor. The getters read "input.type", "input.from" and
 * "input.to". The type is stored as an Integer Mongo type id and turned back into a FieldType.
 */
package app.utils;

import java.util.Map;

import app.utils.document.FieldType;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

public class ValueRangeInputDescriptor extends TabDescriptorBase
{
	public ValueRangeInputDescriptor()
	{
	}

	public ValueRangeInputDescriptor(Map properties)
	{
		super(properties);
	}

	@Override
	public int getVersion()
	{
		return 2;
	}

	@Override
	public String getType()
	{
		return "ValueRangeInput";
	}

	public ValueRangeEditor create(ComponentParams params)
	{
		return new ValueRangeEditor(this, params);
	}

	/* Convenience Getters */

	final FieldType getFieldType()
	{
		return FieldType.fromMongoTypeId((Integer)get("input.type"));
	}

	final Object getFrom()
	{
		return get("input.from");
	}

	final Object getTo()
	{
		return get("input.to");
	}

	@Override
	public Persistable createComponent(ComponentParams params)
	{
		return create(params);
	}
}
