/*
 * Keeps the field masks it was created with, plus a current list that apply and applyDefaults
 * switch between. getState, and the subclasses' result methods, read the current list on each
 * call, so the choice must be made before the state is taken. A state already taken keeps its own
 * copy.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.providers.DefaultMaskingProvider;

/**
 * Puts data masking in front of an output: documents given to its state are masked, then passed
 * on. The masked fields are the unit's own (applyDefaults) or those being edited in an open
 * masking editor (apply).
 */
public class MaskingPipeline {

    private final Consumer<Document> output;
    private final List<FieldMask> defaults;
    private final DefaultMaskingProvider provider;
    private List<FieldMask> masks;

    protected MaskingPipeline(Consumer<Document> output, List maskers, DefaultMaskingProvider provider) {
        this.output = output;
        // The defaults list also starts out as the current list, so applyDefaults only puts this
        // same list back.
        this.defaults = toMasks(maskers);
        // The provider may stay null here; MaskerState replaces a null provider with a new
        // DefaultMaskingProvider.
        this.provider = provider;
        this.masks = defaults;
    }

    public static MaskingPipeline create(Consumer<Document> output, List maskers, DefaultMaskingProvider provider) {
        return new MaskingPipeline(output, maskers, provider);
    }

    private static List<FieldMask> toMasks(List maskers) {
        List<FieldMask> list = new ArrayList<>();
        if (maskers != null) {
            for (Object masker : maskers) {
                // Every element must be a FieldMask, or the cast throws ClassCastException. A null
                // argument gives an empty list.
                list.add((FieldMask) masker);
            }
        }
        return list;
    }

    /** Masks with the given fields (those of an open masking editor). */
    public void apply(List maskers) {
        masks = toMasks(maskers);
    }

    /** Masks with the fields the pipeline was created with. */
    public void applyDefaults() {
        masks = defaults;
    }

    public MaskerState getState() {
        return new MaskerState(output, masks, provider);
    }

    protected Consumer<Document> getOutput() {
        return output;
    }

    protected List<FieldMask> getMasks() {
        return masks;
    }

    protected DefaultMaskingProvider getProvider() {
        return provider;
    }
}
