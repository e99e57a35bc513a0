/*
 * Builds a two-column grid composite: for each entry, a bullet label in the left column and
 * whatever the entry's create method adds on the right.
 */
package app.utils.gui;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Builds bulleted lists: a bullet character in the left column, the entry in the right one.
 */
public final class BulletLists {

    static final String BULLET = "\u2022";

    private BulletLists() {
    }

    /**
     * Adds a list of the entries to the parent, which must use a GridLayout.
     *
     * @return the list's composite
     */
    public static Composite addItems(Composite parent, List<BulletEntry> entries) {
        Composite list = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        // Indents the whole list by 10 pixels while every other margin stays at zero.
        layout.marginLeft = 10;
        list.setLayout(layout);
        list.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // The grid fills row by row, so each entry must create exactly one control; an entry that
        // adds two would push the next bullet into the right column.
        for (BulletEntry entry : entries) {
            Label bullet = new Label(list, SWT.NONE);
            bullet.setText(BULLET);
            // BEGINNING/TOP keeps the bullet beside the first line of a multi-line entry instead
            // of centring it.
            bullet.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
            entry.create(list);
        }
        return list;
    }
}
