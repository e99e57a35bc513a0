/*
 * Copies chosen indexes from one or more source collections onto a destination collection.
 * copyIndexes checks the request, reads every index of each source on the calling thread,
 * validates the request and each index through the copy job's validator, and then defers the copy
 * itself with runAsync. runCopy marks any registered progress reporter as in progress and hands a
 * CopyTask and a CopyCallback to TaskRunner. On success the callback defers onCopyFinished, which
 * refreshes the destination node in the tree and reports success. On error it shows a warning and
 * reports failure. Each failure along the way shows a dialog and stops the copy.
 */
package app.eldanex.gui;

import static t3.utils.swt.SwtUtils.isUsable;
import static t3.utils.swt.SwtUtils.runAsync;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.bson.Document;

import t3.eldanex.gui.progress.CopyPhase;
import t3.eldanex.gui.progress.PhaseReporter;
import t3.utils.export.InsertionMode;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.model.CollectionRef;
import t3.utils.nodes.DocumentLocation;
import t3.utils.tree.ProjectNode;
import t3.utils.tasks.background.BaseBackgroundTask;
import t3.utils.tasks.background.CollBackgroundTaskCallback;
import t3.utils.tasks.background.TaskRunner;
import t3.utils.tasks.copy.indexes.CopyJob;

/** Copies MongoDB indexes from source collections to target collections. */
final class IndexCopier {

	private final AppWindow appWindow;


	IndexCopier(AppWindow appWindow) {
		this.appWindow = appWindow;
	}


	void copyIndexes(List<CollectionRef> sources, DocumentLocation destination) {
		// A null or empty source list, or a null destination, ends the call without any message.
		if (isInvalidRequest(sources, destination)) {
			return;
		}

		var allIndexes = collectIndexes(sources);

		// Null means listing failed and the error dialog has already been shown.
		if (null==allIndexes) {
			return;
		}

		// One job serves both as the copy engine and as the source of the validator used for the
		// whole request and for each index.
		var job = new CopyJob(destination.getConnection(), destination.getDatabaseName(), destination.getCollectionName(), InsertionMode.ABORT);
		var validator = job.getValidator();

		if (!validator.validate(sources, destination.getTarget(), IndexCopier::showError)) {
			return;
		}

		// Only listed index documents whose name matches some source's index name are kept, so
		// other indexes on the same collections are not copied.
		List<Document> indexesToCopy = filterExistingIndexes(allIndexes, sources);

		if (CollectionUtils.isEmpty(indexesToCopy)) {
			showError("The source indexes do not exist anymore.");
			return;
		}

		// Each index is validated separately; one that fails is dropped with its own warning, and
		// the rest are still copied.
		List<Document> indexesToRun = indexesToCopy.stream()
				.filter(i -> validator.validate(i, destination, IndexCopier::showError))
				.collect(Collectors.toList());

		runAsync(() -> runCopy(sources, destination, job, indexesToRun));
	}


	private static boolean isInvalidRequest(List<CollectionRef> sources, DocumentLocation destination) {
		return null==sources || sources.isEmpty() || destination ==null;
	}


	/**
	 * Returns null on any failure, including a closed source connection, after showing one "Failed
	 * to acquire index info." dialog.
	 */
	private Set<Document> collectIndexes(List<CollectionRef> sources) {
		Set<Document> allIndexes = new HashSet<>();

		try {
			for (var source : sources) {
				var sourceConnection = source.getConnection();

				if (!sourceConnection.isConnected()) {
					// Thrown inside the try, so it ends in the same dialog-and-null path as a
					// driver error.
					throw new IllegalStateException("Source connection was closed.");
				}

				var indexes = sourceConnection.getClient()
						.getDatabase(source.getDatabaseName())
						.getCollection(source.getCollectionName())
						.listIndexes();

				// Results go into one set, so equal index documents from several sources are kept
				// once.
				indexes.into(allIndexes);
			}
		} catch (Exception e) {
			MessageDialogs.showThrowableDialog(AppWindow.getShell(), "Failed to acquire index info.", e);
			return null;
		}
		return allIndexes;
	}


	private static List<Document> filterExistingIndexes(Set<Document> indexes, List<CollectionRef> sources) {
		return indexes.stream()
				.filter(i -> sources.stream().anyMatch(s -> i.getString("name").equals(s.getIndexName())))
				.toList();
	}


	private static void showError(String msg) {
		MessageDialogs.showWarningMessage(AppWindow.getShell(), "Process failed.", msg);
	}


