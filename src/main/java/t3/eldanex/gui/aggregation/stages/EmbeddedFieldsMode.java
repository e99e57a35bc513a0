/*
 * Holds one edited pipeline stage as an immutable value: its operator, the text of its stage
 * document and an enabled flag, all fixed at construction and only read afterwards.
 */
package t3.eldanex.gui.aggregation.stages;

/**
 * One stage of an aggregation pipeline as edited: its operator (e.g. {@code $group}), the text of
 * the stage document, and whether the stage is enabled.
 */
public class EmbeddedFieldsMode {

    private final String operator;
    private final String stageText;
    /**
     * Set once in the constructor and never changed, so toggling a stage means building a new
     * instance.
     */
    private final boolean enabled;

    public EmbeddedFieldsMode(String operator, String stageText, boolean enabled) {
        this.operator = operator;
        this.stageText = stageText;
        this.enabled = enabled;
    }

    public String getOperator() {
        return operator;
    }

    /** The stage's document, e.g. {@code { _id: "$city", n: { $sum: 1 } }}. */
    public String getStageText() {
        return stageText;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
