/*
 * Reads sample documents from a collection through DocumentSampler, either at once with a fixed
 * sample size or on a new named thread with a caller's limit. Both paths go through sample, which
 * also copies the stored source options onto the session's current mapping once the read has
 * succeeded.
 */
package t3.eldanex.gui.editors;

import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import org.pmw.tinylog.Logger;

import app.utils.NamedThread;
import app.utils.connman.Connection;
import t3.utils.sqlexport.DocumentSampler;
import t3.utils.sqlexport.model.FieldPath;
import t3.utils.sqlexport.mongomappings.TableMapping;
import t3.utils.storage.legacy.store.StoredEntry;

/**
 * Reads the sample documents of a migration unit's collection (the documents the preview shows
 * and new mappings are made from), applying the options stored for the source to its mapping.
 */
class MappingLoader
{
	/**
	 * The number of documents load asks for; loadAsync takes its own limit.
	 */
	private static final int SAMPLE_SIZE = 50;

	final MigrationMappingComposite owner;

	MappingLoader(MigrationMappingComposite owner)
	{
		this.owner = owner;
	}

	/**
	 * Reads the sample documents now.
	 *
	 * @param collection the source collection
	 * @param catalog    the source database, used when database is null
	 * @param database   the source database
	 * @param entry      the options stored for the source; null when there are none
	 * @return the documents; empty without a connection or when reading fails
	 */
	List load(Connection connection, String collection, String catalog, String database, StoredEntry entry)
	{
		DocumentSampler sampler = sample(connection, collection, catalog, database, SAMPLE_SIZE, entry);
		return sampler == null ? Collections.emptyList() : sampler.getDocuments();
	}

	/**
	 * Reads up to limit sample documents on a thread of its own, then hands the fields found and
	 * the documents to the callback (on that thread).
	 */
	void loadAsync(Connection connection, String collection, String catalog, int limit, BiConsumer<FieldPath, List> done,
		String database, StoredEntry entry)
	{
		// done runs on this worker thread, so any SWT widgets it touches must be reached through
		// the display thread; when sampling yields nothing the callback is not called at all.
		new NamedThread(() -> {
			DocumentSampler sampler = sample(connection, collection, catalog, database, limit, entry);
			if (sampler != null)
			{
				done.accept(sampler.getSchema(), sampler.getDocuments());
			}
		}, "Migration To SQL: Load Sample Documents").start();
	}

	private DocumentSampler sample(Connection connection, String collection, String catalog, String database, int limit,
		StoredEntry entry)
	{
		if (connection == null || collection == null)
		{
			return null;
		}
		// The database argument wins over catalog; catalog is used only when database is null.
		String source = database != null ? database : catalog;
		try
		{
			DocumentSampler sampler = DocumentSampler.sample(connection, source, collection, limit);
			TableMapping mapping = owner.getSession().getMapping();
			if (entry != null && mapping != null)
			{
				// Done only after sampling succeeded, so a failed read leaves the mapping's
				// options as they were.
				mapping.setOptions(entry.getOptions());
			}
			return sampler;
		}
		catch (RuntimeException e)
		{
			// Only runtime exceptions are caught; they are logged and become the null result that
			// callers treat as no documents.
			Logger.error(e, "Could not read sample documents of {}.{}", source, collection);
			return null;
		}
	}
}
