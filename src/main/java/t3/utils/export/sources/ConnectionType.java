/*
 * Stored by name in a source's map and used to choose the class when the source is rebuilt.
 */
package t3.utils.export.sources;

/**
 * The level a connection source points at: a whole server connection, or one database of it.
 */
public enum ConnectionType {
    SERVER,
    DATABASE
}
