/*
 * Holds the fixed list of embedding model identifiers that auto-embed vector search indexes can
 * offer.
 */
package t3.search.index.model;

import java.util.List;

/**
 * The embedding models an auto-embed vector search index can use to embed a text field (Voyage AI models
 * served by MongoDB); the first is the default.
 */
public final class EmbeddingModels {

    /**
     * List.of makes the list unmodifiable and keeps this order, so the first entry stays the
     * default.
     */
    public static final List<String> MODELS = List.of("voyage-4", "voyage-4-lite", "voyage-4-large", "voyage-3.5",
            "voyage-3.5-lite", "voyage-3-large", "voyage-code-3");

    private EmbeddingModels() {
    }
}
