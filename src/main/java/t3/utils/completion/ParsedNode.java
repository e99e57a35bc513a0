package t3.utils.completion;

import t3.utils.shell.lexer.tokens.ParseToken;

/**
 * Parse node that keeps the lexer token it was built from.
 */
public class ParsedNode extends ParseNode {
	
	private ParseToken token;

	public ParsedNode(String name, int position, ParseNode parent, ParseToken token) {
		super(name, position, parent);
		
		this.token = token;
	}

	public ParseToken getParseToken() {
		return token;
	}
	
	@Override
	public String toString() {
		// Prints as name[tokenText]; token must not be null.
		return getName() + "[" + token.getText() + "]";
	}

}
