/*
 * Labels server entries in a viewer by their name field; any other element falls back to
 * LabelProvider's default text, which is its toString.
 */
package t3.utils.export.importer;

import org.eclipse.jface.viewers.LabelProvider;

import t3.utils.export.ServerEntry;

class ServerLabelProvider extends LabelProvider {

    final ServerOwner owner;

    ServerLabelProvider(ServerOwner owner) {
        this.owner = owner;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof ServerEntry) {
            return ((ServerEntry) element).name;
        }
        return super.getText(element);
    }
}
