package app.searchindex;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

import app.search.index.model.SearchIndexInfo;

/**
 * {@link ITreeContentProvider} của bảng chính. Gốc là các {@link SearchIndexInfo} (mỗi index một hàng); con của mỗi
 * index là nút {@code latestDefinition} chứa các field của {@link SearchIndexInfo#getFields()} đã được nhóm.
 */
final class SearchIndexTreeContentProvider implements ITreeContentProvider {

	/**
	 * Tạo provider cho cây chỉ mục tìm kiếm.
	 */
	public SearchIndexTreeContentProvider() {
	}

	@Override
	public Object[] getElements(Object input) {
		// Only a List is accepted as input; any other input gives an empty tree.
		return input instanceof List<?> indices ? indices.toArray() : new Object[0];
	}

	@Override
	public Object[] getChildren(Object element) {
		// A new root is built on every call, so the node objects are not the same between calls.
		if (element instanceof SearchIndexInfo info) {
			// Con duy nhất của một index là nút gốc {latestDefinition}
			return new Object[] { SearchIndexNode.buildRoot(info) };
		}
		if (element instanceof SearchIndexNode node) {
			return node.getChildren().toArray();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		// Index rows are roots and have no parent. The latestDefinition node reports its
		// SearchIndexInfo as parent.
		return element instanceof SearchIndexNode node ? node.getParent() : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof SearchIndexInfo info) {
			// Uses the field list directly, so indices without fields show no expand arrow and no
			// empty latestDefinition node.
			return !info.getFields().isEmpty();
		}
		// Anything other than an index or a node has no children.
		return element instanceof SearchIndexNode node && !node.getChildren().isEmpty();
	}
}
