/*
 * Walks a list of diff rows and builds a DiffResult per row through DocPairBuilder, against one
 * source and one target connection. The pending iterator is shared state: it starts over all rows,
 * retrieveRange replaces it with an iterator over a slice, and hasMore and buildNextPair continue
 * from wherever it stands. cancel sets a volatile flag that retrieveRange checks before each row,
 * so another thread can stop a running range.
 */
package app.evnorio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.compare.ui.result.DiffResult;
import t3.compare.ui.result.PairStatus;
import app.diff.row.DiffRow;
import t3.utils.bson.compare.DocumentComparator;
import app.utils.connman.Connection;

public class DocPairRetriever {
	
	protected volatile boolean cancelled = false;
	
	protected final List keys;
	
	private final Connection sourceConnections;
	private final Connection targetConnections;
	private final FieldFilters fieldFilters;
	private final DiffRowBase options;
	
	private Iterator pending;
	
	public DocPairRetriever(final List fieldList, 
			final Connection sourceConnections, 
			final Connection targetConnections,
			final FieldFilters filterList,
			final DiffRowBase options) {
		this.keys = fieldList;
		this.sourceConnections = sourceConnections;
		this.targetConnections = targetConnections;
		this.fieldFilters = filterList;
		this.options = options;
		this.pending = keys.iterator();
	}
	
	protected DiffResult nextPair() {
		return buildNextPair();
	}
	
	public void cancel() {
		cancelled = true;
	}
	
	public boolean hasMore() {
		return pending.hasNext();
	}
	
	public DiffResult buildNextPair() {
		final DiffRow key = (DiffRow) pending.next();
		final DocPairBuilder builder = new DocPairBuilder(options);
		final PairStatus status = builder.loadPair(key, sourceConnections, targetConnections);
		// The pair is dropped as null when either loaded document's id no longer equals the row's
		// stored key, as judged by valuesDiffer.
		boolean docsChanged = 
				valuesDiffer(key.getSourceValue(), status.getSourceId()) ||
				valuesDiffer(key.getTargetValue(), status.getTargetId());
		if(docsChanged) {
			// the loaded documents no longer carry the row's keys
			return null;
		} else {
			return builder.buildPair(status, key, fieldFilters);
		}
	}
	
	/**
	 * Byte arrays are compared by content because array equals is identity; documents go through
	 * DocumentComparator with the configured options; anything else uses Objects.equals, where two
	 * nulls count as equal.
	 */
	private boolean valuesDiffer(final Object a, final Object b) {
		if(a instanceof byte[] && b instanceof byte[]) {
			return !Arrays.equals((byte[]) a, (byte[]) b);
			
		} else if (a instanceof Document && b instanceof Document) {
			return !DocumentComparator.documentsEqual((Document) a, (Document) b, options);
			
		} else {
			return !Objects.equals(a, b);
		}
	}
	
	public List retrieveRange(final int startFrom, final int numRows) {
		final List docPairs = new ArrayList<>();
		// The end index is clamped to the list size: with 10 rows, startFrom 8 and numRows 5 the
		// slice is rows 8 and 9. A startFrom beyond the size makes subList throw, and null results
		// for dropped rows are added to the list as they are.
		pending = keys.subList(startFrom, Math.min(startFrom + numRows, keys.size())).iterator();
		while(pending.hasNext()) {
			if(cancelled) {
				Logger.debug("DocPairRetriever interrupted");
				break;
			} else {
				docPairs.add(nextPair());				
			}
		}
		Logger.debug("DocPairRetriever finished");
		return docPairs;
	}
	
	public long totalCount() {
		return keys.size();
	}

}
