/*
 * Immutable value object. The constructor stores the window, format, origin and container as given
 * and copies the source list, and the getters return them unchanged.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;

import t3.utils.export.options.ExportFormat;
import t3.utils.swt.tabs.TabContainer;

/**
 * An export configured in a wizard and waiting to be launched: the sources picked, the format,
 * where the request came from and the tab area its tabs open in.
 */
public class ContextNode {

    private final AppWindow window;
    private final List<?> sources;
    private final ExportFormat format;
    private final String origin;
    private final TabContainer container;

    /**
     * @param origin    where the export was started (for logs)
     * @param container the tab area the export's tabs open in; null for the active one
     */
    public ContextNode(AppWindow window, List<?> sources, ExportFormat format, String origin, TabContainer container) {
        this.window = window;
        // Copied so that later changes to the caller's list do not change this export; a null list
        // throws here.
        this.sources = new ArrayList<>(sources);
        this.format = format;
        this.origin = origin;
        this.container = container;
    }

    public AppWindow getWindow() {
        return window;
    }

    public List<?> getSources() {
        return sources;
    }

    public ExportFormat getFormat() {
        return format;
    }

    public String getOrigin() {
        return origin;
    }

    public TabContainer getContainer() {
        return container;
    }
}
