/*
 * Builds a two-column grid inside the parent, with an icon label and a wrapping, clickable link
 * for each ContextItem, in list order. An empty list leaves an empty composite.
 */
package t3.common.license.trial;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class LicenseLinksPanel {

    public static void addLicenseLinks(Composite parent, List<ContextItem> linkItems) {
        Composite linkComposite = new Composite(parent, SWT.NONE);
        linkComposite.setLayoutData(GridDataBuilder.create().align(4, 1).grab(true, false).build());
        linkComposite.setLayout(GridLayoutBuilder.create().numColumns(2).build());
        for (int i = 0; i < linkItems.size(); i++) {
            if (i != 0) {
                // For each item after the first, the child returned by getLastChild (the previous
                // item's link) is widened to span both columns, while the last link keeps one
                // column. The cast holds because every child here gets a GridData.
                GridData lastData = (GridData) SwtUtils.getLastChild(linkComposite).getLayoutData();
                lastData.horizontalSpan = 2;
            }
            ContextItem linkItem = linkItems.get(i);
            Label icon = new Label(linkComposite, SWT.WRAP);
            icon.setImage(linkItem.icon);
            icon.setLayoutData(GridDataBuilder.create().align(4, 1).indent(0, 1).build());
            GridData linkData = GridDataBuilder.create().align(4, 1).grab(true, false).build();
            Link link = new Link(linkComposite, SWT.WRAP);
            link.setText(linkItem.text);
            link.setLayoutData(linkData);
            SwtUtils.enableLinks(link);
        }
    }
}
