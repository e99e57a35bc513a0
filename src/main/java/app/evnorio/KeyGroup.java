/*
 * Pairs one group's field values with the sets of source and target document keys that fall under
 * them, and offers text and ambiguity summaries over such groups.
 */
package app.evnorio;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.util.Pair;

import t3.utils.bson.TextExtractor;
import t3.utils.text.EscapeUtil;

/**
 * Container for information about one group of documents on both
 * sides of connection.
 *
 */
public class KeyGroup {
	
	private Map values;
	private Set sourceKeys;
	private Set targetKeys;
	private TextExtractor converter = new TextExtractor();
	
	public KeyGroup(final Map fieldValues) {
		this.values = fieldValues;
		sourceKeys = new HashSet<>();
		targetKeys = new HashSet<>();
	}
	
	public Object getValue(final String field) {
		return values.get(field);
	}
	
	public Set getSourceKeys() {
		return sourceKeys;
	}
	
	public Set getTargetKeys() {
		return targetKeys;
	}
	
	/**
	 * First element of the Pair contains the field names,
	 * second contains the field values, each comma delimited.
	 */
	public Pair joinedEntries() {
		StringBuilder fn = new StringBuilder();
		StringBuilder fv = new StringBuilder();
		boolean first = true;
		// Names and values come out in the map's iteration order, each converted to display text
		// and escaped before joining.
		for(String key : (Set<String>) values.keySet()) {
			if(!first) {
				fn.append(", ");
				fv.append(", ");
			} else {
				first = false;
			}
			fn.append(EscapeUtil.ESCAPER.escape(converter.toDisplayString(key)));
			fv.append(EscapeUtil.ESCAPER.escape(converter.toDisplayString(values.get(key))));
		}
		return new Pair(fn.toString(), fv.toString());
	}
	
	/**
	 * Counts source keys only in groups with more than one target key, and target keys only in
	 * groups with more than one source key. A group with 2 source and 3 target keys adds 2 and 3;
	 * one with 1 source and 2 targets adds 1 to the source count only.
	 */
	public static Pair countAmbiguous(final Collection groups) {
		int countSource = 0;
		int countTarget = 0;
		for(KeyGroup doc : (Collection<KeyGroup>) groups) {
			if(doc.getTargetKeys().size() > 1) {
				countSource += doc.getSourceKeys().size();
			}
			if(doc.getSourceKeys().size() > 1) {
				countTarget += doc.getTargetKeys().size();
			}
		}
		return new Pair(countSource, countTarget);
	}

}
