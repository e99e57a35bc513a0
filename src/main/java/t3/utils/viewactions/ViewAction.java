/*
 * Immutable holder of an action's name, the runnable to execute, and its checked flag.
 */
package t3.utils.viewactions;

final class ViewAction {
  public final String name;

  public final Runnable runnable;

  public final boolean checked;

  public ViewAction(final String name, final Runnable runnable,
      final boolean checked) {
    this.name = name;
    this.runnable = runnable;
    this.checked = checked;
  }
}
