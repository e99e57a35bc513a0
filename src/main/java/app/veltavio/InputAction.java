/*
 * An unchecked exception, so converter methods can raise it without declaring it and
 * DocumentMapper can catch it per field.
 */
package app.veltavio;

/**
 * Thrown by a converter asked to convert from a value type it does not accept.
 */
public class InputAction extends UnsupportedOperationException
{
  private static final long serialVersionUID = 1L;

  public InputAction()
  {
    super("This conversion is not supported.");
  }
}
