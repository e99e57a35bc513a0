package t3.utils.completion;

import t3.utils.shell.lexer.tokens.OptionsPanelBase;

/**
 * Parse node holding a lexer token.
 */
public class TokenNode extends ParseNode {

    private OptionsPanelBase token;

    public TokenNode(String kind, int position, ParseNode parent, OptionsPanelBase token) {
        super(kind, position, parent);

        this.token = token;
    }

    public OptionsPanelBase getToken() {
        return token;
    }

    @Override
    public String toString() {
        // The name is followed by the token text with no separator. The token must not be null.
        return getName() + token.getText();
    }
}
