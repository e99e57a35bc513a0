package app.utils.docsview;

/** TODO */
public class CollectionView {
}
