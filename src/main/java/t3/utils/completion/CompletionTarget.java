/*
 * Holds what CompletionToken.getCompletionTarget finds: whether the call uses FunctionCall or
 * IndexAccess, the parse range of its owner, the argument index at the cursor, and the scope
 * points after the opening one.
 */
package t3.utils.completion;

import java.util.List;

public class CompletionTarget {
	private final CallKind kind;
	private final ParseNode range;
	/**
	 * Count of Comma points directly after the opening point, so it is the zero-based argument
	 * position.
	 */
	private final int argIndex;
	private final List<ScopeType> items;
	
	public CompletionTarget(CallKind kind, ParseNode range, int argIndex, List<ScopeType> items) {
		this.kind = kind;
		this.range = range;
		this.argIndex = argIndex;
		this.items = items;
	}
	
	public CallKind getKind() {
		return this.kind;
	}
	public ParseNode getRange() {
		return this.range;
	}
	public int getArgIndex() {
		return this.argIndex;
	}
	public List<ScopeType> getItems() {
		return this.items;
	}
}
