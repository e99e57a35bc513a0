/*
 * Wraps a Runnable as an Exportable: run delegates to it, canRun and canCancel always return true,
 * and cancel does nothing.
 */
package app.utils.docsview;

class SimpleExportable implements Exportable {
  final Runnable          runnable;

  SimpleExportable(final Runnable runnable) {
    this.runnable = runnable;
  }

  @Override
  public void run() {
    this.runnable.run();
  }

  @Override
  public boolean canRun() {
    return true;
  }

  @Override
  public boolean canCancel() {
    return true;
  }

  @Override
  public void cancel() {}
}
