/*
 * Loads TypeScript into a GraalVM JavaScript context and serves language services from it. One
 * daemon executor thread runs loading, every host call and closing in submission order, so the
 * context is only touched from that thread. Other threads submit work through call and wait with a
 * timeout. startAsync or whenReady starts loading once; when loading ends, successful or not,
 * queued ready actions run on a separate thread. createLanguageService asks the host script for a
 * new service id, and shutdownAsync closes the context after the calls already queued.
 */
package t3.utils.typescript;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.pmw.tinylog.Logger;

import app.utils.AppDirectories;

/**
 * Hosts the TypeScript compiler (typescript.js from the npm package) in an embedded JavaScript
 * engine, to give the script editors the completions of a TypeScript language service: JavaScript's
 * built-in names and the variables and functions declared in the script. The engine is started in
 * the background at launch and used from one thread; its language services are made on request.
 * typescript.js is looked for in the folder named by the system property
 * {@code eldanex.typescript.dir}, in the home folder's third-party/typescript/lib, and in the npm
 * global packages.
 */
public final class TypeScriptEngine {

    /**
     * The one shared engine; getInstance is the only way to reach it.
     */
    private static final TypeScriptEngine INSTANCE = new TypeScriptEngine();
    /**
     * How long call waits for one host request before cancelling it.
     */
    private static final long CALL_TIMEOUT_SECONDS = 60;

    /** Glue between Java and the language services, evaluated once typescript.js is loaded. */
    private static final String HOST_SCRIPT = """
            (function () {
              var services = {};
              var nextId = 1;
              function create() {
                var id = nextId++;
                var file = { text: '', version: 0 };
                var host = {
                  getCompilationSettings: function () { return { allowJs: true, checkJs: false, target: 99, noLib: false }; },
                  getScriptFileNames: function () { return ['script.js']; },
                  getScriptVersion: function (f) { return f === 'script.js' ? String(file.version) : '1'; },
                  getScriptSnapshot: function (f) {
                    if (f === 'script.js') return ts.ScriptSnapshot.fromString(file.text);
                    if (f === 'lib.d.ts') return ts.ScriptSnapshot.fromString(T3_LIB);
                    return undefined;
                  },
                  getCurrentDirectory: function () { return ''; },
                  getDefaultLibFileName: function () { return 'lib.d.ts'; },
                  fileExists: function (f) { return f === 'script.js' || f === 'lib.d.ts'; },
                  readFile: function (f) { return f === 'script.js' ? file.text : (f === 'lib.d.ts' ? T3_LIB : undefined); }
                };
                services[id] = { file: file, registry: ts.createDocumentRegistry(), ls: null };
                services[id].ls = ts.createLanguageService(host, services[id].registry);
                return id;
              }
              function update(id, text) {
                var s = services[id];
                s.file.text = text;
                s.file.version++;
              }
              function completions(id, pos) {
                var c = services[id].ls.getCompletionsAtPosition('script.js', pos, {});
                if (!c) return null;
                return JSON.stringify({
                  global: !!c.isGlobalCompletion,
                  entries: c.entries.map(function (e) { return { name: e.name, kind: e.kind, kindModifiers: e.kindModifiers || '' }; })
                });
              }
              function details(id, pos, namesJson) {
                var names = JSON.parse(namesJson);
                var ls = services[id].ls;
                var out = [];
                names.forEach(function (n) {
                  var d = ls.getCompletionEntryDetails('script.js', pos, n, {}, undefined, undefined, undefined);
                  if (d) out.push({ name: n, displayParts: d.displayParts || [], documentation: d.documentation || [] });
                });
                return JSON.stringify(out);
              }
              function clear(id) {
                var s = services[id];
                if (s) { s.ls.cleanupSemanticCache(); }
              }
              function release(id) {
                var s = services[id];
                if (s) { s.ls.dispose(); delete services[id]; }
              }
              return { create: create, update: update, completions: completions, details: details, clear: clear, release: release };
            })()
            """;

    /**
     * A single daemon thread serializes all access to the context, because GraalVM JavaScript does
     * not allow several threads into a context at once. Being a daemon, it never keeps the JVM
     * alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TypeScriptEngine");
        t.setDaemon(true);
        return t;
    });
    /**
     * Actions queued by whenReady before loading finished; guarded by this object's lock and
     * emptied once, by load.
     */
    private final List<Runnable> readyActions = new ArrayList<>();
    /**
     * Set only after typescript.js and the host script were evaluated without error, and cleared
     * again by shutdownAsync.
     */
    private volatile boolean loaded;
    /** True once loading is over, whatever its outcome. */
    private volatile boolean finished;
    private volatile boolean warm;
    private volatile Throwable failure;
    /**
     * The loading task, created once under the lock by startAsync; null means loading has not been
     * started.
     */
    private Future<?> startup;
    /**
     * context and host are written and read only on the executor thread, so they need no volatile.
     */
    private Context context;
    private Value host;

