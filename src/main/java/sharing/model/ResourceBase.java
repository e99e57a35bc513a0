/*
 * Built by EventBus for "FOLDER" notifications; the getters read the payload, so a missing folder
 * id is null and a missing change kind is CHANGED.
 */
package sharing.model;

/**
 * A shared folder was created, changed (renamed, members or resources) or deleted.
 */
public class ResourceBase extends ModelBase {

    public ResourceBase(ModelContext context) {
        super(context);
    }

    public ResourceChangeType getChangeType() {
        return ResourceChangeType.of(data.changeType);
    }

    /** The hex id of the folder. */
    public String getFolderId() {
        return data.folderId;
    }
}
