/*
 * Adds a writer to tinylog's current configuration that copies the telemetry lines into a file
 * among the program's home files. initialize registers the writer once, and only when the home
 * file path resolves. tinylog then calls the writer's init, write, flush and close, and the writer
 * drops every message not starting with PREFIX.
 */
package t3.utils.telemetry;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.Set;

import org.pmw.tinylog.Configuration;
import org.pmw.tinylog.Configurator;
import org.pmw.tinylog.Level;
import org.pmw.tinylog.LogEntry;
import org.pmw.tinylog.writers.LogEntryValue;

import app.utils.AppDirectories;

/**
 * For development runs: also writes every telemetry event (log lines starting "Telemetry:") to
 * telemetry.log in the home folder of the program.
 */
public final class TelemetryFileLogger {

    public static final TelemetryFileLogger INSTANCE = new TelemetryFileLogger();

    static final String PREFIX = "Telemetry:";
    static final String FILE_NAME = "telemetry.log";

    private boolean initialized;

    private TelemetryFileLogger() {
    }

    public synchronized void initialize() {
        if (initialized) {
            return;
        }
        Path file = AppDirectories.resolveHomeFile(FILE_NAME);
        // Without a home file the logger stays uninitialized, so a later call tries again.
        if (file == null) {
            return;
        }
        // Registered at INFO, the level Telemetry and TelemetryCore write at; activate applies the
        // changed configuration.
        Configurator.currentConfig().addWriter(new TelemetryWriter(file), Level.INFO).activate();
        initialized = true;
    }

    /**
     * A tinylog writer that keeps only the telemetry lines.
     */
    static final class TelemetryWriter implements org.pmw.tinylog.writers.Writer {

        private final Path file;
        private Writer out;

        TelemetryWriter(Path file) {
            this.file = file;
        }

        @Override
        public Set<LogEntryValue> getRequiredLogEntryValues() {
            // Only the date and message are requested, so tinylog need not gather caller or thread
            // data for this writer.
            return EnumSet.of(LogEntryValue.DATE, LogEntryValue.MESSAGE);
        }

        @Override
        public void init(Configuration configuration) throws IOException {
            // Opens in append mode and creates the file when absent, so lines from earlier runs
            // are kept.
            out = Files.newBufferedWriter(file, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }

        @Override
        public synchronized void write(LogEntry entry) throws IOException {
            // write, flush and close are synchronized because they share one buffered stream;
            // lines reach the file on flush or close.
            String message = entry.getMessage();
            if (message != null && message.startsWith(PREFIX)) {
                // Each line is the entry's instant in ISO-8601 UTC form, a space, then the
                // message.
                out.write(entry.getDate().toInstant() + " " + message + System.lineSeparator());
            }
        }

        @Override
        public synchronized void flush() throws IOException {
            out.flush();
        }

        @Override
        public synchronized void close() throws IOException {
            out.close();
        }
    }
}
