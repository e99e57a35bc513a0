/*
 * A MaskerState under another name that adds nothing. Its constructor is public, where
 * MaskerState's is protected, so it can be built from outside the package.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.providers.DefaultMaskingProvider;

/**
 * The masking in force for a preview run, as a {@link MaskingPlan} gives it.
 */
public class MaskingResult extends MaskerState {

    public MaskingResult(Consumer<Document> output, List<FieldMask> masks, DefaultMaskingProvider provider) {
        super(output, masks, provider);
    }
}
