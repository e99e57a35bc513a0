/*
 * A kind of InputAction, so code catching InputAction handles it too.
 */
package app.veltavio;

/**
 * Text that is not a valid regular expression was to become a regex value.
 */
public class InvalidPatternException extends InputAction {

    private static final long serialVersionUID = 1L;
}
