package app.eldanex.gui;

import static t3.utils.swt.SwtUtils.runAsync;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.chatGPT.AiHelperRequest;

/** Thread-safe holder for AI helper prompt listeners. */
final class AiPromptNotifier {

	/**
	 * Every access synchronizes on this list itself.
	 */
	private final List<Consumer<AiHelperRequest>> listeners = new ArrayList<>();


	/** Add a listener to receive prompts. */
	void addListener(Consumer<AiHelperRequest> consumer) {
		synchronized (listeners) {
			listeners.add(consumer);
		}
	}


	/** Remove a previously added listener. */
	void removeListener(Consumer<AiHelperRequest> consumer) {
		synchronized (listeners) {
			listeners.remove(consumer);
		}
	}


	/** Notifies the listeners asynchronously. */
	void notifyListenersAsync(AiHelperRequest request) {
		runAsync(() -> notifyListeners(request));
	}


	/** Notify registered listeners with the AI helper request. */
	void notifyListeners(AiHelperRequest request) {
		List<Consumer<AiHelperRequest>> copy;
		synchronized (listeners) {
			// Takes a snapshot so listeners can add or remove themselves while being notified, and
			// so no lock is held while they run.
			copy = new ArrayList<>(listeners);
		}

		for (var consumer : copy) {
			try {
				consumer.accept(request);
			} catch (Throwable t) {
				Logger.error(t, "Error notifying AI prompt listener");
			}
		}
	}

}
