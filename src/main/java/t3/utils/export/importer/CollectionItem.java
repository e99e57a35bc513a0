/*
 * Represents one collection under a file import source, shown as parent.child. Construction
 * registers the item's path and adds the item to its parent source, so creating an item changes
 * the parent.
 */
package t3.utils.export.importer;

import java.nio.file.Path;

import app.utils.ColumnType;
import t3.utils.export.formatoptions.FormatOptions;

public class CollectionItem extends ImportNode {

    private boolean included = false;

    public CollectionItem(String aName, FileImportSource parentSource,
            Path path, ColumnType columnType, Boolean checked) {
      
        super(aName, columnType, parentSource);
        // The Boolean is unboxed here, so a null checked value throws NullPointerException.
        this.included = checked;
        this.addSource(path);
        parentSource.addItem(this);
    }

    public boolean isIncluded() {
        return included;
    }

    @Override
    public String toString() {
        return this.getParent().getName() + "." + this.getName();
    }

    public FormatOptions toFormatOptions() {
        // Argument order is parent original name, own original name, parent current name, own
        // current name.
        return new FormatOptions(
                this.getParent().getOriginalName(),
                this.getOriginalName(),
                this.getParent().getName(),
                this.getName()
        );
    }
}