    private TypeScriptEngine() {
    }

    public static TypeScriptEngine getInstance() {
        return INSTANCE;
    }

    /**
     * Starts loading TypeScript in the background (once); the callback learns whether it succeeded.
     */
    public synchronized void startAsync(Consumer<Boolean> callback) {
        // Repeated calls reuse the first task, so TypeScript is loaded at most once, but each call
        // gets its own waiter thread and callback.
        if (startup == null) {
            startup = executor.submit(this::load);
        }
        Future<?> started = startup;
        // A separate waiter keeps the caller from blocking. A failed load is not rethrown but left
        // in failure, and the callback then receives false from loaded.
        Thread waiter = new Thread(() -> {
            try {
                started.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException | CancellationException e) {
                // reported through the failure
            }
            if (callback != null) {
                callback.accept(loaded);
            }
        }, "TypeScriptEngineStartup");
        waiter.setDaemon(true);
        waiter.start();
    }

    private void load() {
        try {
            Path dir = findLibrary();
            if (dir == null) {
                throw new TypeScriptException("The TypeScript library (typescript.js) was not found");
            }
            long start = System.currentTimeMillis();
            // WarnInterpreterOnly is turned off so GraalVM doesn't warn when it runs without its
            // optimizing compiler.
            context = Context.newBuilder("js")
                    .option("engine.WarnInterpreterOnly", "false")
                    .build();
            // lib.es5.d.ts is bound as the global T3_LIB, which the host script serves as the
            // default library lib.d.ts, so the services know JavaScript's built-in names.
            context.getBindings("js").putMember("T3_LIB",
                    Files.readString(dir.resolve("lib.es5.d.ts"), StandardCharsets.UTF_8));
            context.eval(Source.newBuilder("js", dir.resolve("typescript.js").toFile()).build());
            // The host script keeps services in a table keyed by a counter that starts at 1. Each
            // service has one file, script.js, and a document registry of its own. Every update
            // raises the file's version, so TypeScript rereads the text.
            host = context.eval("js", HOST_SCRIPT);
            loaded = true;
            Logger.info("TypeScript {} loaded from {} in {} ms", context.eval("js", "ts.version").asString(), dir,
                    System.currentTimeMillis() - start);
        } catch (Exception | LinkageError e) {
            failure = e;
            Logger.warn(e, "The TypeScript engine could not be started");
        } finally {
            List<Runnable> actions;
            // finished is set and the actions are taken under the same lock whenReady uses, so
            // each action is either queued here or run at once there, never lost or run twice.
            synchronized (this) {
                finished = true;
                actions = new ArrayList<>(readyActions);
                readyActions.clear();
            }
            // Ready actions run on their own thread, not the executor, because an action that
            // calls into the engine would otherwise wait on the very thread it occupies.
            Thread runner = new Thread(() -> actions.forEach(TypeScriptEngine::runSafely), "TypeScriptEngineReady");
            runner.setDaemon(true);
            runner.start();
        }
    }

