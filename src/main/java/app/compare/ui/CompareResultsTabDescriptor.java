/*
 * Describes the comparison results tab to the tab framework: its sort order, its type key
 * "CompareResultsTab", the compare-and-sync feature it needs, and how to build it. create returns
 * a CompareResultsView bound to this descriptor and the given parameters.
 */
package app.compare.ui;

import java.util.Map;

import app.utils.Feature;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

public class CompareResultsTabDescriptor extends TabDescriptorBase {

    public CompareResultsTabDescriptor() {
        super();
    }

    public CompareResultsTabDescriptor(final Map<String, String> params) {
        super(params);
    }

    @Override
    public int getOrder() {
        return 3;
    }

    @Override
    public String getType() {
        return "CompareResultsTab";
    }

    @Override
    public Feature getAppFeature() {
        return Feature.COMPARE_AND_SYNC;
    }

    /**
     * Typed form of create, which create delegates to, returning the concrete view instead of
     * Persistable.
     */
    public CompareResultsView createTab (final ComponentParams params) {
        return new CompareResultsView (this, params);
    }

    @Override
    public Persistable create (final ComponentParams params) {
        return createTab (params);
    }
}
