/*
 * Plain enum of scan states: code, two comment forms, and quoted strings by quote and termination.
 */
package t3.utils.completion;

public enum ScanState {
    Unknown,
    Code,
    SingleLineComment,
    MultiLineComment,
    TerminatedSingleQuoteStringLiteral,
    UnterminatedSingleQuoteStringLiteral,
    TerminatedDoubleQuoteStringLiteral,
    UnterminatedDoubleQuoteStringLiteral
}
