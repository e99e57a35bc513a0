package t3.utils.export.importer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.pmw.tinylog.Logger;

import app.utils.ColumnType;
import t3.utils.export.OptionsPanelBase;

/**
 * Tree node of an object for import.
 */
class ImportNode {
    /**
     * Constructor.
     *
     * @param name
     *            Short name for the object.
     * @param type
     *            ColumnType of the data
     * @param parent
     *            Parent node in the tree of target objects
     */
    protected ImportNode(String name, ColumnType type, ImportNode parent) {
        // originalName never changes; name starts equal and changes through setName, which
        // isUnchanged compares against.
        this.originalName = name;
        this.name = name;
        sourceType = type;
        this.parent = parent;
    }

    /** Constructor without a parent. */
    protected ImportNode(String name, ColumnType type) {
        this(name, type, null);
    }

    /** @return Parent of this object. null for objects at the top level of the tree. */
    public ImportNode getParent() {
        return parent;
    }

    /** @return A new import item representing this object. */
    public OptionsPanelBase toImportItem() {
        final Path firstPath = getFirstSource();
        // A top-level node passes null as the second name; a child passes its parent's name first,
        // then its own.
        if(parent == null) {
            return new OptionsPanelBase(getName(), null, firstPath);
        } else {
            return new OptionsPanelBase(parent.getName(), getName(), firstPath);
        }
    }

    /** @return Name given at construction. */
    public String getOriginalName() {
        return originalName;
    }

    public String getName() {
        return name;
    }

    public void setName(String s) {
        name = s;
    }

    public boolean isUnchanged() {
        // Throws if the name was set to null.
        return getName().equals(getOriginalName());
    }

    /** @return true only if all children of the node are unchanged. */
    public boolean allChildrenUnchanged() {
        // True for a node with no children, since allMatch on an empty stream is true.
        return getChildren().stream().allMatch(ImportNode::isUnchanged);
    }

    public void setSourceType(ColumnType sourceType2) {
        sourceType = sourceType2;
    }

    public ColumnType getSourceType() {
        return sourceType;
    }

    /**
     * Adds a new source path; null is ignored.
     * 
     * @param newPath
     *            New source path
     */
    public void addSource(Path newPath) {
        if(newPath == null) return;
        // Duplicate paths are kept, since sources is a list.
        sources.add(newPath);
    }

    /**
     * Returns all source paths to this object.
     * 
     * @return A copy of the source paths, or an empty list if none are available.
     */
    public List<Path> getSources() {
        return new ArrayList<>(sources);
    }

    /**
     * Returns the first source path, logging an error if there are several.
     * 
     * @return A single source path, or null if none available
     */
    @Deprecated
    public Path getFirstSource() {
        if(sources.size() > 1) {
            Logger.error("Multiple sources found, only the FIRST will be used");
        }
        // Returns the earliest added path, still returned after logging when there are several.
        return (Path) sources.stream().findFirst().orElse(null);
    }

    /** @return Children of this object. */
    public List<ImportNode> getChildren() {
        // Empty in this class, so hasChildren is false and allChildrenUnchanged is true unless
        // overridden.
        return Collections.emptyList();
    }

    /** True if this object has child nodes. */
    public boolean hasChildren() {
        return !getChildren().isEmpty();
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int hashCode() {
        // Hashes the current name, so the hash changes after setName; rename a node only while it
        // is not a key in a hashed collection.
        return Objects.hash(toString(), getClass());
    }

    @Override
    public boolean equals(Object obj) {
        // Only objects of exactly the same class can be equal
        if(!getClass().equals(obj.getClass())) {
            return false;
        }
        final ImportNode that = (ImportNode) obj;

        // Parents are compared with equals, so equality checks the whole ancestor chain by
        // original names.
        return Objects.equals(this.getOriginalName(), that.getOriginalName()) &&
                Objects.equals(this.getParent(), that.getParent());
    }

    private final ImportNode parent;
    private final String originalName;
    private String name;
    private ColumnType sourceType;

    /**
     * Insertion-ordered source paths; getSources hands out a copy.
     */
    private final List sources = new ArrayList<>();
}
