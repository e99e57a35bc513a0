/*
 * A ConnectionListener that ignores everything it is told: getName returns null, and each callback
 * returns at once, so messages, statuses and finish signals have no effect.
 */
package app.compare.ui;

import app.utils.connman.ConnectionListener;

class LogCallback implements ConnectionListener {

    LogCallback(final ComparisonTabView view) {
        this.tab = view;
    }

    final ComparisonTabView tab;

    @Override
    public String getName () {
    	return null;
    }

    @Override
    public void onComplete (final String message, final boolean error,
    		final Throwable throwable, final boolean writeToStdOut)
    {
    	return;
    }

    @Override
    public void onStatus (final String message) {
    	return;
    }

    @Override
    public void onFinish () {
    	return;
    }
}
