/*
 * Lists what an import or copy does when the target already holds data or a document with the same
 * _id. Each constant carries the text shown to users.
 */
package t3.utils.export;

/**
 * What an import or copy does when the target collection already holds data or a document with the same _id.
 */
public enum InsertionMode
{
	DROP_EXISTING_COLLECTION("Drop collection first"),
	CLEAR_EXISTING_COLLECTION("Clear collection first"),
	OVERWRITE_EXISTING("Overwrite documents with same _id"),
	SKIP("Skip documents with same _id"),
	INSERT_WITH_NEW_ID_ON_CLASH("Insert with new _id on clash"),
	ALWAYS_INSERT_WITH_NEW_ID("Always insert with new _id"),
	ABORT("Abort on duplicate _id");

	/**
	 * Also returned by toString(), so a combo that lists the constants shows the same text that
	 * toLongDescription() returns and callers compare against.
	 */
	private final String longDescription;

	InsertionMode(String longDescription)
	{
		this.longDescription = longDescription;
	}

	/**
	 * The text shown in menus and combos; callers map it back to the mode by comparing it.
	 */
	public String toLongDescription()
	{
		return longDescription;
	}

	@Override
	public String toString()
	{
		return longDescription;
	}
}
