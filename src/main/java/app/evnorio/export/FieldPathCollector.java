/*
 * Gathers the set of leaf field paths present on either side of one or more document pairs.
 * collectFieldPaths converts two BSON documents to field trees and passes them as one pair to
 * collectFromPairs. That method walks each tree with an explicit stack.
 */
package app.evnorio.export;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;

import t3.utils.command.CommandBuilder;
import t3.utils.bson.TextExtractor;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;

public class FieldPathCollector {
	
	public FieldPathCollector() {
		
	}
	
	public Set collectFieldPaths(final Document source, final Document target) {
		final TextExtractor converter = new TextExtractor();
		final List tempList = new ArrayList<>();

		final DocumentField srcDocument = CommandBuilder.fromDocument(source);
		// The root is renamed to the document's _id display text only when conversion produced a
		// tree.
		if(srcDocument != null) {
			srcDocument.setName(converter.toDisplayString(source.get("_id")));
		}

		final DocumentField tgtDocument = CommandBuilder.fromDocument(target);
		if(tgtDocument != null) {
			tgtDocument.setName(converter.toDisplayString(target.get("_id")));
		}

		tempList.add(new Pair(srcDocument, tgtDocument));
		return collectFromPairs(tempList);
	}
	
	public Set collectFromPairs(final List pairList) {
		// A LinkedHashSet keeps each path once in first-seen order, so a path present on both
		// sides appears a single time.
		final Set set = new LinkedHashSet<>();

		for(final Pair pair : (List<Pair>) pairList) {
			final DocumentField src = (DocumentField)pair.getFirst();
			final DocumentField tgt = (DocumentField)pair.getSecond();

			collectPaths(set, src);
			collectPaths(set, tgt);
		}

		return set;
	}
	
	private void collectPaths(final Set set, final DocumentField field) {
		if(field == null) {
			return;
		}
		final Deque stack = new ArrayDeque<>();
		stack.push(field);
		while(!stack.isEmpty()) {
			final FieldNode current = (FieldNode) stack.pop();
			// Document, array and object nodes are expanded instead of recorded, so only leaf
			// paths end up in the set; children are pushed in order and therefore popped last to
			// first.
			if(current.getFieldType().equals(FieldType.DOCUMENT) ||
					current.getFieldType().equals(FieldType.ARRAY) ||
					current.getFieldType().equals(FieldType.OBJECT)) {
				for(final FieldNode child : (List<FieldNode>) current.getChildren()) {
					stack.push(child);
				}
			} else {
				final String path = current.getPath();
				if(!set.contains(path)) {
					set.add(path);
				}
			}
		}
	}

}
