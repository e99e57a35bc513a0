/*
 * Ends the factory chain with null rather than throwing. Persistable.restore therefore does not
 * try a constructor, but logs a warning and returns null.
 */
package t3.utils.tabs;

/**
 * The saved state of a view that can't be rebuilt from it (e.g. one fed from an open cursor): it
 * names the view's type, and restoring it creates nothing.
 */
public abstract class TabDescriptorAdapter extends TabDescriptorBase {

    protected TabDescriptorAdapter() {
    }

    /** Nothing to restore: the view's data is gone with the session. */
    @Override
    public Persistable newPanel(ComponentParams params) {
        return null;
    }
}
