/*
 * Creates operations whose work runs in the caller rather than through the model's executor. The
 * Builder collects the title, details and optional progress and message forwards, and start lists
 * the operation and marks it running. The caller then drives the returned operation through
 * onProgress, setMessage, finish or fail.
 */
package t3.utils.operations;

import java.util.List;
import java.util.function.Function;

import t3.utils.docsview.ProgressSink;

/**
 * Starts operations that views run in the background and lists them in the Operations pane.
 */
public class OperationManager {

    private final OperationsModel model;

    public OperationManager(OperationsModel model) {
        this.model = model;
    }

    /**
     * Called when a view that started operations is disposed. Its operations stay listed until
     * they end, so they can still be followed and cancelled in the Operations pane.
     */
    public void unregister(Object owner) {
        // operations outlive their view by design
    }

    public Builder newOperation() {
        return new Builder();
    }

    /** Describes an operation to start. */
    public final class Builder {
        private ProgressSink sink;
        private Function<String, ?> onMessage;
        /**
         * Defaults used when the caller sets nothing: a generic title and no details, which leaves
         * the subtitle unset.
         */
        private String title = "Operation";
        private ProgressPlacement placement = ProgressPlacement.ADD_PROGRESS_AT_END;
        private List<String> details = List.of();

        /** Also reports the operation's progress to this sink (e.g. the view that started it). */
        public Builder sink(ProgressSink sink) {
            this.sink = sink;
            return this;
        }

        /** Receives the messages of the operation, e.g. to show them as notifications. */
        public Builder onMessage(Function onMessage) {
            this.onMessage = onMessage;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder placement(ProgressPlacement placement) {
            this.placement = placement;
            return this;
        }

        /** Lines describing the operation (source, target ...). */
        public Builder details(List details) {
            this.details = details;
            return this;
        }

        /** Lists the operation and marks it running. */
        public Operation start() {
            ProgressSink forward = sink;
            Function<String, ?> messages = onMessage;
            // A null payload makes getPayload return null, so nothing here runs any work; the
            // anonymous subclass only adds forwarding to the sink and to the message function.
            Operation operation = new Operation(title, null) {
                @Override
                public void onProgress(long done, long total) {
                    super.onProgress(done, total);
                    // Forwards after the operation's own update; the identity check stops an
                    // operation that is its own sink from recursing without end.
                    if (forward != null && forward != this) {
                        forward.onProgress(done, total);
                    }
                }

                @Override
                public void setMessage(String message) {
                    super.setMessage(message);
                    if (messages != null && message != null) {
                        // The function's return value is ignored, and null messages are not
                        // forwarded.
                        messages.apply(message);
                    }
                }
            };
            if (!details.isEmpty()) {
                // Joins the details into one line, so ["source db", "target db"] becomes "source
                // db, target db". No model is attached yet, so no change event fires.
                operation.setSubtitle(String.join(", ", details));
            }
            // The pane lists operations in the order they start.
            model.add(operation);
            // Started after it is added, so the RUNNING change reaches the model's listeners and
            // views.
            operation.start();
            return operation;
        }
    }
}
