/*
 * Pairs a field name with the way it is matched against field paths. A null match type becomes
 * EXACT_PATH both in the constructor and in fromMap. toMap and fromMap convert to and from a map
 * with string keys, storing the enum by its name.
 */
package app.evnorio;

import java.util.HashMap;
import java.util.Map;

import t3.compare.model.MatchType;

/**
 * One field named in a comparison's match, ignored or compared fields, with how its name is matched against field
 * paths.
 */
public class FieldFilter
{
	public String fieldName;
	public MatchType matchType;

	public FieldFilter(String fieldName, MatchType matchType)
	{
		this.fieldName = fieldName;
		// Defaulting here means objects built through either constructor or fromMap never start
		// with a null match type.
		this.matchType = matchType == null ? MatchType.EXACT_PATH : matchType;
	}

	public FieldFilter(FieldFilter other)
	{
		this(other.fieldName, other.matchType);
	}

	public Map toMap()
	{
		Map map = new HashMap();
		map.put("fieldName", fieldName);
		map.put("matchType", matchType.name());
		return map;
	}

	public static FieldFilter fromMap(Map map)
	{
		Object type = map.get("matchType");
		// MatchType.valueOf throws IllegalArgumentException for a stored name that is not a
		// constant; a missing "matchType" key falls back to EXACT_PATH.
		return new FieldFilter((String) map.get("fieldName"), type == null ? MatchType.EXACT_PATH : MatchType.valueOf(type.toString()));
	}

	@Override
	public String toString()
	{
		return fieldName;
	}
}
