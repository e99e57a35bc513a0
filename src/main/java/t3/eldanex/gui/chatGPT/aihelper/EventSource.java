/*
 * Runs conversation background work on one thread made by the factory, and computes titles from
 * questions. Submitted tasks run one at a time in the order they were submitted. After close,
 * submit drops tasks without an error, and shutdownNow interrupts the task that is running.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.pmw.tinylog.Logger;

/**
 * Works out conversation events in the background: the title of a conversation from its first question.
 */
final class EventSource {
    private final ExecutorService executor;
    private final Supplier<String> model;

    EventSource(EventSourceFactory factory, Supplier<String> model) {
        this.executor = Executors.newSingleThreadExecutor(factory);
        this.model = model;
    }

    /** The title for a conversation that starts with the question. */
    String titleFor(String question) {
        // The model supplier is read on every call, but only for the trace message; the title
        // itself comes from the question alone.
        Logger.trace("Titling a conversation (model {})", model.get());
        return TitleFormatter.formatTitle(question);
    }

    void submit(Runnable task) {
        if (!executor.isShutdown()) {
            executor.execute(task);
        }
    }

    void close() {
        executor.shutdownNow();
    }
}
