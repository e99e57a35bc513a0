/*
 * Adds no accessors; EventBus builds one for each "RESET" notification and hands it to
 * onCacheReset.
 */
package sharing.model;

/**
 * Everything cached about shared folders is void (e.g. another account signed in), so caches drop it.
 */
public class CacheResetEvent extends ModelBase {

    public CacheResetEvent(ModelContext context) {
        super(context);
    }
}
