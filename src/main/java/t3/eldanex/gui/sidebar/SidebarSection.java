/*
 * Base for the sidebar's sections: the constructor builds a body holding a header, made of a title
 * bar and a tool bar holder each painted with a themed border, and then calls the subclass hooks
 * initContent and initActions, so subclasses fill the body below the header. getContent lazily
 * adds a fill-layout composite after whatever the body already holds. A section also stores
 * splitter weights, which SidebarComposite records on resize and reapplies when the section is
 * activated, and reports its header height for that resize calculation.
 */
package t3.eldanex.gui.sidebar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;

import app.eldanex.gui.AppWindow;
import app.utils.Platform;
import t3.utils.gui.theming.Theme;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;

public abstract class SidebarSection extends Composite {

    private Composite body;
    private Composite content;
    protected AppWindow appWindow;
    /**
     * Null until setWeights is called; SidebarComposite writes it from onResize.
     */
    int[] weights;

    final Composite headerArea;
    final Composite titleBar;
    final Composite toolBarHolder;
    final Label titleLabel;
    final ToolBar toolBar;

    protected StackLayout contentLayout;

    /**
     * getTitle, initContent and initActions run from this constructor, before a subclass's own
     * field initializers, so they must not rely on subclass fields.
     */
    SidebarSection(Composite parent, int style, AppWindow appWindow) {
        super(parent, style);
        this.appWindow = appWindow;
        // region section
        {
            setLayout(GridLayoutBuilder.create().marginSize(5, 0).build());
            setLayoutData(GridDataBuilder.create().grab(true, true).build());
            // region body
            {
                body = new Composite(this, SWT.NONE);
                body.setLayout(GridLayoutBuilder.create().marginSize(5, 0).build());
                body.setLayoutData(GridDataBuilder.create().grab(true, true).build());

                // region header
                {
                    headerArea = new Composite(body, SWT.NONE);
                    headerArea.setLayoutData(GridDataBuilder.create().grab(true, false).build());
                    headerArea.setLayout(GridLayoutBuilder.create().build());
                    // region title
                    {
                        titleBar = new Composite(headerArea, SWT.NONE);
                        titleBar.setLayoutData(GridDataBuilder.create().grab(true, false).build());
                        titleBar.setLayout(GridLayoutBuilder.create().spacing(8, Platform.isLinux() ? 8 : 5).margins(Platform.isLinux() ? 5 : 0, 0, 5, 5).build());
                        titleBar.addPaintListener(e -> SwtUtils.drawBorder(e.gc, titleBar, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)), true, true, false, false));

                        titleLabel = new Label(titleBar, SWT.NONE);
                        // The title is read once here; later changes to getTitle's result do not
                        // reach the label.
                        titleLabel.setText(getTitle());
                        titleLabel.setBackground(headerArea.getBackground());
                        titleLabel.setLayoutData(GridDataBuilder.createSpanned().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
                    }
                    // endregion title
                    // region button bar
                    {
                        toolBarHolder = new Composite(headerArea, SWT.NONE);
                        toolBarHolder.setLayoutData(GridDataBuilder.create().grab(true, false).build());
                        toolBarHolder.setLayout(GridLayoutBuilder.create().marginSize(8, 0).margins(8, 0, 0, Platform.isLinux() ? 2 : 5).build());
                        toolBarHolder.addPaintListener(e -> SwtUtils.drawBorder(e.gc, toolBarHolder, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)), false, true, false, false));

                        toolBar = (ToolBar)WidgetFactory2.DEFAULT.createToolBar(toolBarHolder);
                        toolBar.setBackground(toolBarHolder.getBackground());
                    }
                    // endregion button bar
                }
                // endregion header

                initContent();

                initActions();
            }
            // endregion body
        }
    }

    public abstract String getTitle();

    public abstract void initContent();

    public abstract void initActions();

    /**
     * The first call creates the composite, which lands below the header because body's children
     * are laid out in creation order.
     */
    public Composite getContent() {
        if (content == null) {
            content = new Composite(body, SWT.NONE);
            content.setLayout(new FillLayout());
            content.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        }

        return content;
    }

    public Composite getBody() {
        return body;
    }

    public Composite getTitleBar() {
        return titleBar;
    }

    public Composite getToolBarHolder() {
        return toolBarHolder;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public int[] getWeights() {
        return weights;
    }

    public void setWeights(int[] weights) {
        this.weights = weights;
    }

    int getHeaderHeight() {
        // Used by SidebarComposite.onResize as part of the height reserved below the sections.
        return headerArea.getClientArea().height;
    }

	/**
	 * Sets the tool bar's button size to 6 on Linux and 10 elsewhere; the constructor does not
	 * call this.
	 */
	public void layoutToolBar() {
    	SwtUtils.setButtonSize(toolBar, Platform.isLinux() ? 6 : 10, false);
	}

}
