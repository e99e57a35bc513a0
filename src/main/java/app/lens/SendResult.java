package app.lens;

/**
 * 3T Lens's reported result for one sent unit.
 *
 * @see SendSuccess
 * @see SendFailure
 */
public sealed interface SendResult permits SendSuccess, SendFailure
{
}
