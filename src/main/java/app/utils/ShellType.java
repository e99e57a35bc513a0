/*
 * Two constants that tell the shell kinds apart; the enum carries no data or behaviour.
 */
package app.utils;

/**
 * The kind of MongoDB shell a session runs: the current mongosh or the legacy mongo shell.
 */
public enum ShellType {
    MONGOSH,
    MONGO
}
