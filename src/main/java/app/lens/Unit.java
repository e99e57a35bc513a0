package app.lens;

/**
 * One planned task that is sent to the task server; its code names it in messages.
 */
public interface Unit
{
    /** The task name, e.g. {@code "Export shop.orders"}. */
    String code();
}
