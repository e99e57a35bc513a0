/*
 * Lets a MenuState work on resource entries, using the parent id as the key and the name as the
 * label and edited value.
 */
package t3.n.c.b.sharing;

import t3.sharing.ResourceEntry;
import app.utils.MenuState;

class MemberAdapter extends MenuState<ResourceEntry> {
    @Override
    protected String getId(ResourceEntry folder) {
        var id = folder.getParentId();
        // Entries without a parent fall back to the inherited defaultKey.
        return id == null ? defaultKey : id.toString();
    }

    @Override
    protected String getLabel(ResourceEntry folder) {
        return folder.getName();
    }

    @Override
    protected void setValue(ResourceEntry folder, String value) {
        folder.setName(value);
    }
}
