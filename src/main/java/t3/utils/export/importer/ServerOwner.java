/*
 * Abstract holder whose subclasses supply the server entries through getServers.
 */
package t3.utils.export.importer;

import java.util.List;

import t3.utils.export.ServerEntry;

/**
 * Owner of a list of servers an import can read from.
 */
abstract class ServerOwner {

    abstract List<ServerEntry> getServers();
}
