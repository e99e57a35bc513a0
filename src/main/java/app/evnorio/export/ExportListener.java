/*
 * Callbacks an export task fires on progress, completion, cancellation and errors.
 */
package app.evnorio.export;

public interface ExportListener {
	
	public void onFinished();

	public void onCancelled();

	public void onError(final Throwable ex);

	public void update();

}
