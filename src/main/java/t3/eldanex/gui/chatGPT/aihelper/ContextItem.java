package t3.eldanex.gui.chatGPT.aihelper;

/**
 * A piece of context attached to an AI helper prompt: a tab or a collection, with the connection,
 * database and collection it refers to. Equal items describe the same context.
 */
record ContextItem(ContextScope scope, String displayName, String connection, String database, String collection) {
}
