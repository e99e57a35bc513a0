package app.utils;

/**
 * Tells a list sorter how to read and rename its items: the group an item belongs to, the label it
 * is ordered and de-duplicated by, and how to give it a new label.
 *
 * @param <T> the item type
 */
public abstract class MenuState<T> {
    /** Group id used for items that belong to no group. */
    protected String defaultKey = "";

    /**
     * The id of the group the item is sorted within; items of different groups are never compared.
     */
    protected abstract String getId(T item);

    /**
     * The label the item is sorted by.
     */
    protected abstract String getLabel(T item);

    /**
     * Gives the item a new label.
     */
    protected abstract void setValue(T item, String value);
}
