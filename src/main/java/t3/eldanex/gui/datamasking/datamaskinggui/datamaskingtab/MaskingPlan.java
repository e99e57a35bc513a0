/*
 * Subclass of MaskingPipeline with the names the collection import uses. select and useDefaults
 * switch the current field masks, and getResult builds a MaskingResult from those masks, the
 * output and the provider.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.providers.DefaultMaskingProvider;

/**
 * The masking pipeline as the collection import's preview uses it: select the fields of an open
 * editor or use the unit's own, then take the result.
 */
public class MaskingPlan extends MaskingPipeline {

    private MaskingPlan(Consumer<Document> output, List maskers, DefaultMaskingProvider provider) {
        super(output, maskers, provider);
    }

    public static MaskingPlan create(Consumer<Document> output, List maskers, DefaultMaskingProvider provider) {
        return new MaskingPlan(output, maskers, provider);
    }

    public void select(List maskers) {
        apply(maskers);
    }

    public void useDefaults() {
        applyDefaults();
    }

    public MaskingResult getResult() {
        // Reads the masks chosen last. The result copies them, so a later select leaves it
        // unchanged.
        return new MaskingResult(getOutput(), getMasks(), getProvider());
    }
}
