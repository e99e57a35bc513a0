/*
 * Read-only view of a shared file's id, location, parent id and owner, each taken straight from
 * the data held by ModelBase.
 */
package sharing.model;

public class SharedFile extends ModelBase {

    public SharedFile(ModelContext context) {
        super(context);
    }

    public String getId() {
        return data.id;
    }

    public String getLocation() {
        return data.location;
    }

    public String getParentId() {
        return data.parentId;
    }

    public sharing.User getFileOwner() {
        return data.fileOwner;
    }
}
