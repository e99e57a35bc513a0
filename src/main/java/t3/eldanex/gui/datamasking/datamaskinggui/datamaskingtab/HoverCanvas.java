/*
 * Thin public front for MaskingPipeline. useSample and useDefaults pick which field masks are
 * current, and build fixes them into a MaskingResult together with the output and provider, so
 * later picks don't change a result already built.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.providers.DefaultMaskingProvider;

/**
 * The masking pipeline as the SQL import's preview uses it: the fields of an open editor or the
 * unit's own, then the masking for the run.
 */
public class HoverCanvas extends MaskingPipeline {

    private HoverCanvas(Consumer<Document> output, List maskers, DefaultMaskingProvider provider) {
        super(output, maskers, provider);
    }

    public static HoverCanvas create(Consumer<Document> output, List maskers, DefaultMaskingProvider provider) {
        return new HoverCanvas(output, maskers, provider);
    }

    public void useSample(List maskers) {
        apply(maskers);
    }

    public void useDefaults() {
        applyDefaults();
    }

    public MaskingResult build() {
        // Call this after choosing the masks; the result keeps its own copy of them.
        return new MaskingResult(getOutput(), getMasks(), getProvider());
    }
}
