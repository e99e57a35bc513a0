/*
 * Runs a shell executable with --version in a child process, collects everything it prints and
 * parses a version from that text, giving up after a fixed timeout. Each instance is bound to one
 * shell source through forShell. A background thread drains the output while the calling thread
 * waits for the process to exit. The caller then gets the parsed version or null.
 */
package t3.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

import t3.utils.connman.version.MongoToolVersion;
import t3.utils.shells.ShellSource;

/**
 * Reads the version of a shell executable by running it with --version.
 */
public final class ShellVersionService {

    /**
     * Bounds both the wait for the process to exit and the later wait for the output reader to
     * finish.
     */
    private static final long TIMEOUT_SECONDS = 20;

    private final ShellSource source;

    private ShellVersionService(ShellSource source) {
        this.source = source;
    }

    public static ShellVersionService forShell(ShellSource source) {
        return new ShellVersionService(source);
    }

    /**
     * The shell's version, or null when it can't be run or prints no version.
     */
    public MongoToolVersion getVersion() throws IOException, InterruptedException {
        // A missing source or a blank path returns null without starting a process. A path that
        // can't be started throws IOException from start instead.
        if (source == null || source.getPath() == null || source.getPath().isBlank()) {
            return null;
        }
        // Standard error is merged into standard output, so one reader captures whatever the shell
        // prints.
        Process process = new ProcessBuilder(List.of(source.getPath(), "--version"))
                .redirectErrorStream(true).start();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The output is drained on its own thread, so the child can't block on a full pipe while
        // waitFor is pending.
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                in.transferTo(buffer);
            } catch (IOException e) {
                // the stream closes when the process is destroyed
            }
        });
        reader.setDaemon(true);
        reader.start();
        // On timeout the child is killed, which closes its stream and lets the reader thread end.
        if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            return null;
        }
        // Waits for the reader to copy the remaining output before the buffer is read.
        reader.join(TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS));
        // Trimmed so that leading or trailing blank lines and the final newline don't reach the
        // parsers.
        String output = buffer.toString(StandardCharsets.UTF_8).trim();
        // mongosh prints the bare version ("2.12.0"), the legacy shell "MongoDB shell version v5.0.28"
        MongoToolVersion version = MongoToolVersion.parseLoose(output);
        // When the loose parse of the whole output gives null, only the first line is retried with
        // the strict parser. If both fail, null is returned.
        if (version == null) {
            version = MongoToolVersion.parseStrict(output.lines().findFirst().orElse("").trim());
        }
        Logger.debug("Shell {} reports version {}", source.getPath(), version);
        return version;
    }
}
