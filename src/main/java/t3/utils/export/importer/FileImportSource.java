/*
 * An import tree node for one source file, which keeps its child items in a list and can take its
 * own column type from theirs. The constructor registers the given file through the inherited
 * addSource.
 */
package t3.utils.export.importer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.utils.ColumnType;

public class FileImportSource extends ImportNode {

	private final List      items;


	public FileImportSource(String currentTaskName, ColumnType sourceType, Path sourceFile) {

		super(currentTaskName, sourceType);
		items = new ArrayList();
		addSource(sourceFile);
	}

	@Override
	public List getChildren() {
		return items;
	}


	protected void addItem(CollectionItem item) {
		items.add(item);
	}


	/**
	 * With one distinct child type the node takes that type, and with several it takes MIDDLE.
	 * With no children it keeps its current type.
	 */
	public void inferSourceType() {
		final List sourceTypes = (List) getChildren().stream().map(child -> ((ImportNode) child).getSourceType()).distinct().collect(Collectors.toList());
		if(sourceTypes.size() == 1) {
			setSourceType((ColumnType) sourceTypes.get(0));
		}
		else if(sourceTypes.size() > 1) {
			// children disagree on their type
			setSourceType(ColumnType.MIDDLE);
		}
	}

}
