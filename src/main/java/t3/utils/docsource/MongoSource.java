package t3.utils.docsource;

import com.mongodb.MongoException;
import com.mongodb.MongoExecutionTimeoutException;
import com.mongodb.MongoSocketException;
import com.mongodb.client.MongoClient;

import java.util.function.Consumer;

import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import app.utils.Triple;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionException;
import t3.utils.connman.cache.ConnectionLease;
import t3.utils.mongo.data.DataException;

/**
 * DataSource implementation which reads the contents of a single collection.
 */
public final class MongoSource implements DataSource
{
	private ConnectionLease connector;
	/**
	 * Set only when connect() took the connection from the lease, so close() never releases a
	 * connection handed to the second constructor.
	 */
	private boolean ownsConnection = false;
	
	/**
	 * A client object. Must be somehow initialized before use.
	 */
	public Connection client;
	
	/**
	 * A collection object. Must be somehow initialized before use.
	 */
	public final t3.utils.database.collection.MongoColl collection;
	
	/**
	 * Finishes the source collection when the export completes if this flag is set.
	 */
	private final boolean finishOnEnd;

	/**
	 * If set, the DataSource will estimate an optimal batch size based on the collection
	 * statistics and assign it to the underlying source collection object.
	 */
	private boolean estimateBatch;
	
	/**
	 * Set when the underlying operation is finished.
	 */
	private boolean finished = false;

	/**
	 * Default constructor, takes connection through a ConnectionLease. Opens connection
	 * when {@link #open(Consumer)} is called, releases it on {@link #close()}.
	 * 
	 * @param connector used to request a connection from some external source.
	 * @param collection must be an already initialized MongoColl object
	 * @param finishOnEnd if true, the source collection will be finished
	 * (see MongoColl#finish) when export is complete
	 * @param estimateBatch if true, the DataSource will estimate an optimal batch size
	 * based on the collection statistics and assign it to the underlying source collection
	 * object.
	 */
	public MongoSource(
		ConnectionLease connector, t3.utils.database.collection.MongoColl collection,
		boolean finishOnEnd, boolean estimateBatch
	)
	{
		this.collection = collection;
		this.finishOnEnd = finishOnEnd;
		this.connector = connector;
		this.estimateBatch = estimateBatch;
	}
	
	/**
	 * Constructs MongoSource from a given connection, which is not released on close.
	 * 
	 * @param conn already established connection.
	 * @param collection must be an already initialized MongoColl object
	 * @param finishOnEnd if true, the source collection will be finished
	 * (see MongoColl#finish) when export is complete
	 * @param estimateBatch if true, the DataSource will estimate an optimal batch size
	 * based on the collection statistics and assign it to the underlying source collection
	 * object.
	 */
	public MongoSource(
		Connection conn, t3.utils.database.collection.MongoColl collection, boolean finishOnEnd,
		boolean estimateBatch
	)
	{
		// The connection is checked before any field is assigned, so it is validated before the
		// collection is bound to it.
		collection.checkConnection(conn);
		
		this.client = conn;
		
		this.collection = collection;
		this.finishOnEnd = finishOnEnd;
		this.estimateBatch = estimateBatch;
		
		this.collection.setConnection(client);
		// Must follow setConnection: estimateBatchSize reads statistics through client and the
		// collection's names.
		if(this.estimateBatch)
			this.collection.setBatchSize(estimateBatchSize());
	}
	
	/**
	 * Connect if there is not already an active connection.
	 */
	private void connect()
	{
		try
		{
			// Once client is set, later calls to open() do nothing.
			if(client == null)
			{
				this.client = this.connector.acquire();
				this.ownsConnection = true;

				if(client == null)
					throw new ConnectionException("Connection not available.");

				// Binding comes before the batch estimate, which needs client to be set.
				this.collection.setConnection(client);
				if(this.estimateBatch)
					this.collection.setBatchSize(estimateBatchSize());
			}
		}
		catch(MongoSocketException ex)
		{
			throw new DataException("Connection error to source database!", ex);
		}
		catch(MongoException ex)
		{
			throw new DataException("source database error!", ex);
		}
		catch(IllegalStateException ex)
		{
			throw new DataException("Connection to source database was closed!", ex);
		}
		catch(ConnectionException ce)
		{
			throw new DataException("Couldn't connect to source!", ce);
		}
		catch(Exception ex)
		{
			Logger.error(ex, "An error occurred while connecting to target database");
			throw new DataException("An error occurred while connecting to target database", ex);
		}
	}

