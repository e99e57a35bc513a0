/*
 * Applies a fixed list of field masks to each document it receives and forwards the same, now
 * changed, document instance to the output.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.providers.DefaultMaskingProvider;

/**
 * The masking in force for a run: the masked fields and how they are applied, in front of the
 * output the masked documents go to.
 */
public class MaskerState implements Consumer<Document> {

    private final Consumer<Document> output;
    private final List<FieldMask> masks;
    private final DefaultMaskingProvider provider;

    protected MaskerState(Consumer<Document> output, List<FieldMask> masks, DefaultMaskingProvider provider) {
        this.output = output;
        // List.copyOf makes the list immutable and rejects null elements. Later changes to the
        // caller's list, such as a pipeline picking other masks, therefore don't reach this state.
        this.masks = List.copyOf(masks);
        this.provider = provider == null ? new DefaultMaskingProvider() : provider;
    }

    public List<FieldMask> getMasks() {
        return masks;
    }

    /** Masks the document in place and returns it. */
    public Document mask(Document document) {
        // Masks run in list order, each against the same document instance.
        for (FieldMask mask : masks) {
            provider.apply(mask, document);
        }
        return document;
    }

    /** Masks the document and hands it to the output. */
    @Override
    public void accept(Document document) {
        output.accept(mask(document));
    }
}
