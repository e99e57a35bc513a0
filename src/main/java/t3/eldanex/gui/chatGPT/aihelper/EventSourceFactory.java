/*
 * Creates the event executor's threads as daemon threads, so a pending title never keeps the JVM
 * running; they are numbered ai-helper-events-1, -2 and so on.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the daemon threads on which conversation events (such as title updates) are worked out.
 */
final class EventSourceFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "ai-helper-events-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
