/*
 * A Composite whose children inherit its background; in a dark theme it copies the parent's
 * background, otherwise it keeps its default one.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.theming.ThemeManager;

/**
 * The composite above the tabs that holds the global toolbar; it takes the shell's theme
 * background so the toolbar blends with the window.
 */
class ToolBarContainer extends Composite {

    ToolBarContainer(Composite parent, int style) {
        super(parent, style);
        // INHERIT_FORCE makes child widgets such as the toolbar draw with this composite's
        // background.
        setBackgroundMode(org.eclipse.swt.SWT.INHERIT_FORCE);
        if (ThemeManager.INSTANCE.isDark()) {
            setBackground(parent.getBackground());
        }
    }

    @Override
    protected void checkSubclass() {
        // subclassing Composite is allowed
    }
}
