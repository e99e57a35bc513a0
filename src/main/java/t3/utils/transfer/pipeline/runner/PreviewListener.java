/*
 * Passes a handler for a throwable straight to PreviewCallback, which gives
 * PreviewRunner.setListener a callback of its own type.
 */
package t3.utils.transfer.pipeline.runner;

import java.util.function.Consumer;

import t3.utils.data.preview.runner.PreviewCallback;

/**
 * Hands the end of a collection preview run to its handler on the UI thread.
 */
public class PreviewListener extends PreviewCallback {

    public PreviewListener(Consumer<Throwable> handler) {
        super(handler);
    }
}
