/*
 * Implements the query builder callbacks by forwarding to a QueryBuilderPanel and reading its
 * fields directly. The getters return the panel's current field values.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.List;
import java.util.Map;

import t3.utils.settings.AppSettings;

/**
 * Query builder callbacks implementation.
 */
class QueryBuilderCallbacksImpl implements QueryBuilderCallbacks {

    final QueryBuilderPanel owner;

    QueryBuilderCallbacksImpl(QueryBuilderPanel owner) {
        this.owner = owner;
    }

    @Override
    public void reset() {
        // Order matters: the shared session state is cleared first, then the panel's containers,
        // and then the panel's reset action runs.
        SessionState.getInstance().reset();
        owner.resetContainers();
        owner.resetAction.run();
    }

    @Override
    public void refresh() {
        owner.refresh();
    }

    @Override
    public void applyChanges() {
        // The tracking setting is read once from the application settings. It is then pushed to
        // all three container lists and to the filter and sort containers.
        boolean isTrackingEnabled = AppSettings.getInstance().isTrackingEnabled();
        List sortContainers = owner.getSortContainers();
        List fieldContainers = owner.getFieldContainers();
        List conditionContainers = owner.getConditionContainers();
        owner.applyTracking(sortContainers, isTrackingEnabled);
        owner.applyTracking(fieldContainers, isTrackingEnabled);
        owner.applyTracking(conditionContainers, isTrackingEnabled);
        owner.filterContainer.setTrackingEnabled(isTrackingEnabled);
        owner.sortContainer.setTrackingEnabled(isTrackingEnabled);
    }

    @Override
    public void notifyChanged() {
        // The panel's own change event fires first; the optional query change listener is called
        // only when one is set.
        owner.fireChanged();
        if (owner.changeListener != null) {
            owner.changeListener.queryChanged();
        }
    }

    @Override
    public void updateLayout() {
        owner.updateLayout();
    }

    @Override
    public void setTracking(boolean tracking) {
        // Tracking is stored as a mode value: true maps to QUERY_MEMBER and false to null.
        owner.trackingMode = tracking ? MemberKind.QUERY_MEMBER
                : null;
    }

    @Override
    public boolean isTracking() {
        // Any mode other than QUERY_MEMBER, including null, reads as not tracking.
        return owner.trackingMode == MemberKind.QUERY_MEMBER;
    }

    @Override
    public String[] getFieldNames() {
        return owner.fieldNames;
    }

    @Override
    public String[] getOperatorNames() {
        return owner.operatorNames;
    }

    @Override
    public Map getValueMap() {
        return owner.valueMap;
    }

    @Override
    public int getMaxItems() {
        return owner.maxItems;
    }
}
