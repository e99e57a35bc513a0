package utils.collectionview;

/** TODO */
public class CollectionViewTab {
}
