/*
 * A ParseNode that also keeps an IndexArgumentsContext token, printing as its name followed by the
 * token text in square brackets.
 */
package t3.utils.completion;

import t3.utils.script.parser.javascript.IndexArgumentsContext;

public class ParsedNode extends ParseNode {
	
	private IndexArgumentsContext token;

	public ParsedNode(String name, int position, ParseNode parent, IndexArgumentsContext token) {
		super(name, position, parent);
		
		this.token = token;
	}

	public IndexArgumentsContext getParseToken() {
		return token;
	}
	
	@Override
	public String toString() {
		return getName() + "[" + token.getText() + "]";
	}

}
