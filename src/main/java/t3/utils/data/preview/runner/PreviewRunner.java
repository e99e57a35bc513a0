/*
 * run asks the sample source for documents, forwards each one to the MaskerState while the run is
 * not cancelled, and then reports the outcome through the callback. The flags are volatile because
 * run executes on another thread while the UI thread polls isStarted, isDone and isCancelled and
 * calls cancel.
 */
package t3.utils.data.preview.runner;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskerState;
import t3.utils.data.preview.input.DocumentSampleReader;

/**
 * Reads the sample documents of an output preview off the UI thread, masks them and hands them
 * to the preview's output; the callback hears when the run ended (or failed). Can be cancelled.
 */
public class PreviewRunner implements Runnable {

    /** Where a preview takes its sample documents from. */
    public interface SampleSource {
        void read(Consumer<Document> sink, BooleanSupplier cancelled) throws Exception;
    }

    private final SampleSource source;
    private final MaskerState state;
    private volatile PreviewCallback callback;
    private volatile boolean started;
    private volatile boolean done;
    private volatile boolean cancelled;

    public PreviewRunner(DocumentSampleReader reader, MaskerState state) {
        this((SampleSource) reader, state);
    }

    protected PreviewRunner(SampleSource source, MaskerState state) {
        this.source = source;
        this.state = state;
    }

    public void setCallback(PreviewCallback callback) {
        this.callback = callback;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Stops the run; the callback is not called any more. */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        started = true;
        Throwable error = null;
        try {
            source.read(document -> {
                // This is checked for every document as well as in the source's cancel supplier,
                // so a document that was already being read when cancel was set is not passed on.
                if (!cancelled) {
                    state.accept(document);
                }
            }, () -> cancelled);
        } catch (Exception | LinkageError e) {
            Logger.debug(e, "Preview failed");
            error = e;
        } finally {
            // done is set even after a failure, and before the callback runs.
            done = true;
        }
        // The callback is read once into a local, so the value that was checked is the same one
        // that gets called.
        PreviewCallback current = callback;
        if (!cancelled && current != null) {
            current.finished(error);
        }
    }
}
