/*
 * Fetches one document per side for a diff row and turns the pair into field trees wrapped in a
 * DiffResult. Callers run loadPair first. It queries each connection by the row's key and stored
 * filter. The resulting PairStatus then goes to buildPair, which picks matched, source-only or
 * target-only handling and records the outcome on the row. The options given at construction are
 * passed on to field resolution, and the text converter names tree roots after their keys.
 */
package app.evnorio;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.compare.FieldResolver;
import t3.compare.ui.result.DiffResult;
import t3.compare.ui.result.PairStatus;
import app.diff.row.DiffRow;
import t3.utils.command.CommandBuilder;
import t3.utils.bson.TextExtractor;
import t3.utils.shell.json.parser.JsonParser2;
import app.utils.connman.Connection;
import app.utils.document.DocumentField;
import app.utils.document.SyncState;
import t3.utils.parsing.JsonParseException2;

public class DocPairBuilder {
	
	private final TextExtractor converter = new TextExtractor();
	
	private final DiffRowBase options;
	
	public DocPairBuilder(final DiffRowBase options) {
		this.options = options;
	}
	
	public PairStatus loadPair(final DiffRow key, final Connection sourceConnection, 
			final Connection targetConnection) {
		Document source = loadDocument(key.getSourceValue(), key.getSourceInfo(), sourceConnection);
		Document target = loadDocument(key.getTargetValue(), key.getTargetInfo(), targetConnection);
		return new PairStatus(source, target);
	}
	
	/**
	 * Returns null when the pair is neither matched nor one-sided; otherwise the row's diff type
	 * is updated as a side effect. A matched pair counts as IDENTICAL only when the source root's
	 * comparison is IDENTICAL after resolution, and as DIFFERING in every other case, including a
	 * null source tree.
	 */
	public DiffResult buildPair(final PairStatus pair, final DiffRow key, final FieldFilters fieldFilters) {
		DiffResult docPair = null;
		if(pair.isMatched()) {
			// build doc pair
			docPair = loadMatchedPair(key.getSourceValue(), key.getTargetValue(), pair, fieldFilters);
			
			// set status
			if(docPair.getSource() == null) {
				key.setDiffType(SyncState.DIFFERING);
			} else {
				if(docPair.getSource().getComparison() == SyncState.IDENTICAL) {
					key.setDiffType(SyncState.IDENTICAL);
				} else {
					key.setDiffType(SyncState.DIFFERING);
				}
			}
			
		} else if(pair.isSourceOnly()) {
			docPair = missingPair(key.getSourceValue(), pair.getSource(), 
					SyncState.SOURCE_ONLY_SOURCE_SIDE, 
					SyncState.SOURCE_ONLY_TARGET_SIDE, "No target document matched");
			key.setDiffType(SyncState.SOURCE_ONLY);
			
		} else if(pair.isTargetOnly()) {
			docPair = missingPair(key.getTargetValue(), pair.getTarget(), 
					SyncState.TARGET_ONLY_TARGET_SIDE, 
					SyncState.TARGET_ONLY_SOURCE_SIDE, "No source document matched");
			key.setDiffType(SyncState.TARGET_ONLY);
		}
		if(docPair != null) {
			docPair.prepareSource();
			docPair.prepareTarget();
		}
		
		return docPair;
	}
	
	/**
	 * Each root is set as the other's owner before resolution, so both trees are linked to their
	 * counterpart while FieldResolver works through them with the filters.
	 */
	private DiffResult loadMatchedPair(final Object sourceKey, final Object targetKey,
			final PairStatus pair, final FieldFilters fieldFilters) {
		final DocumentField sourceField = toFieldTree(sourceKey, pair.getSource());
		final DocumentField targetField = toFieldTree(targetKey, pair.getTarget());
		sourceField.setOwner(targetField);
		targetField.setOwner(sourceField);
		new FieldResolver(options).resolveFields(sourceField, targetField, fieldFilters);
		return new DiffResult(sourceField, targetField);
	}
	
	public Document loadDocument(final Object key, final DiffRecord meta, final Connection connection) {
		Document filter = null;
		try {
			filter = CommandBuilder.toDocument(new JsonParser2().parse(meta.getFilterQuery(), false));
		} catch (JsonParseException2 e) {
			Logger.warn(e, "Unable to parse filter query '"+meta.getFilterQuery());
			return null;
		}
		// The row's key is written as _id after parsing, so it replaces any _id the stored filter
		// query held and the lookup targets that key.
		filter.put("_id", key);
		
		try {
			MongoDatabase db = connection.getDatabase(meta.getDatabaseName());
			MongoCollection<Document> coll = db.getCollection(meta.getCollectionName());
			// find(...).first() yields null when nothing matches; read failures are logged and
			// also return null, so null covers both a missing document and a failed read.
			return coll.find(filter).first();
			
		} catch (Exception e) {
			Logger.warn(e, "Unable to read document from db:\n"+
					meta.getFilterQuery());
			return null;
		}
	}
	
	private DocumentField toFieldTree(final Object key, final Document doc) {
		DocumentField root;
		// A missing document still gets a root node, a placeholder naming the absent key, so the
		// other side has a counterpart to link to.
		if(doc == null) {
			root = new DocumentField("'"+key+"' not present", "_id");
		} else {
			root = CommandBuilder.fromDocument(doc);
			root.setName(converter.toDisplayString(key));
		}
		return root;
	}
	
	private DiffResult missingPair(final Object missingKey, final Document present, final SyncState left,
			final SyncState right, final String message) {
		final DocumentField fieldLeft = toFieldTree(missingKey, present);
		fieldLeft.setComparison(left);
		
		final DocumentField fieldRight = new DocumentField(message, "_id");
		fieldRight.setComparison(right);
		
		fieldLeft.setOwner(fieldRight);
		fieldRight.setOwner(fieldLeft);
		
		// Only the source-only call passes SOURCE_ONLY_SOURCE_SIDE as left, so the present tree
		// takes the source slot; for target-only the order flips and the message node takes the
		// source slot.
		if(SyncState.SOURCE_ONLY_SOURCE_SIDE.equals(left)) {
			return new DiffResult(fieldLeft, fieldRight);
			
		} else {
			return new DiffResult(fieldRight, fieldLeft);
		}
	}

}
