package app.utils.gui;

/** TODO saved-queries */
public interface FilterableView {
}
