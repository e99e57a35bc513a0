/*
 * A ParseNode that keeps a CallArgumentsContext token and prints as its name with the token text
 * appended directly.
 */
package t3.utils.completion;

import t3.utils.script.parser.javascript.CallArgumentsContext;

public class TokenNode extends ParseNode {

    private CallArgumentsContext token;

    public TokenNode(String kind, int position, ParseNode parent, CallArgumentsContext token) {
        super(kind, position, parent);

        this.token = token;
    }

    public CallArgumentsContext getToken() {
        return token;
    }

    @Override
    public String toString() {
        return getName() + token.getText();
    }
}
