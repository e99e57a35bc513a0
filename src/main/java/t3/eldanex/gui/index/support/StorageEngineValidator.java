/*
 * Checks only the shape of the storageEngine option: it must be a document, and each of its values
 * must itself be a document. Engine names and the settings inside them are not examined. The first
 * bad engine in key order gives the message.
 */
package t3.eldanex.gui.index.support;

import java.util.Optional;

import org.bson.Document;

import app.utils.document.DocumentField;
import t3.utils.command.CommandBuilder;

/**
 * Checks the storageEngine option: a document of engine names, each with a document of settings, e.g.
 * {"wiredTiger": {"configString": "block_compressor=zstd"}}.
 */
public final class StorageEngineValidator {

    private StorageEngineValidator() {
    }

    public static Optional<String> validate(DocumentField optionsField) {
        Document options = CommandBuilder.toDocument(optionsField);
        // A missing options document or a missing storageEngine key passes, since the option is
        // not required.
        if (options == null || !options.containsKey("storageEngine")) {
            return Optional.empty();
        }
        if (!(options.get("storageEngine") instanceof Document engines)) {
            return Optional.of("The storage engine option must be a document.");
        }
        for (String engine : engines.keySet()) {
            if (!(engines.get(engine) instanceof Document)) {
                return Optional.of("The settings of the storage engine \"" + engine + "\" must be a document.");
            }
        }
        return Optional.empty();
    }
}
