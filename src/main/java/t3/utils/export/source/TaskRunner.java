/*
 * Scans a DataSource on an executor. ObjectField items are counted as documents and everything
 * else as skipped. Each document's fields are merged into one DocumentField. The source is always
 * closed when reading ends, and the callback runs only when reading finished without an exception.
 */
package t3.utils.export.source;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

import org.pmw.tinylog.Logger;

import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.ObjectField;
import t3.utils.docsource.DataSource;

/**
 * Scans the documents of a source in the background and merges them into one field tree that holds every field
 * any document has (with the value first seen), then reports the tree with the number of documents read and the
 * number skipped because they weren't documents.
 */
public class TaskRunner
{
	/**
	 * Receives the merged field tree of a finished scan.
	 */
	@FunctionalInterface
	public interface ScanCallback
	{
		void accept(Object document, long records, long skipCount);
	}

	/**
	 * Starts the scan; the future completes after the callback ran, or exceptionally when reading failed.
	 *
	 * @param executor where the scan runs; null for the common pool
	 */
	public CompletableFuture<Void> run(DataSource source, ScanCallback callback, Executor executor)
	{
		return CompletableFuture.runAsync(() ->
		{
			DocumentField merged = new DocumentField();
			// Index 0 counts documents and index 1 counts skipped items; it is an array because
			// the lambda can't assign to local variables.
			long[] counts = new long[2];
			try
			{
				source.forEachItem(item ->
				{
					if (item instanceof ObjectField document)
					{
						merge(merged, document);
						counts[0]++;
					}
					else
					{
						counts[1]++;
					}
				});
			}
			finally
			{
				// A failing close is only logged, so it neither hides a read error nor stops the
				// callback.
				try
				{
					source.close();
				}
				catch (Exception e)
				{
					Logger.debug(e, "Closing the scanned source failed");
				}
			}
			// Not reached when forEachItem throws; that exception completes the future
			// exceptionally instead.
			callback.accept(merged, counts[0], counts[1]);
		}, executor != null ? executor : ForkJoinPool.commonPool());
	}

	/**
	 * Adds fields that aren't present yet and recurses into objects that both sides have. A field
	 * already known as a value, or known with a different type, keeps its first form; for example,
	 * {a:1} followed by {a:{b:2}} leaves a as 1.
	 */
	private static void merge(ObjectField target, ObjectField document)
	{
		for (FieldNode field : (List<FieldNode>) document.getChildren())
		{
			FieldNode known = target.getChild(field.getName());
			if (known == null)
			{
				if (field instanceof ObjectField object)
				{
					// A new object is built by merging into an empty ObjectField, so its nested
					// fields follow the same first-seen rule.
					ObjectField copy = new ObjectField(target, field.getName());
					merge(copy, object);
					target.addChild(copy);
				}
				else
				{
					target.addChild(field.copyShallow());
				}
			}
			else if (known instanceof ObjectField knownObject && field instanceof ObjectField object)
			{
				merge(knownObject, object);
			}
		}
	}
}
