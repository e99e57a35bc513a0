/*
 * Builds the shared frame for every activation wizard page: a left-hand step list and a right-hand
 * content area that each subclass fills in buildControls. buildPage runs first, reads the wizard's
 * pages to draw one row per distinct ActivationStep, highlights the row matching getStep, then
 * hands the content area to the subclass. It also provides theming and widget helpers (link rows,
 * read-only text, title font) that subclasses call while building. Each page instance also holds
 * its own LicenseManager.
 */
package t3.eldanex.gui.activation;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;

import t3.common.license.LicenseManager;
import t3.eldanex.gui.activation.ActivationWizard;
import app.utils.Platform;
import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;
import app.utils.gui.GridLayouts;
import app.utils.gui.PromptContentFactory;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.Theme2;
import t3.utils.gui.wizard.BaseWizardPage;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public abstract class AbstractActivationPage extends BaseWizardPage
{
    /**
     * Created once per page instance; subclasses query it while building, for example to choose
     * trial or purchase wording.
     */
    protected final LicenseManager licenseState = new LicenseManager();

    public AbstractActivationPage(String pageName)
    {
        super(pageName);
    }

    /**
     * Called exactly once from buildPage, after the step list exists, with the right-hand
     * container whose layout is already set.
     */
    abstract void buildControls(Composite panelParent);

    /**
     * Decides which row of the step list is highlighted; pages returning the same step highlight
     * the same row.
     */
    @Nonnull
    public abstract ActivationStep getStep();

    @Override
    protected GridLayoutBuilder createLayoutBuilder()
    {
        return GridLayoutBuilder.create();
    }

    @Override
    protected void buildPage(Composite panelParent)
    {
        // The parent is split into two columns: the step list on the left, the page content on the
        // right.
        Composite stepper = panelParent;
        stepper.setLayout(GridLayoutBuilder.create().spacing(0, 0).columns(2).build());
        stepper.setLayoutData(GridDataBuilder.create().grab(true, true).build());

        Composite c = new Composite(stepper, SWT.NONE);
        c.setLayout(GridLayoutBuilder.create().margins(20, 20, 35, 0).build());
        c.setLayoutData(GridDataBuilder.create().grab(false, true).build());
        c.addPaintListener(e ->
        {
            // Border colour comes from the theme, with system gray as the fallback when the theme
            // has no smooth-border entry.
            SwtUtils.drawBorders(e.gc, c, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)), true, false, false, false);
        });

        // Tracks steps already drawn, so that several pages whose names map to one step yield a
        // single row.
        Set<ActivationStep> visitedSteps = new LinkedHashSet<ActivationStep>();

        Image checked = IconRegistry.getImage(IconKey.PostInstallBullet);
        Image selectedImage = IconRegistry.getImage(IconKey.PostInstallBulletSelected);
        Color bg = PromptContentFactory.getColor(229, 230, 229);
        // Rows follow the wizard's page order, so reordering pages reorders the step list.
        for (IWizardPage iWizardPage : getActivationWizard().getPages())
        {
            ActivationStep step = ActivationStep.fromString(iWizardPage.getName());
            if (step != null)
            {
                // Example: if pages A, B and C map to steps X, X and Y, only rows X and Y are
                // drawn, in that order.
                if (visitedSteps.contains(step))
                {
                    continue;
                }
                visitedSteps.add(step);
            }
            else
            {
                // Pages whose name does not map to an ActivationStep get no row at all.
                continue;
            }
            Composite group = new Composite(c, SWT.NONE);
            group.setLayout(GridLayoutBuilder.create().margins(0, 0, 0, 10).columns(2).build());
            group.setLayoutData(GridDataBuilder.create().grab(true, false).build());

            Label image = new Label(group, SWT.NONE);
            Label label = new Label(group, SWT.NONE);

            image.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.TOP).build());
            label.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.TOP).build());
            label.setText(step.getText());

            image.setBackground(bg);
            label.setBackground(bg);
            group.setBackground(bg);

            // The current page's step gets the selected bullet and bold default font; every other
            // row keeps the plain bullet.
            if (step == getStep())
            {
                image.setImage(selectedImage);
                label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
            }
            else
            {
                image.setImage(checked);
            }
        }
        // The rows, their groups and this column all share one fixed RGB background, so the column
        // looks like one solid panel.
        c.setBackground(bg);

        // Added after the step column, so it fills the second column of the parent's two-column
        // layout.
        Composite pageContainer = new Composite(panelParent, SWT.NONE);
        pageContainer.setLayout(GridLayoutBuilder.create().margins(1, 0, 1, 1).build());
        pageContainer.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        pageContainer.addPaintListener(e ->
        {
            SwtUtils.drawBorders(e.gc, pageContainer, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)), true, false, true, false);
        });

        // Subclass content is built last, into a container whose margins leave room for the
        // painted borders.
        buildControls(pageContainer);
    }

    /**
     * Recursively paints a subtree with the theme's registration background, falling back to
     * white.
     */
    protected void applyTheme(Composite c)
    {
        Color bg = Theme.getColor("registration-content-background", Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
        c.setBackground(bg);

        for (Control control : c.getChildren())
        {
            // Table is itself a Composite in SWT, so it is excluded here to keep its own
            // background and to avoid recursing into its rows.
            if (control instanceof Composite && !(control instanceof Table))
            {
                applyTheme((Composite)control);
            }
            else if (control instanceof Link || control instanceof Label)
            {
                control.setBackground(bg);
            }
            else if (control instanceof Button && Platform.isWindows())
            {
                // Buttons are recoloured only on Windows; on other platforms they keep their
                // native background, as does any control type not listed.
                control.setBackground(bg);
            }
        }
    }

    /**
     * Gives a multi-line, non-editable StyledText, so the text can be selected but not changed.
     */
    public StyledText createStyledText(Composite c, String text)
    {
        StyledText styledText = new StyledText(c, SWT.MULTI);
        styledText.setEditable(false);
        styledText.setText(text);
        return styledText;
    }

    protected Font getTitleFont()
    {
        return FontSettings.getFont(FontKey.IN_APP_REGISTRATION_DIALOG_TITLE_FONT, SwtUtils.getDisplay());
    }

    /**
     * Adds one clickable row with an optional icon; passing a null iconKey drops the icon column.
     */
    protected Link createLinkRow(
        Composite container,
        IconKey iconKey,
        String title,
        Runnable action
    )
    {
        boolean showIcon = iconKey != null;
        Composite c = new Composite(container, SWT.NONE);
        // Two columns when an icon is shown (icon, then link), otherwise one.
        c.setLayout(GridLayouts.withColumns(showIcon ? 2 : 1));

        if (showIcon)
        {
            Label label = new Label(c, SWT.NONE);
            label.setImage(IconRegistry.getImage(iconKey));
        }
        Link link = new Link(c, SWT.NONE);
        // The whole title is wrapped in a single anchor, so the entire text is the clickable part
        // and fires the action.
        link.setText("<a>" + title + "</a>");
        link.addSelectionListener(new RunnableSelectionAdapter(this, action));
        // On macOS the inherited background is set explicitly on the link
        if (Platform.isMac() && !Theme2.INSTANCE.isDark())
        {
            link.setBackground(link.getBackground());
        }
        return link;
    }

    /**
     * Casts the base wizard; a page added to any other wizard type throws ClassCastException here.
     */
    public ActivationWizard getActivationWizard()
    {
        return (ActivationWizard)super.getWizard();
    }

    /**
     * Routes the generic accessor through the typed one, so both return the same ActivationWizard.
     */
    @Override
    public IWizard getWizard()
    {
        return getActivationWizard();
    }
}
