/*
 * Ten fixed colours held as an immutable list, with the accent colour at index 0.
 */
package t3.utils.gui.fx.controls;

import java.util.List;

/**
 * The colours JavaFX parts of the program draw with (charts, selected breadcrumb), as hex strings "#rrggbb",
 * the accent colour first.
 */
public final class FxColors {

    /**
     * Callers that pick colours by index get ten distinct values; List.of rejects any attempt to
     * change the list.
     */
    public static final List<String> COLORS = List.of("#3d8fd1", "#f0a30a", "#60a917", "#d80073", "#6a00ff",
            "#00aba9", "#a20025", "#825a2c", "#647687", "#e3c800");

    private FxColors() {
    }
}
