/*
 * Holds the settings for copying one source collection: target action, insertion mode, target
 * name, id preservation, drop flag, and the source and target containers and connections.
 * CollectionCopier keeps one instance as the running defaults from the last export dialog and adds
 * copy() results to its list. Later changes to the defaults therefore do not alter items already
 * added.
 */
package t3.eldanex.gui;

import app.utils.connman.Connection;
import t3.utils.export.InsertionMode;
import t3.utils.export.TargetAction;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ContainerNode;

public class CopyItem implements Cloneable {
    private TargetAction targetAction;
    private InsertionMode insertionMode;
    /**
     * Package-private so CollectionCopier can read it directly when it builds progress subtitles.
     */
    String targetName;
    private boolean preserveIds;
    /**
     * Read directly by CollectionCopier; once true, the remaining sources skip the dialog and
     * reuse these settings.
     */
    boolean applyToAll;
    boolean dropExisting;
    private ContainerNode sourceContainer;
    private Connection sourceConnection;
    private ContainerNode targetContainer;
    private Connection targetConnection;
    private CollectionTarget target;
    /**
     * The copier that created this item; copy() passes it on unchanged.
     */
    final CollectionCopier owner;

    /**
     * Package-private, so items are created only within this package.
     */
    CopyItem(CollectionCopier owner) {
        this.owner = owner;
        this.applyToAll = false;
    }

    public boolean isDropExisting() {
        return dropExisting;
    }

    public void setDropExisting(boolean dropExisting) {
        this.dropExisting = dropExisting;
    }

    public void setTarget(CollectionTarget target) {
        this.target = target;
    }

    public CollectionTarget getTarget() {
        return target;
    }

    public TargetAction getTargetAction() {
        return targetAction;
    }

    public void setTargetAction(TargetAction targetAction) {
        this.targetAction = targetAction;
    }

    public InsertionMode getInsertionMode() {
        return insertionMode;
    }

    public void setInsertionMode(InsertionMode insertionMode) {
        this.insertionMode = insertionMode;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public boolean isPreserveIds() {
        return preserveIds;
    }

    public void setPreserveIds(boolean preserveIds) {
        this.preserveIds = preserveIds;
    }

    public boolean isApplyToAll() {
        return applyToAll;
    }

    public void setApplyToAll(boolean applyToAll) {
        this.applyToAll = applyToAll;
    }

    public void setSourceContainer(ContainerNode sourceContainer) {
        this.sourceContainer = sourceContainer;
    }

    public ContainerNode getSourceContainer() {
        return sourceContainer;
    }

    public void setSourceConnection(Connection sourceConnection) {
        this.sourceConnection = sourceConnection;
    }

    public Connection getSourceConnection() {
        return sourceConnection;
    }

    public void setTargetContainer(ContainerNode targetContainer) {
        this.targetContainer = targetContainer;
    }

    public ContainerNode getTargetContainer() {
        return targetContainer;
    }

    public void setTargetConnection(Connection targetConnection) {
        this.targetConnection = targetConnection;
    }

    /**
     * Same effect as setSourceContainer.
     */
    public void resetSourceContainer(ContainerNode sourceContainer) {
        this.sourceContainer = sourceContainer;
    }

    public Connection getTargetConnection() {
        return targetConnection;
    }

    /**
     * Delegates to copy() rather than Object.clone, so the result is built through the constructor
     * and setters.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Shallow copy: the new item refers to the same container, connection and target objects, but
     * its own fields can be reassigned without touching this one. The apply-to-all branch relies
     * on this when it resets target and target name.
     */
    protected CopyItem copy() {
        CopyItem item = new CopyItem(owner);
        item.setTargetAction(getTargetAction());
        item.setInsertionMode(getInsertionMode());
        item.setTargetName(getTargetName());
        item.setPreserveIds(isPreserveIds());
        item.setApplyToAll(isApplyToAll());
        item.setSourceContainer(getSourceContainer());
        item.setTarget(getTarget());
        item.setSourceConnection(getSourceConnection());
        item.setTargetConnection(getTargetConnection());
        item.setTargetContainer(getTargetContainer());
        item.setDropExisting(isDropExisting());
        return item;
    }
}
