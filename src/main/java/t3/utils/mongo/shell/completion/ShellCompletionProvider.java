/*
 * Hands a shell session to the completion source, which draws database, collection and field names
 * from that session, and switches the source on at construction so no further call is needed
 * before use.
 */
package t3.utils.mongo.shell.completion;

import t3.utils.completion.MongoShellCompletionSource;
import t3.utils.shell.session.ServerConnection;

/**
 * The completion source of an IntelliShell tab: database, collection and field names asked from
 * the tab's own shell session, with sampling of documents turned on.
 */
public class ShellCompletionProvider extends MongoShellCompletionSource {

    public ShellCompletionProvider(ServerConnection shell) {
        super(shell);
        setEnabled(true);
    }
}
