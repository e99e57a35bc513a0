/*
 * Names the three ways an update check or download can start, each with a fixed lowercase label
 * that getLabel returns unchanged.
 */
package t3.utils.online.updates;

/**
 * What started an update check or download: the user (menu or dialog), the scheduled check, or an
 * update the user scheduled for the next start.
 */
public enum UpdateTrigger {
    MANUAL("manual"),
    AUTOMATIC("automatic"),
    NEXT_START("next_start");

    private final String label;

    UpdateTrigger(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
