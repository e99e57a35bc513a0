/*
 * Holds an exclusive lock on a whole file together with its open channel. acquire opens the
 * channel and polls tryLock, with longer sleeps as time passes, until it gets the lock or the wait
 * runs out. The returned handle must be released, either directly or through try-with-resources;
 * release frees the lock and closes the channel, and releaseAndDelete also removes the file.
 * acquireLockFile uses this to lock a lock file inside a directory.
 */
package app.utils;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

public class FileLockHandle implements AutoCloseable {

    private final File file;

    private final FileChannel channel;
    private final FileLock lock;

    private FileLockHandle(File file, FileChannel channel, FileLock lock) {
        this.file = file;
        this.channel = channel;
        this.lock = lock;
    }

    public FileChannel getChannel() {
        return channel;
    }

    public void release() throws IOException {
        try {
            // finally closes the channel even when releasing the lock throws.
            lock.release();
        } finally {
            channel.close();
        }
    }

    @Override
    public void close() throws Exception {
        release();
    }

    public void releaseAndDelete() throws Exception {
        release();
        // The file is deleted only after the lock is gone; Files.delete throws if the file no
        // longer exists.
        Files.delete(file.toPath());
    }

    public static FileLockHandle acquire(File file, long waitTimeMs, OpenOption... openOptions) throws Exception {
        long start = Instant.now().toEpochMilli();
        // A negative waitTimeMs means wait without limit, which endTime marks as -1.
        long endTime = waitTimeMs >= 0 ? start + waitTimeMs : -1;
        FileChannel fc = FileChannel.open(file.toPath(), openOptions);
        FileLock lock = null;
        while (true) {
            try {
                lock = fc.tryLock();
            } catch (OverlappingFileLockException e) {
            } catch (IOException e) {
                // The channel is closed before rethrowing so it does not stay open.
                fc.close();
                throw e;
            }

            if (lock != null) {
                return new FileLockHandle(file, fc, lock);
            } else {
                long now = Instant.now().toEpochMilli();
                // A timeout returns null rather than throwing, so callers must check for null.
                if (endTime >= 0 && now > endTime) {
                    fc.close();
                    return null;
                }

                long diff = now - start;
                // The poll interval grows with time spent: after 50 ms it sleeps 10 ms, at 500 ms
                // 100 ms, at 2000 ms 250 ms, and from 3000 ms on 1000 ms.
                long sleepTime = diff < 100 ? 10 : diff < 1000 ? 100 : diff < 3000 ? 250 : 1000;
                // The sleep is capped by the time left: with 40 ms left and a 250 ms step, it
                // sleeps 40 ms. The check above keeps this value from going below zero.
                sleepTime = endTime >= 0 ? Math.min(sleepTime, endTime - now) : sleepTime;

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    // When interrupted, the channel is closed and the InterruptedException goes to
                    // the caller.
                    fc.close();
                    throw e;
                }
            }
        }
    }


    public static FileLockHandle acquireLockFile(File dir, long waitTimeMs) throws Exception {
        // The lock file is named ".lock" inside dir. CREATE makes it if it is missing, and WRITE
        // is needed because tryLock takes an exclusive lock.
        File lockFile = new File(dir, ".lock");
        return acquire(lockFile, waitTimeMs, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.SYNC);
    }

}
