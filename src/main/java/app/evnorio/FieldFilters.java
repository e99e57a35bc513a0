/*
 * Holds an ordered list of FieldFilter entries and answers whether a field path is matched by any
 * of them. The list can be copied from another holder or list, round-tripped through plain maps
 * for storage, and edited by index or identity. registerConverters gives the list field an XStream
 * alias for XML serialization.
 */
package app.evnorio;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.pmw.tinylog.Logger;

import app.utils.document.FieldNode;
import t3.compare.model.MatchType;

public class FieldFilters implements Iterable<FieldFilter> {
	
	// looked up by name in registerConverters
	private List mu = new ArrayList<>();
	
	public FieldFilters() {
	
	}
	
	/**
	 * Null yields an empty holder; each entry is wrapped in a new FieldFilter through its copy
	 * constructor.
	 */
	public FieldFilters(final FieldFilters other) {
		if(other == null) {
			return;
		}
		for(FieldFilter filter : (Iterable<FieldFilter>) other) {
			add(new FieldFilter(filter));
		}
	}
	
	public FieldFilters(final List list) {
		if(list == null) {
			return;
		}
		for(FieldFilter filter : (List<FieldFilter>) list) {
			add(new FieldFilter(filter));
		}
	}
	
	public List getItems() {
		return mu;
	}
	
	public List toMaps() {
		List list = new ArrayList<>();
		for(FieldFilter filter : (List<FieldFilter>) mu) {
			list.add(filter.toMap());
		}
		return list;
	}
	
	public static FieldFilters fromMaps(final List list) {
		List filters = new ArrayList<>();
		for(Map map : (List<Map>) list) {
			 filters.add(FieldFilter.fromMap(map));
		}
		return new FieldFilters(filters);
	}
	
	public FieldFilter get(final int i) {
		return (FieldFilter) mu.get(i);
	}
	
	public void removeAt(final int i) {
		mu.remove(i);
	}
	
	public void add(final FieldFilter f) {
		mu.add(f);
	}
	
	public boolean isEmpty() {
		return mu.isEmpty();
	}
	
	public int size() {
		return mu.size();
	}
	
	public void clear() {
		mu.clear();
	}
	
	/**
	 * Removes only the first entry that is the same object, not one that is merely equal; nothing
	 * happens if none is found.
	 */
	public void remove(final Object obj) {
		for(int i = 0; i < mu.size(); i++) {
			if(mu.get(i) == obj) {
				mu.remove(i);
				break;
			}
		}
	}
	
	public boolean matchesField(final FieldNode field) {
		if(field == null) {
			return false;
		}
		return matchesPath(field.getPath());
	}
	
	/**
	 * Filters are tried in list order and the first match returns true. ANY_OCCURRENCE accepts the
	 * name as whole dot-separated segments anywhere in the path. For name "b", path "a.b.c"
	 * matches at index 2. In "a.bc", "b" is followed by 'c', so the search retries from index 3,
	 * finds nothing and moves to the next filter. Other match types need the whole path to equal
	 * the name.
	 */
	public boolean matchesPath(final String path) {
		filterLoop:
		for(FieldFilter filter : (List<FieldFilter>) mu) {
			if(filter.matchType == MatchType.ANY_OCCURRENCE) {
				// look for filter string anywhere in field path
				int start = -1;
				while(true) {
					start = path.indexOf(filter.fieldName, start+1);
					if(start == -1) {
						continue filterLoop;
					} else {
						// ensure that match is at beginning, at end,
						// OR delimited by "."
						boolean matched = 
								(start == 0 || path.charAt(start-1) == '.') &&
								(start + filter.fieldName.length() >= path.length() 
									|| path.charAt(start+filter.fieldName.length()) == '.');
						if(matched) {
							return true;
						}
					}
				}
				
			} else {
				// just compare entire field path to filter string
				if(filter.fieldName.equals(path)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public Iterator<FieldFilter> iterator() {
		return mu.iterator();
	}
	
	public static void registerConverters(final XStream xs) {
		try {
			// The field name is fetched by reflection so the alias follows the declared field; if
			// it is missing, the error is only logged and no alias is set.
			xs.aliasField("ey", FieldFilters.class, 
					FieldFilters.class.getDeclaredField("mu").getName());
		} catch (NoSuchFieldException e) {
			Logger.error(e, "Field not found");
		}
	}

}