    private static void runSafely(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            Logger.error(e, "TypeScript ready action failed");
        }
    }

    private static Path findLibrary() {
        List<Path> candidates = new ArrayList<>();
        String property = System.getProperty("eldanex.typescript.dir");
        // Candidates are tried in order: the system property's folder, the home folder's
        // third-party/typescript/lib, then npm's global typescript/lib. The first folder holding
        // both typescript.js and lib.es5.d.ts wins.
        if (property != null && !property.isBlank()) {
            candidates.add(Path.of(property));
        }
        try {
            candidates.add(AppDirectories.getHomeDir().resolve("third-party").resolve("typescript").resolve("lib"));
        } catch (RuntimeException e) {
            // no home folder yet
        }
        String npmRoot = npmGlobalRoot();
        if (npmRoot != null) {
            candidates.add(Path.of(npmRoot, "typescript", "lib"));
        }
        for (Path dir : candidates) {
            if (Files.isRegularFile(dir.resolve("typescript.js")) && Files.isRegularFile(dir.resolve("lib.es5.d.ts"))) {
                return dir;
            }
        }
        return null;
    }

    private static String npmGlobalRoot() {
        try {
            // On Windows npm is a batch script, so it is started through cmd /c.
            Process p = new ProcessBuilder(File.separatorChar == '\\' ? List.of("cmd", "/c", "npm", "root", "-g")
                    : List.of("npm", "root", "-g")).redirectErrorStream(true).start();
            // Output, with stderr merged in, is read to the end before waiting, so a full pipe
            // can't stall the process.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0 && !out.isEmpty()) {
                // Only the last line is kept, so any warnings npm prints before the path are
                // skipped.
                return out.lines().reduce((a, b) -> b).orElse(null);
            }
        } catch (IOException e) {
            Logger.debug(e, "npm is not available");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /** True once TypeScript is loaded and language services can be made. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Why loading failed, or null. */
    public Throwable getFailure() {
        return failure;
    }

    /**
     * Runs the action once loading is over (at once when it is), whether TypeScript loaded or not;
     * it runs on a thread of its own or the caller's. Loading starts when it hasn't yet.
     */
    public void whenReady(Runnable action) {
        boolean start = false;
        boolean runNow;
        synchronized (this) {
            // Under the lock, a finished engine runs the action at once on this thread. Otherwise
            // the action is queued and, if nothing has started loading yet, loading is started
            // after leaving the lock.
            runNow = finished;
            if (!runNow) {
                readyActions.add(action);
                start = startup == null;
            }
        }
        if (start) {
            // The queued action runs from load's finally block, not from this null callback.
            startAsync(null);
        } else if (runNow) {
            runSafely(action);
        }
    }

    /**
     * Runs a few completions so that the first real request is quick.
     */
    public void warmUp() {
        if (!loaded) {
            return;
        }
        try {
            LanguageService service = createLanguageService();
            // A short script and a single completion request exercise parsing and the default
            // library before real editors ask.
            service.updateScript("var warmup = [1, 2, 3];\nwarmup.ma");
            service.getCompletions(29);
            service.release();
        } catch (TypeScriptException e) {
            Logger.debug(e, "TypeScript warm-up failed");
        }
    }

    public void completeWarmup() {
        warm = true;
    }

    public boolean isWarm() {
        return warm;
    }

    /**
     * A new language service for one script.
     *
     * @throws TypeScriptException when TypeScript is not loaded (yet)
     */
    public LanguageService createLanguageService() throws TypeScriptException {
        // The message tells a failed start from one that hasn't finished yet, depending on whether
        // failure is set.
        if (!loaded) {
            throw new TypeScriptException(failure != null ? "The TypeScript engine failed to start"
                    : "The TypeScript engine is not ready yet");
        }
        // Runs on the executor, so it queues behind any requests already submitted.
        int id = call(() -> host.getMember("create").execute().asInt());
        return new LanguageService(this, id);
    }

    /** Runs a call on the engine's thread and waits for its result. */
    <T> T call(Callable<T> task) throws TypeScriptException {
        Future<T> future = executor.submit(task);
        try {
            // On a timeout or an interruption, the task is cancelled with an interrupt.
            // Interruption and cancellation give TypeScriptCancelledException; timeouts and task
            // errors give a plain TypeScriptException carrying the cause.
            return future.get(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new TypeScriptCancelledException("TypeScript request interrupted", e);
        } catch (CancellationException e) {
            throw new TypeScriptCancelledException("TypeScript request cancelled", e);
        } catch (ExecutionException e) {
            throw new TypeScriptException("TypeScript request failed: " + e.getCause(), e.getCause());
        } catch (java.util.concurrent.TimeoutException e) {
            future.cancel(true);
            throw new TypeScriptException("TypeScript request timed out", e);
        }
    }

    /**
     * Only called inside tasks passed to call, so host is read on the executor thread.
     */
    Value host() {
        return host;
    }

    /**
     * Closes the engine in the background; the callback learns whether it closed cleanly.
     */
    public void shutdownAsync(Consumer<Boolean> callback) {
        // Submitted to the executor, so calls already queued finish first; close(true) closes the
        // context even if it is still executing.
        Future<?> closing = executor.submit(() -> {
            if (context != null) {
                context.close(true);
                context = null;
            }
            loaded = false;
        });
        Thread waiter = new Thread(() -> {
            boolean ok;
            try {
                // Closing gets 10 seconds, and a timeout or error reports false. The executor is
                // stopped either way, so no further calls can be submitted.
                closing.get(10, TimeUnit.SECONDS);
                ok = true;
            } catch (Exception e) {
                ok = false;
            }
            executor.shutdownNow();
            if (callback != null) {
                callback.accept(ok);
            }
        }, "TypeScriptEngineShutdown");
        waiter.setDaemon(true);
        waiter.start();
    }
}
