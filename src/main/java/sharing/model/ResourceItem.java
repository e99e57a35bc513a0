/*
 * Resource model that adds only the owner, read from its backing data.
 */
package sharing.model;

public class ResourceItem extends ResourceBase {

    public ResourceItem(ModelContext context) {
        super(context);
    }

    public sharing.User getOwner() {
        return data.owner;
    }
}
