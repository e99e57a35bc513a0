package app.eldanex.gui;

/** A database and a collection (or view) in it, as looked up in the connection tree. */
record TargetSpec(String database, String collection) {
}
