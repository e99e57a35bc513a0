/*
 * Estimates plan-stage costs from collection statistics for the stages that implement it. The
 * statistics come from the input stage: its stored stats document if there is one, otherwise a
 * request through its stats client. Collection cost is examined documents times avgObjSize. Index
 * cost is examined entries times the index size divided by the document count. Both answer -1 when
 * the statistics or a needed field are absent.
 */
package t3.utils.plan.stage;

import java.util.function.Predicate;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.StatsFormatter;
import t3.utils.command.CommandBuilder;
import t3.utils.convert.format.text.StatsFormatterImpl;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import t3.utils.plan.ParentStage;

interface IndexStatsProvider
{
	ParentStage getInputStage();

	/**
	 * Every failure gives -1, including zero examined, so 0 yields -1 rather than 0.
	 */
	default long estimateCollectionCost(String database, String collData, long examined)
	{
		if (examined <= 0)
		{
			return -1;
		}

		DocumentField stats = getCollectionStats(database, collData);
		if (stats == null || stats.isEmpty())
		{
			return -1;
		}

		FieldNode avgObjSize = stats.getChild("avgObjSize");
		if (avgObjSize == null || !(avgObjSize.getValue() instanceof Number))
		{
			return -1;
		}

		return examined * ((Number)avgObjSize.getValue()).longValue();
	}

	/**
	 * Unlike estimateCollectionCost, a count of zero or below is returned unchanged, so 0 gives 0
	 * and -1 gives -1.
	 */
	default long estimateIndexCost(String database, String collData, String indexName, long examined)
	{
		if (examined <= 0)
		{
			return examined;
		}

		// The validator only checks results from the stats client, because a stored stats document
		// skips it; that is why the checks below repeat it.
		DocumentField stats = fetchStats(database, collData, (Predicate<DocumentField>) (s) -> s.getChild("indexSizes").getChild(indexName) != null);
		if (stats == null || stats.isEmpty())
		{
			return -1;
		}

		FieldNode indexSizes = stats.getChild("indexSizes");
		if (indexSizes == null || indexSizes.getChild(indexName) == null)
		{
			return -1;
		}

		FieldNode count = stats.getChild("count");
		if (count == null)
		{
			return -1;
		}

		// A count of zero is replaced by 1 in the divisor below, so an empty collection does not
		// divide by zero.
		long countValue = ((Number)count.getValue()).longValue();

		// average index entry size per document, times the examined entries
		return examined * (((Number)stats.getChild("indexSizes").getChild(indexName).getValue()).longValue() / (countValue != 0 ? countValue : 1));
	}

	default DocumentField getCollectionStats(String database, String collData)
	{
		return fetchStats(database, collData, null);
	}

	/**
	 * This is an interface field, so it is implicitly static and final, and every implementer
	 * shares one formatter.
	 */
	StatsFormatter formatter = new StatsFormatterImpl();

	/**
	 * It returns null when the client gives no result or the validator rejects it. Stored stats
	 * are converted and returned without validation or logging.
	 */
	default DocumentField fetchStats(String database, String collData, Predicate statsValidator)
	{
		Document stats = getInputStage().getStatsDocument();
		if (stats != null)
		{
			return CommandBuilder.fromDocument(stats);
		}

		// 3000 is passed unchanged to getPairStats, and only the first element of the returned
		// pair is used as the statistics.
		Pair result = getInputStage().getStatsClient().getPairStats(database, collData, 3000);
		if (result == null)
		{
			return null;
		}

		DocumentField statsDoc = (DocumentField)result.getFirst();

		if (statsValidator != null)
		{
			if (!(statsValidator.test(statsDoc)))
			{
				return null;
			}
		}

		Logger.debug(String.format("got statistics for %s.%s:\n" + "%s", database, collData, formatter.format(statsDoc).text));

		return statsDoc;
	}
}
