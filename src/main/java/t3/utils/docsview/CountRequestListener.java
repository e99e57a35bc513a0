/*
 * Runnable handed to the count widget; running it calls host.runCount with INLINE, so the result
 * stays in the status bar.
 */
package t3.utils.docsview;

/**
 * The count widget's request: counts the documents of the current query inline.
 */
class CountRequestListener implements Runnable {

  private final DocumentsViewHost host;

  CountRequestListener(DocumentsViewHost host) {
    this.host = host;
  }

  @Override
  public void run() {
    host.runCount(CountPresentation.INLINE);
  }
}
