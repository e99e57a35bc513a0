/*
 * Plain enum of five completion context kinds, with no data or behavior.
 */
package t3.utils.completion;

public enum CompletionContextKind {
    Expression,
    Identifier,
    MemberIndexAccess,
    DatabaseGetSiblingOrSisterDB,
    DatabaseGetCollection
}
