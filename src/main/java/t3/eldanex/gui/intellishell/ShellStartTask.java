/*
 * Starts an IntelliShell session: attaches a TaskMonitor to the controller's shell, builds the
 * completion providers, then hands control back to the UI. The constructor stores the monitor on
 * the controller so the panel's ESC binding can cancel it; cancelling sets a flag and reports a
 * CancelledException to the error consumer. run sets the controller's starting and running flags,
 * shows and finishes the loading indicators through SwtUtils calls, and runs onDone only if the
 * start was not cancelled. Any exception is reported to the monitor, then passed to the error
 * consumer in the UI; the finally block clears the starting flag and the running state in every
 * outcome.
 */
package t3.eldanex.gui.intellishell;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;

import app.utils.CompletionItem;
import app.utils.connman.ConnectionListener;
import app.utils.connman.TaskMonitor;
import t3.utils.completion.MongoCompletionProvider2;
import t3.utils.mongo.shell.completion.ShellCompletionProvider;
import t3.utils.swt.SwtUtils;
import t3.utils.typescript.TypeScriptEngine;

class ShellStartTask implements Runnable {
    private final TaskMonitor monitor;
    private final AtomicBoolean canceled;
    private final Consumer errorConsumer;
    private final Runnable onDone;
    private final boolean silent;
    final ShellController controller;

    public ShellStartTask(
            ShellController controller,
            ShellTaskOptions options,
            Runnable onDone,
            Consumer consumer) {
        this.controller = controller;
        this.monitor = new TaskMonitor(options);
        // Stored on the controller at construction, before run, so a cancel is possible while
        // attach is still in progress.
        controller.monitor = this.monitor;
        this.canceled = new AtomicBoolean(false);
        this.onDone = onDone;
        this.errorConsumer = consumer;
        this.silent = options.isSilent();

        // Cancelling sets the flag checked before onDone and reports the cancellation to the error
        // consumer at once, on whatever thread the cancel runs.
        monitor.setCancelAction(() -> {
            canceled.set(true);
            consumer.accept(new CancelledException(
                    "IntelliShell was canceled by user"));
        });
    }

    @Override
    public void run() {
        try {
            // mark as starting
            controller.starting = true;
            // The running flag is reset here and never set by this task.
            controller.running = false;

            // show loading indicator
			SwtUtils.runSyncInUi(controller.shellView,
            		() -> controller.shellView.showLoading(silent)
            );

            // attach monitor (throws)
            attach(monitor);

            // show typescript loading indicator, if not loaded
            if (!TypeScriptEngine.getInstance().isLoaded()) {
                controller.shellView.showTypeScriptLoading();
                // hideTypeScriptLoading is registered to run once the engine is ready.
                TypeScriptEngine.getInstance().whenReady(
                        controller.shellView::hideTypeScriptLoading);
            }

			// create completion providers
			controller.shellCompletion = new ShellCompletionProvider(controller.shell);
			controller.completionProvider = new MongoCompletionProvider2(controller.shell);
			controller.completionProvider.setExtraProposals(this::buildCompletionItems);
			controller.secondaryProvider = new MongoCompletionProvider2(controller.shell);
			// mark as complete
            controller.starting = false;

            // invoke callback if we were not canceled
			SwtUtils.runInUi(controller.shellView, () -> {
                // Only onDone is skipped on cancel; finishing the loading indicator and the checks
                // below still run.
                if (!canceled.get()) {
                    onDone.run();
                }

                // hide loading indicator
                controller.shellView.finishLoading(silent);

                // warn about replica sets connected via SSH
                if (controller.shell.isReplicaSet()) {
                    controller.shellView.showSshReplicaWarning();
                }

                // report if the shell is not running
                if (!controller.shell.isRunning()) {
                    // A shell that attached without error but is not running is reported as a
                    // failed connect.
                    controller.shellView.onShellConnectFailed();
                }
            });


        } catch (Exception e){
            // get error summary
           var summary = monitor.getErrorSummary();

            // report error
            monitor.reportError(summary, false, e, false);
            // The error summary reaches the monitor before the error consumer sees the exception.
            monitor.complete();

			SwtUtils.runInUi(controller.shellView, () -> errorConsumer.accept(e));

        } finally {
            // Runs after success and failure alike, so starting is never left true.
            controller.starting = false;
            monitor.complete();

			SwtUtils.runInUi(controller.shellView, controller.shellView::clearRunning);

            // if legacy mode is enabled, show the idle title
            if (controller.isLegacyMode()) {
				SwtUtils.runInUi(controller.shellView, controller.shellView::showIdleTitle);
            }

            // hide the loading indicator if it is still shown
            if (!controller.shellView.isLoadingHidden()) {
				// isLoadingHidden is read on this thread, and hideLoading is posted to the UI only
				// if the indicator is still up.
				SwtUtils.runInUi(controller.shellView, controller.shellView::hideLoading);
            }
        }
    }

    /**
     * Always includes "cls"; outside legacy mode it adds t3edit, two t3run forms and one t3run
     * "name" entry per script, with names ECMAScript-escaped so an embedded quote cannot end the
     * string. For example, a script named a"b gives t3run "a\"b".
     */
    private List buildCompletionItems() {
        List<CompletionItem> list = new LinkedList<>();
        // add default bindings
        list.add(new CompletionItem("cls ", "shell-helper"));
        if (!controller.isLegacyMode()) {
            list.add(new CompletionItem("t3edit ", "shell-helper",
                    "t3edit <path>"));
            list.add(new CompletionItem("t3run ", "shell-helper",
                    "t3run <path>"));
            // Same insert text as the entry above but a different label, so both usages are
            // offered.
            list.add(new CompletionItem("t3run ", "shell-helper",
                    "t3run <script-name>"));

            // create proposals for each script
            list.addAll(controller.shellView.getScripts().stream()
                    .map(ScriptType::getDisplayName)
                    .map(StringEscapeUtils::escapeEcmaScript)
                    .map(n -> "t3run \"" + n + "\"")
                    .map(n -> new CompletionItem(n, "shell-helper"))
                    .collect(Collectors.toList()));
        }
        return list;
    }


	/**
	 * Throws IllegalArgumentException when the controller has no shell; run's catch block reports
	 * it like any other start failure.
	 */
	private void attach(ConnectionListener listener) throws Exception {
        // throw if no shell is available
		if (controller.shell == null) {
			throw new IllegalArgumentException("No valid shell executable available.");
		}

		// attach the listener to the shell
		controller.shell.attach(listener);
	}
}
