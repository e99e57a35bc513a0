package app.utils;

import t3.utils.docsview.ProgressSink;

/**
 * A view that shows the progress of the operations it starts.
 */
public interface ProgressReporter extends ProgressSink
{
}
