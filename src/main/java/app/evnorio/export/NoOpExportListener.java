/*
 * Default listener for CsvExportTask that ignores every event; it keeps a reference to the task it
 * was created for.
 */
package app.evnorio.export;

class NoOpExportListener implements ExportListener {

	final CsvExportTask task;

	NoOpExportListener(CsvExportTask task) {
		this.task = task;
	}

	@Override
	public void onFinished() {
	}

	@Override
	public void onCancelled() {
	}

	@Override
	public void onError(Throwable ex) {
	}

	@Override
	public void update() {
	}

}
