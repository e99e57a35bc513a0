package t3.eldanex.gui.activation;

import java.util.Set;

/**
 * A wizard page on which the user picks settings of another installation to take over.
 */
public interface ImportSelectionProvider {

    /**
     * The names of the picked settings (empty when none).
     */
    Set getSelectedSettings();
}
