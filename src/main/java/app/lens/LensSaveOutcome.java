/*
 * Save result that can only be a NullConvertedQuery, ConvertedText or ConversionError.
 */
package app.lens;

sealed interface LensSaveOutcome permits NullConvertedQuery, ConvertedText, ConversionError {
}
