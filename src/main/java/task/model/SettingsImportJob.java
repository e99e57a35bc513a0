/*
 * Base of saved imports whose settings live in the subclass. Every call that needs the import,
 * including getOptions and getConnectionIds, builds a fresh ImportJob through newImportJob.
 * execute wraps the window's import run with markStarted and markFinished, with markFinished in a
 * finally block so it runs even when the run throws.
 */
package task.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.eldanex.gui.AppWindow;
import t3.utils.export.ImportJob;

/**
 * A saved import kept as the settings of an import job (JSON, SQL or collection import): each run
 * builds a new import job from them and hands it to the window's import runner.
 */
public abstract class SettingsImportJob extends ManagedJob {

    /** The connection the documents are imported into. */
    public static final class Options {
        private final UUID connectionId;

        Options(UUID connectionId) {
            this.connectionId = connectionId;
        }

        public UUID getConnectionId() {
            return connectionId;
        }
    }

    protected SettingsImportJob(String name) {
        super(name);
    }

    protected SettingsImportJob(Map map) {
        super(map);
    }

    /** A copy of saved settings; an empty map when there are none. */
    static Map copy(Object settings) {
        // Copies only when the settings are a Map. Anything else, null included, gives an empty
        // map, so a subclass never holds null settings or the caller's own top-level map.
        return settings instanceof Map saved ? new HashMap(saved) : new HashMap();
    }

    /** A new import job built from the saved settings, ready to run. */
    abstract ImportJob newImportJob();

    public Options getOptions() {
        // Builds a whole import job just to read its target connection id.
        return new Options(newImportJob().getTargetConnectionId());
    }

    @Override
    public List getConnectionIds() {
        UUID target = getOptions().getConnectionId();
        // A null target gives an empty list, because List.of rejects null elements.
        return target == null ? List.of() : List.of(target);
    }

    @Override
    public void execute(boolean synchronous) {
        markStarted();
        try {
            AppWindow.getInstance().runImportJob(newImportJob(), synchronous);
        } finally {
            markFinished();
        }
    }
}