	private void runCopy(List<CollectionRef> sources, DocumentLocation destination, CopyJob job, List<Document> indexesToRun) {
		var reporterPair = CopyJobRegistry.find(destination.getConnection(), destination.getDatabaseName(), destination.getCollectionName());
		// With no job registered for the destination there is no reporter, and no phase updates
		// are sent.
		var reporter = null!=reporterPair ? (PhaseReporter) reporterPair.getSecond() : null;

		if (null!=reporter && CollectionUtils.isNotEmpty(sources)) {
			setPhaseStatus(reporter, sources, CopyPhase.IN_PROGRESS);
		}

		TaskRunner.run(
				new CopyTask(this, job, indexesToRun),
				null,
				new CopyCallback(this, reporter, sources, destination)
		);
	}


	private static void setPhaseStatus(PhaseReporter phaseReporter, List<CollectionRef> sources, CopyPhase phase) {
		// The message for the phase is formatted with the number of sources.
		var msg = phaseMessage(phase).format(sources.size());
		phaseReporter.getReporter().report(msg, phase);
	}


	private static PhaseMessage phaseMessage(CopyPhase phase) {
		return switch (phase) {
			case IN_PROGRESS -> new PhaseMessage("Copying index is in progress", "Copying indexes are in progress");
			case FAILED      -> new PhaseMessage("Copy index failed", "Copying indexes failed");
			case SUCCESS     -> new PhaseMessage("Copied index successfully", "Copied indexes successfully");
			// INFO is rejected, so only the three copy phases may be reported here.
			case INFO        -> throw new IllegalArgumentException("INFO is not an index-copy phase");
		};
	}


	private static class CopyTask extends BaseBackgroundTask<Boolean> {

		private final List<Document> indexes;
		private final CopyJob job;
		private final IndexCopier ic;


		CopyTask(IndexCopier ic, CopyJob job, List<Document> indexes) {
			this.ic = ic;
			this.job = job;
			this.indexes = indexes;
		}


		@Override
		protected Boolean work() {
			// Returns true once createIndexes returns.
			job.createIndexes(indexes, true, true);
			return true;
		}

	}


	private static class CopyCallback extends CollBackgroundTaskCallback<Boolean> {

		private final List<CollectionRef> sources;
		private final DocumentLocation destination;
		private final IndexCopier ic;
		private final PhaseReporter reporter;


		CopyCallback(IndexCopier ic, PhaseReporter reporter, List<CollectionRef> sources, DocumentLocation destination) {
			this.ic = ic;
			this.reporter = reporter;
			this.sources = sources;
			this.destination = destination;
		}


		@Override
		public void onSuccess(Boolean result) {
			// Finishing work is deferred with runAsync before it touches the tree.
			runAsync(() -> ic.onCopyFinished(sources, destination, reporter));
		}


		@Override
		public void onError(Throwable err) {
			MessageDialogs.showWarningMessage(AppWindow.getShell(), "Failed to copy indexes", err.getMessage());

			if (null!=reporter && CollectionUtils.isNotEmpty(sources)) {
				setPhaseStatus(reporter, sources, CopyPhase.FAILED);
			}
		}

	}


	private void onCopyFinished(List<CollectionRef> sources, DocumentLocation destination, PhaseReporter reporter) {
		var treePanel = appWindow.getTreePanel();
		var projectNode = treePanel.findProjectNode(destination.getConnection());

		// If the destination connection has no project node, nothing is refreshed and no success
		// status is reported.
		if (projectNode ==null) {
			return;
		}

		refreshNode(treePanel, projectNode, destination);

		if (isUsable(reporter) && CollectionUtils.isNotEmpty(sources)) {
			// The old message is cleared before success is reported.
			reporter.setMessage(null);
			setPhaseStatus(reporter, sources, CopyPhase.SUCCESS);
		}
	}


	/**
	 * Refreshes the target collection's node in the tree, so that it shows the copied indexes. If
	 * the database or collection node is absent, nothing changes.
	 */
	private static void refreshNode(TreePanel treePanel, ProjectNode projectNode, DocumentLocation destination) {
		var containerNode = projectNode.findDatabase(destination.getDatabaseName());

		if (containerNode ==null) {
			return;
		}

		var targetColl = containerNode.findCollection(destination.getCollectionName());

		if (targetColl !=null) {
			treePanel.refreshNode(targetColl);
		}
	}

}