	/**
	 * Open a connection if there is not already one active.
	 */
	@Override
	public void open(Consumer callback) { connect(); }

	public MongoClient getMongoClient() { return this.client.getClient(); }

	final void finish()
	{
		// finish() is idempotent, so collection.finish() runs at most once however often it is
		// called.
		if(finished) return;
		finished = true;
		
		if(finishOnEnd) collection.finish();
	}

	/**
	 * Estimate a batch size based on the collection stats.
	 */
	private int estimateBatchSize()
	{
		Pair p = client.getCollectionStats(collection.getDatabaseName(), collection.getCollectionName(), 3000);
		return computeBatchSize(collection.getDatabaseName(), collection.getCollectionName(), p);
	}
		
	/**
	 * Estimates an appropriate batchSize for the given database and collection by
	 * estimating the amount of time it takes to load that amount of data.
	 * @param dbName database name
	 * @param collname collection name
	 * @param data collection statistics
	 * @return the estimated batch size, or 0 if no statistics are available
	 */
	public static int computeBatchSize(final String dbName, final String collname, Pair data)
	{
		final Triple<Long, Integer, Integer> summary = 
		t3.utils.mongo.stats.CollectionStats.summarize(data);
		// No statistics gives 0; when the batch is estimated, that 0 is passed to setBatchSize as
		// is.
		if(summary == null)
			return 0;
		
		final long totalDocuments = summary.first;
		final int avgDocSize = summary.second;
		final int totalSize = summary.third;
		
		Logger.debug(String.format("statistics for %s.%s: total document count = %d, "
							  + "average document size = %d",
				dbName, collname, totalDocuments, avgDocSize));
						
		// Example: a throughput estimate of 500 with an average document size of 1000 gives
		// 1024*500/1000 = 512 documents per second.
		final double docsPerSecond = (double) (1024 * t3.utils.mongo.stats.CollectionStats.estimateThroughput(totalSize)) / avgDocSize;

		// Half a minute's worth of documents: 0.5*512*60 = 15360.
		int batchSize = (int) Math.floor(0.5*docsPerSecond * 60);
		
		// cap a batch at about 16 MB of data.
		batchSize = (int) Math.min(batchSize, (16000000 / avgDocSize));
		// the batch size cannot be smaller than one!
		batchSize = (int) Math.max(batchSize, 1);
				
		// With avgDocSize 1000 the cap is 16000000/1000 = 16000, so 15360 stands; a 20000000-byte
		// average caps at 0, which the floor raises to 1.
		Logger.debug(String.format("by our estimate, %d document(s) = %d byte(s) will take "
							  + "%.03f second(s) to fetch", batchSize,
				batchSize * avgDocSize, ((double) batchSize / docsPerSecond)));

		return batchSize;
	}

	/**
	 * Gets a string which represents this data source as a whole.
	 */
	@Override
	public String getDisplayString()
	{
		ConnectionConfig info = null;
		// The lease's configuration wins when both are present, which is always the case after
		// connect().
		if(this.connector != null)
			info = this.connector.getConnectionInfo();
		else if(this.client != null)
			info = this.client.getConfig();
			
		String str = collection.getDatabaseName() + "." + collection.getCollectionName();
		if(info != null) str += "@" + info.getName();
		return str;
	}

	/**
	 * Run the count function with a five second time limit.
	 * 
	 * @return The count of the items in the cursor, or -2 if the DB timed out.
	 */
	@Override
	public long count()
	{
        try {
            // Only a timeout maps to -2; any other exception from count propagates to the caller.
            return this.collection.count(5000);
        }
        catch(MongoExecutionTimeoutException ex)
        {
            Logger.debug(ex);
        }
		
        return -2;
	}

	@Override
	public void close()
	{
		// The collection is always closed; the connection is released only if this source acquired
		// it.
		collection.close();
		
		if(ownsConnection && connector != null)
			connector.release();
	}

	@Override
	public DocumentCursor cursor() { return new ContextItem(this); }
}
