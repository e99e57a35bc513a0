/*
 * Built by EventBus for "RESOURCE" notifications; the getters read the payload directly, so absent
 * ids come back null and an absent or unknown change kind reads as CHANGED.
 */
package sharing.model;

/**
 * A resource of a shared folder was added, changed or removed.
 */
public class FolderChangeEvent extends ModelBase {

    public FolderChangeEvent(ModelContext context) {
        super(context);
    }

    public String getFolderId() {
        return data.folderId;
    }

    public String getResourceId() {
        return data.resourceId;
    }

    public ResourceChangeType getChangeType() {
        return ResourceChangeType.of(data.changeType);
    }
}
