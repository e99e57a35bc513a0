/*
 * Starts one PostgreSQL server per JVM for tests and hands out JDBC URLs and connections to it.
 * get starts it lazily under the class lock. It finds an installed version's binaries, creates a
 * temporary folder with a password file, picks a free port, runs initdb and pg_ctl, and adds a
 * shutdown hook that stops the server and deletes the folder. Every command goes through run,
 * which switches to the postgres user when running as root. run fails with the command's output on
 * a non-zero exit or a 60-second timeout. All connections use the fixed user and password.
 */
package testsupport;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;

/**
 * A PostgreSQL server for the SQL import and migration tests, started once per test run from
 * Debian's postgresql package (a fresh cluster in a temporary folder, on a free port of
 * 127.0.0.1, password sign-in) and stopped when the run ends. Tests that need it are skipped when
 * the package is not installed.
 */
public final class Postgres {

    public static final String USER = "postgres";
    public static final String PASSWORD = "s3cret-pg";

    /**
     * Set by the first successful get and kept for the JVM's lifetime, so later calls reuse the
     * same server.
     */
    private static Postgres instance;

    private final Path dir;
    private final int port;

    private Postgres(Path dir, int port) {
        this.dir = dir;
        this.port = port;
    }

    /** The running server; skips the calling test when PostgreSQL is not installed. */
    public static synchronized Postgres get() {
        if (instance == null) {
            Path bin = binaries();
            // assumeTrue aborts the calling test as skipped, not failed; instance stays null, so
            // each later call checks again.
            Assumptions.assumeTrue(bin != null, "PostgreSQL is not installed (Debian package postgresql)");
            try {
                instance = start(bin);
            } catch (IOException | InterruptedException e) {
                // A failed start fails the calling test and leaves instance null, so the next get
                // tries a fresh start.
                throw new IllegalStateException("PostgreSQL did not start: " + e.getMessage(), e);
            }
        }
        return instance;
    }

    private static Path binaries() {
        // listFiles gives null when the folder is missing or unreadable, which counts as not
        // installed.
        File[] versions = new File("/usr/lib/postgresql").listFiles();
        if (versions == null) {
            return null;
        }
        // listFiles order is unspecified, so with several versions installed, any one with an
        // executable pg_ctl may be chosen.
        for (File version : versions) {
            if (new File(version, "bin/pg_ctl").canExecute()) {
                return version.toPath().resolve("bin");
            }
        }
        return null;
    }

    private static Postgres start(Path bin) throws IOException, InterruptedException {
        // This folder holds the cluster data, the log, the password file and the Unix socket (the
        // -k option below).
        Path dir = Files.createTempDirectory(Path.of("/tmp"), "eldanex-pg");
        Path password = Files.writeString(dir.resolve("pw"), PASSWORD);
        int port;
        // Binding port 0 lets the system choose a free port; the socket is closed again so the
        // server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        boolean root = "root".equals(System.getProperty("user.name"));
        if (root) {
            // initdb and the server refuse to run as root: they run as the package's postgres user
            run(List.of("chown", "-R", "postgres", dir.toString()), false);
        }
        run(List.of(bin.resolve("initdb").toString(), "-D", dir.resolve("data").toString(), "-U", USER,
                "--auth-local=trust", "--auth-host=scram-sha-256", "--pwfile=" + password, "-E", "UTF8"), root);
        // -w makes pg_ctl wait until the server accepts connections. -o hands the port, socket
        // folder and listen address to the server.
        run(List.of(bin.resolve("pg_ctl").toString(), "-D", dir.resolve("data").toString(), "-l",
                dir.resolve("log").toString(), "-w", "-o",
                "-p " + port + " -k " + dir + " -c listen_addresses=127.0.0.1", "start"), root);
        Postgres server = new Postgres(dir, port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                // Immediate mode stops without waiting for clients; the folder is then removed as
                // the current user, and any error is ignored.
                run(List.of(bin.resolve("pg_ctl").toString(), "-D", dir.resolve("data").toString(), "-m", "immediate",
                        "stop"), root);
                run(List.of("rm", "-rf", dir.toString()), false);
            } catch (IOException | InterruptedException e) {
                // the run ends anyway
            }
        }));
        return server;
    }

    private static void run(List<String> command, boolean asPostgres) throws IOException, InterruptedException {
        List<String> line = new ArrayList<>();
        if (asPostgres) {
            line.addAll(List.of("runuser", "-u", "postgres", "--"));
        }
        line.addAll(command);
        Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
        // Standard error is merged into standard output, and all of it is read before waiting, so
        // the process cannot stall on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        // exitValue is read only when waitFor returned true, so a timeout gives the IOException
        // rather than an IllegalThreadStateException.
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException(String.join(" ", line) + " failed: " + output);
        }
    }

    /** The JDBC URL of a database of the server. */
    public String url(String database) {
        return "jdbc:postgresql://127.0.0.1:" + port + "/" + database;
    }

    /** Creates the database (dropped first when it exists). */
    public void createDatabase(String database) throws SQLException {
        // Runs on the postgres database, because a database cannot be dropped while connected to
        // it.
        execute("postgres", "DROP DATABASE IF EXISTS " + database, "CREATE DATABASE " + database);
    }

    /** Runs the statements in the database. */
    public void execute(String database, String... statements) throws SQLException {
        // Opens a fresh connection for each call and runs the statements in order; the first
        // failing one throws, and the rest are skipped.
        try (Connection connection = DriverManager.getConnection(url(database), USER, PASSWORD);
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /** A connection to the database of the server. */
    public Connection connect(String database) throws SQLException {
        // The caller owns the returned connection and must close it.
        return DriverManager.getConnection(url(database), USER, PASSWORD);
    }
}
