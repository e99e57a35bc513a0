package sharing.model;

/**
 * Reacts to each overridden change callback in the same way: it asks the Refresher to refresh and
 * ignores the event or model passed in.
 */
class CallbackAdapter implements ChangeListener {

    final EventBus updater;
    final Refresher refresher;

    /**
     * The refresher is what every callback calls. The event bus is kept in updater.
     */
    CallbackAdapter(Refresher refresher, EventBus eventBus) {
        this.refresher = refresher;
        this.updater = eventBus;
    }

    @Override
    public void onNodeChanged(SharedNode node) {
        this.refresher.refresh();
    }

    @Override
    public void onCacheReset(CacheResetEvent event) {
        this.refresher.refresh();
    }

    @Override
    public void onEntryChanged(EntryChangeEvent event) {
        this.refresher.refresh();
    }

    @Override
    public void onResourceChanged(ResourceBase resource) {
        this.refresher.refresh();
    }

    @Override
    public void onEntityChanged(FolderChangeEvent event) {
        this.refresher.refresh();
    }

    @Override
    public void onStateChanged(StateChangeEvent event) {
        this.refresher.refresh();
    }

    @Override
    public void onItemChanged(ResourceItem item) {
        this.refresher.refresh();
    }

    @Override
    public void onFileChanged(SharedFile file) {
        this.refresher.refresh();
    }

    @Override
    public void onSyncEvent(SyncEvent event) {
        this.refresher.refresh();
    }
}
