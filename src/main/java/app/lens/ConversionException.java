package app.lens;

/**
 * Exception carrying only a message, without a stack trace or suppressed exceptions.
 */
final class ConversionException extends Exception
{
  ConversionException(final String message)
  {
    // The cause is null, and both suppression and the writable stack trace are switched off.
    super(message, null, false, false);
  }
}
