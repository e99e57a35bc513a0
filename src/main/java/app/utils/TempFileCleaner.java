/*
 * Looks through the top level of the JVM temp directory for regular files that match a fixed name
 * pattern. It overwrites each match through FileEraser.erase, deletes it, and logs how long the
 * pass took. Every failure is logged as a warning and none is thrown.
 */
package app.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.time.StopWatch;
import org.pmw.tinylog.Logger;

public class TempFileCleaner {

    public static void cleanTempFiles() {
        StopWatch watch = new StopWatch();
        watch.start();
        // Depth 1 searches only the directory's direct entries, not subdirectories.
        try (Stream fileStream = Files.find(Paths.get(System.getProperty("java.io.tmpdir")), 1, (path, attributes) -> attributes.isRegularFile())) {
            // Pattern.quote makes the dots literal, and matches requires the whole file name to
            // fit the pattern.
            String regex = "^" + Pattern.quote("s3t-") + ".*" + Pattern.quote(".key") + "$";
            // The matches are collected into an array first, so the directory walk finishes before
            // any file is deleted.
            for (Object path : fileStream
                    .filter(path -> ((Path) path).toFile().getName().matches(regex))
                    .toArray()) {
                try {
                    Path tmpFile = (Path) path;
                    try {
                        // When erasing fails, the file is still deleted.
                        FileEraser.erase(tmpFile);
                    } catch (Exception e) {
                        Logger.warn(e, "Could not erase temp file '" + tmpFile.toString() + "'");
                    }
                    Files.delete(tmpFile);
                } catch (Exception e) {
                    // The per-file catch keeps one failing file from stopping the rest.
                    Logger.warn(e, "Error while erasing temp file '" + path + "'");
                }
            }
        } catch (Exception e) {
            Logger.warn(e, "Error while erasing temp files.");
        }
        // The elapsed time is logged even when the search itself failed.
        watch.stop();
        Logger.info("Erasing temp files took " + watch.getTime(TimeUnit.MILLISECONDS) + " ms");
    }

}
