/*
 * Immutable setting, fixed at construction, telling a documents view whether to add a copy button
 * to its tool bar.
 */
package app.utils.docsview;

/**
 * What a documents view offers on its tool bar besides its own items.
 */
public class DocsViewConfig {

    private final boolean copyEnabled;

    public DocsViewConfig(boolean copyEnabled) {
        this.copyEnabled = copyEnabled;
    }

    /** True when the tool bar has a button copying the shown text. */
    public boolean isCopyEnabled() {
        return copyEnabled;
    }
}
