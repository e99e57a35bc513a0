/*
 * Builds ExportAvailability presets for query, aggregation, cursor and selected-cursor exports.
 * Each preset swaps in suppliers that call AppRuntime.hasFeature each time they are asked, so a
 * feature change is seen later, and leaves every other check at its false default.
 */
package t3.utils.export.options;

import app.utils.AppRuntime;
import app.utils.Feature;

public class ExportAvailabilityFactory {

    public static ExportAvailability forQueryExport() {
        ExportAvailability result = new ExportAvailability();
        result.queryAvailable = () -> AppRuntime.hasFeature(Feature.EXPORT_FIND_QUERY);
        // The query and aggregation presets share this entire-collection check but gate the query
        // scope on different features: find queries versus aggregation queries.
        result.entireCollectionAvailable = () -> AppRuntime.hasFeature(Feature.EXPORT_ENTIRE_COLLECTION);
        return result;
    }

    public static ExportAvailability forAggregationExport() {
        ExportAvailability result = new ExportAvailability();
        result.entireCollectionAvailable = () -> AppRuntime.hasFeature(Feature.EXPORT_ENTIRE_COLLECTION);
        result.queryAvailable = () -> AppRuntime.hasFeature(Feature.EXPORT_AGGREGATION_QUERY);
        return result;
    }

    public static ExportAvailability forCursorExport() {
        ExportAvailability result = new ExportAvailability();
        result.cursorAvailable = () -> AppRuntime.hasFeature(Feature.EXPORT_CURRENT_CURSOR);
        return result;
    }

    public static ExportAvailability forSelectedCursorExport() {
        ExportAvailability result = new ExportAvailability();
        result.cursorAvailable = () -> AppRuntime.hasFeature(Feature.EXPORT_CURRENT_CURSOR);
        // Adds the selected-documents check on top of the same cursor check that forCursorExport
        // sets.
        result.selectedDocsAvailable = () -> AppRuntime.hasFeature(Feature.EXPORT_SELECTED_DOCUMENTS);
        return result;
    }
}
