/*
 * Hands out one shared JavaFX image per FieldType. Each image is converted once from the SWT badge
 * that TypeIcons gives for that type, then reused from an enum-keyed cache that nothing here ever
 * clears.
 */
package app.utils.docsview;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import javafx.scene.image.Image;

import app.utils.document.FieldType;
import t3.utils.gui.fx.controls.embed.bridge.CollectionInfo;

/**
 * The type badges of {@link TypeIcons} as JavaFX images, for JavaFX views (the schema explorer's breadcrumbs).
 */
public final class FieldTypeIcons {

    private static final FieldTypeIcons INSTANCE = new FieldTypeIcons();

    /**
     * Filled lazily and guarded by the lock of the synchronized getIcon.
     */
    private final Map<FieldType, Image> cache = new EnumMap<>(FieldType.class);

    private FieldTypeIcons() {
    }

    public static FieldTypeIcons getInstance() {
        return INSTANCE;
    }

    /** The badge of the type; empty when the type is unknown. Call on the UI thread. */
    public synchronized Optional<Image> getIcon(FieldType type) {
        // Only a null type yields an empty result; every other type gets a converted badge.
        if (type == null) {
            return Optional.empty();
        }
        return Optional.of(cache.computeIfAbsent(type,
                t -> CollectionInfo.toFxImage(TypeIcons.iconFor(t).getImageData(), null)));
    }
}
