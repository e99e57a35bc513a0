/*
 * Exposes a task's completion flag and its processed and total counters, so a progress display can
 * poll them.
 */
package app.utils.docsview;

/**
 * Work that counts how much it has done.
 */
public interface ProgressWorker {

  boolean isFinished();

  /** True once the counters mean something. */
  boolean hasProgress();

  long getProcessed();

  /** The total to do, or a negative value when unknown. */
  long getTotal();
}
