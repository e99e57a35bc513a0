/*
 * Default methods give every implementor working services, so an implementor overrides only what
 * it replaces.
 */
package t3.utils.app;

import app.utils.JsonFormatter;
import app.utils.docsview.DocumentOperations;
import app.utils.docsview.QueryRequest;
import t3.utils.io.exchange.ExchangeRunner;

/**
 * The application services a documents view uses: value formatting, its document operations,
 * running exchanges (copy, import) and cancelling requests. The defaults are the standard
 * services; the application window may provide its own.
 */
public interface AppProxy {

    default JsonFormatter getJsonFormatter() {
        // Returns a new formatter on every call.
        return new JsonFormatter();
    }

    default DocumentOperations.Factory getDocumentOperationsFactory() {
        // The factory builds each DocumentOperations through its constructor.
        return DocumentOperations::new;
    }

    default ExchangeRunner getExchangeRunner() {
        // Returns a new runner on every call.
        return new ExchangeRunner();
    }

    /** Cancels a running request; null is ignored. */
    default void cancel(QueryRequest request) {
        if (request != null) {
            request.cancel();
        }
    }
}
