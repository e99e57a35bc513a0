/*
 * Extends QueryBuilderPanel with a factory that first tries to restore a saved builder and
 * otherwise builds a fresh one and registers its state. It also has helpers to load and save the
 * two sash weights in user preferences, and to compare or apply a FindQuery. The consumers and the
 * run action go both to the constructor and, under named keys, into ComponentParams, so a restored
 * builder is given the same callbacks.
 */
package t3.eldanex.mongodb.query.builder;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

import app.utils.QueryBuilderDescriptor;
import t3.eldanex.mongodb.querybuilder.QueryBuilderPanel;
import t3.utils.query.model.FindQuery;
import t3.utils.settings.UserPreferences;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;

/**
 * The visual query builder of a collection tab. It writes its filter, sort and projection to the
 * tab's query fields, runs the query on Run, and takes the tab's query back when it is edited by
 * hand. Its state is saved with the tab and restored with it.
 */
public class VisualQueryBuilder extends QueryBuilderPanel {

    private static final String WEIGHTS_KEY = "sashWeights";

    /**
     * Builds the builder, or restores it when the tab being restored carries builder state.
     */
    public static VisualQueryBuilder create(Composite parent, Consumer<String> queryConsumer,
                                            Consumer<String> sortConsumer, Consumer<String> projectionConsumer,
                                            Runnable runAction) {
        // The keys parent, query, sort, projection and run name the values that the restoring
        // constructor receives through ComponentParams.
        ComponentParams params = new ComponentParams("parent", parent, "query", queryConsumer,
                "sort", sortConsumer, "projection", projectionConsumer, "run", runAction);
        VisualQueryBuilder builder = (VisualQueryBuilder) Persistable.restore(VisualQueryBuilder.class, params);
        // A null result from restore leads to a freshly built builder.
        if (builder == null) {
            builder = new VisualQueryBuilder(parent, queryConsumer, sortConsumer, projectionConsumer, runAction);
            // Only a freshly built builder registers its state here; a restored one comes through
            // the two-argument constructor.
            builder.registerState();
        }
        return builder;
    }

    protected VisualQueryBuilder(Composite parent, Consumer<String> queryConsumer, Consumer<String> sortConsumer,
                                 Consumer<String> projectionConsumer, Runnable runAction) {
        super(parent, queryConsumer, sortConsumer, projectionConsumer, runAction);
    }

    public VisualQueryBuilder(QueryBuilderDescriptor state, ComponentParams params) {
        super(state, params);
    }

    /**
     * The saved weights of the results/builder sash, or the given defaults.
     */
    public static int[] loadWeights(UserPreferences preferences, int results, int builder) {
        int[] defaults = {results, builder};
        if (preferences == null) {
            return defaults;
        }
        int[] weights = preferences.get(WEIGHTS_KEY, defaults);
        // A stored value is used only if it holds exactly two positive weights. For example, {0,
        // 5} or a three-element array falls back to {results, builder}.
        return weights == null || weights.length != 2 || weights[0] <= 0 || weights[1] <= 0 ? defaults : weights;
    }

    public static void saveWeights(UserPreferences preferences, int[] weights) {
        // Anything other than a two-element array is ignored. Positive values are checked only
        // when loading.
        if (preferences != null && weights != null && weights.length == 2) {
            preferences.put(WEIGHTS_KEY, weights);
        }
    }

    /**
     * True when the find query is one the builder should show: it differs from what the builder
     * shows now.
     */
    public boolean matchesQuery(FindQuery query, String database, String collection) {
        if (query == null) {
            return false;
        }
        return differsFrom(query.getFilter(), query.getProjectionDoc(), query.getSortDoc());
    }

    /**
     * Shows the find query's filter, projection and sort in the builder.
     */
    public void apply(FindQuery query) {
        // The query must not be null here, unlike in matchesQuery.
        applyQuery(query.getFilter(), query.getProjectionDoc(), query.getSortDoc());
    }
}
