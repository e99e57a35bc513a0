/*
 * Label provider for the read preference tag list. A TagSet element is rendered from its tags in
 * iteration order; any other element gets the default LabelProvider text.
 */
package app.utils.connman;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.LabelProvider;

import com.mongodb.Tag;
import com.mongodb.TagSet;

/**
 * Labels of the read preference tags list: each tag set as "name: value, name: value"; an empty
 * tag set (matching any member) as "{}".
 */
class ContextOwner extends LabelProvider {
    final ConnectionDialog dialog;

    ContextOwner(ConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof TagSet tagSet) {
            List<String> parts = new ArrayList<>();
            for (Tag tag : tagSet) {
                parts.add(tag.getName() + ": " + tag.getValue());
            }
            // For example, tags dc=east and rack=1 give "dc: east, rack: 1", and a set with no
            // tags gives "{}".
            return parts.isEmpty() ? "{}" : String.join(", ", parts);
        }
        return super.getText(element);
    }
}
