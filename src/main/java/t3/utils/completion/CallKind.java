package t3.utils.completion;

/**
 * Set by CompletionToken.getCompletionTarget from the open type that follows the call token.
 */
public enum CallKind {
	/**
	 * A function call, i.e. using parentheses, e.g.
	 * 
	 *   db.getSiblingDB('acme')...
	 */
	FunctionCall,
	
	/**
	 * A call to dereference the content of an array,
	 * using square brackets, e.g.
	 * 
	 *   db.getCollectionNames()[0]...
	 */
	IndexAccess
}
