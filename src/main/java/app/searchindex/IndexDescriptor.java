package app.searchindex;

import app.search.index.SearchIndexStatus;
import app.search.index.model.IndexStatus;
import app.search.index.model.IndexStatusDetail;

/**
 * Presentation model for a single index status row in the details table.
 *
 * <p>Maps an {@link IndexStatusDetail} to display strings.
 */
final class IndexDescriptor
{
	/** Placeholder shown for an absent or blank value (em dash). */
	static final String EMPTY_VALUE = "—";

	private final String name,
						 type,
			             queryable,
						 primaryDetail,
			             secondaryDetail;

	
	/**
	 * Every absent or blank value is shown as EMPTY_VALUE, so no getter returns null.
	 */
	private IndexDescriptor(IndexStatusDetail detail)
	{
		name  			= valueOrDash(detail.getHostname());
		type  			= typeDisplayName(detail.getStatus());
		queryable 		= yesOrNo(detail.isQueryable());
		primaryDetail 	= describeDetail(detail.getMainIndex());
		secondaryDetail = describeDetail(detail.getStagedIndex());
	}

	/** Creates a descriptor formatted from the given status row. */
	static IndexDescriptor of(IndexStatusDetail detail)
	{
		return new IndexDescriptor(detail);
	}
	
	/** The host name reporting this status. */
	String getName()
	{
		return name;
	}
	
	/** The display name of the reported status. */
	String getType()
	{
		return type;
	}
	
	/** Whether the index is queryable on this host ("Yes"/"No"/"—" if unknown). */
	String getQueryable()
	{
		return queryable;
	}
	
	/** The status of the main index ("—" when absent). */
	String getPrimaryDetail()
	{
		return primaryDetail;
	}
	
	/** The status of the staged index ("—" when absent). */
	String getSecondaryDetail()
	{
		return secondaryDetail;
	}

	/** Returns the value, or an em dash when it is absent or blank. */
	private static String valueOrDash(String value)
	{
		return value == null || value.isBlank() ? EMPTY_VALUE : value;
	}

	/**
	 * Maps a raw status string to its display name, falling back to the raw
	 * value for unknown statuses and an em dash for blanks.
	 */
	private static String typeDisplayName(String serverValue)
	{
		if (serverValue == null || serverValue.isBlank())
			return EMPTY_VALUE;
		else
		{
			var type	= SearchIndexStatus.fromServerValue(serverValue);
			
			// Unknown statuses keep the raw server text. A server value "X" that is not recognized
			// displays as "X".
			return type == SearchIndexStatus.UNKNOWN ? serverValue : type.getDisplayName();
		}
	}

	private static String yesOrNo(Boolean value)
	{
		// Three states: null means unknown and displays as a dash.
		if (value == null)
			return EMPTY_VALUE;
		else
			return value ? "Yes" : "No";
	}

	/**
	 * Describes an index sub-status as "status (queryable)", or just "status"
	 * when it is not flagged queryable, or an em dash when absent.
	 */
	private static String describeDetail(IndexStatus detail)
	{
		String  status;
		
		if (detail == null)
			return EMPTY_VALUE;
		
		status	= typeDisplayName(detail.getStatus());
		
		// A blank status yields a dash even when the sub-status is flagged queryable.
		if (EMPTY_VALUE.equals(status))
			return EMPTY_VALUE;
		
		else
			return Boolean.TRUE.equals(detail.isQueryable()) ? status + " (queryable)" : status;
	}
}
