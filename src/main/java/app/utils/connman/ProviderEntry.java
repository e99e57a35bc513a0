/*
 * Defines a pluggable handler the connection manager consults for each shared resource: it tests
 * whether it supports the resource, supplies its icon, and carries out the open action in a given
 * shell.
 */
package app.utils.connman;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

import sharing.QueryResource;

/**
 * A handler the connection manager asks about each shared resource: whether it handles it, the
 * icon to show, and what to do when the user opens it (instead of connecting).
 */
public interface ProviderEntry {

    boolean supports(QueryResource resource);

    Image getImage(QueryResource resource);

    void handle(Shell shell, QueryResource resource);
}
