/*
 * Starts mongosh through ServerConnection with the connection string first, then --quiet and
 * --norc. The rc file chosen in the settings is loaded later by ServerConnection's start-up
 * script.
 */
package t3.utils.shell.session;

import java.util.List;

import app.utils.connman.Connection;
import t3.utils.shells.ShellSource;

/**
 * A session of mongosh. Its own ~/.mongoshrc.js is not read; a mongorc file chosen in the
 * settings is loaded instead.
 */
public class MongoshContext extends ServerConnection {

    public MongoshContext(Connection connection, String database, ShellSource source, String mongorcPath) {
        super(connection, database, source, mongorcPath);
    }

    @Override
    protected List<String> command(String executable, String uri) {
        return list(executable, uri, "--quiet", "--norc");
    }
}
