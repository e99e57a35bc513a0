/*
 * Holds one breadcrumb step: a label fixed at construction, plus an icon, a tooltip and an untyped
 * data object that are set afterwards. The getters wrap the parts that may be null in Optional.
 * CommentFocusListener reads the data object to find the step's schema node.
 */
package schema.explorer.view;

import java.util.Optional;

import javafx.scene.image.Image;

/**
 * One step of the breadcrumb path: its label and/or icon, a tooltip, and the schema node it stands for.
 */
class BreadcrumbItem {

    private final String label;
    private Image icon;
    private String tooltip;
    /**
     * Untyped, so readers must check the type before casting, as CommentFocusListener does.
     */
    private Object data;

    /** An item shown by its icon only. */
    BreadcrumbItem() {
        this(null);
    }

    BreadcrumbItem(String label) {
        this.label = label;
    }

    Optional<String> getLabel() {
        return Optional.ofNullable(label);
    }

    Optional<Image> getIcon() {
        return Optional.ofNullable(icon);
    }

    void setIcon(Image icon) {
        this.icon = icon;
    }

    Optional<String> getTooltip() {
        return Optional.ofNullable(tooltip);
    }

    void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    Object getData() {
        return data;
    }

    void setData(Object data) {
        this.data = data;
    }
}
