/*
 * Checked exception carrying a rejection reason, created without a cause, suppression or stack
 * trace.
 */
package app.lens;

final class ExportRejectedException extends Exception
{
    ExportRejectedException(String reason)
    {
        super(reason, null, false, false);
    }
}
