/*
 * Offers up to four scopes for an export started from a result view, each as a radio. A scope
 * appears only when the view supplies its source object, and is enabled only when its supplier
 * yields true. Choosing a radio replaces the wizard's sources with that single source object. The
 * first enabled scope is selected automatically, so the page can be complete without any click.
 */
package t3.utils.export.ui.wizard.pages;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.utils.execution.model.QueryItem;
import t3.utils.export.options.ExportAvailability;
import t3.utils.export.source.TaskPanelBase;
import t3.utils.export.wizard.ExportWizardState;
import t3.utils.gui.wizard.BasePage;

/**
 * The scope page of an export started from a result view: the entire collection, the query, the
 * current cursor or the selected documents, as far as the view offers them and they are licensed.
 */
public class SourcePage extends BasePage {

    private final ExportWizardState state;

    public SourcePage(ExportWizardState state) {
        super("exportScope");
        this.state = state;
        setTitle("Export scope");
        setDescription("Choose which documents to export.");
    }

    @Override
    protected void buildContent(Composite parent) {
        // Without availability data the page stays empty and complete only if the state already
        // holds sources.
        ExportAvailability availability = state.dumpWizard;
        if (availability == null) {
            return;
        }
        Object collection = entireCollection(availability);
        // Each call receives !selected as first, so only the first enabled choice is selected.
        // Example: with Entire collection disabled and Current query enabled, the query radio is
        // selected and the cursor and selection radios are not.
        boolean selected = false;
        selected |= addChoice(parent, "Entire collection", availability.entireCollectionAvailable, collection, !selected);
        selected |= addChoice(parent, "Current query", availability.queryAvailable, availability.featureGroup, !selected);
        selected |= addChoice(parent, "Current cursor (documents read so far and the rest of the cursor)",
                availability.cursorAvailable, availability.exportAction, !selected);
        addChoice(parent, "Selected documents", availability.selectedDocsAvailable, availability.selectionListener, !selected);
    }

    /**
     * The whole collection the view's query reads: a collection source when the query names its
     * collection, else what the view offers.
     */
    private static Object entireCollection(ExportAvailability availability) {
        // Only a QueryItem with a connection can name its collection. Otherwise taskPanel is used;
        // if that is null, the choice is hidden.
        if (availability.featureGroup != null && availability.featureGroup.getQuery() instanceof QueryItem item
                && item.getConnection() != null) {
            return new TaskPanelBase(item.getConnection().getId(), item.getDatabase(), item.getCollection());
        }
        return availability.taskPanel;
    }

    /** Adds the radio when the source exists; selects it when first is set. Returns whether it was added. */
    private boolean addChoice(Composite parent, String text, Supplier available, Object source, boolean first) {
        // Without a source no radio is created, and the choice doesn't count as selected.
        if (source == null) {
            return false;
        }
        Button button = new Button(parent, SWT.RADIO);
        button.setText(text);
        // A supplier that yields null or false disables the radio.
        button.setEnabled(Boolean.TRUE.equals(available.get()));
        button.addListener(SWT.Selection, e -> {
            if (button.getSelection()) {
                choose(source);
            }
        });
        // Setting the selection in code fires no Selection event in SWT, so choose is called
        // directly here.
        if (first && button.isEnabled()) {
            button.setSelection(true);
            choose(source);
        }
        return button.isEnabled();
    }

    private void choose(Object source) {
        // Each choice replaces the sources with a new mutable list holding just that one source.
        state.sources = new java.util.ArrayList<>(List.of(source));
        setPageComplete(true);
        if (getContainer() != null && getContainer().getCurrentPage() != null) {
            getContainer().updateButtons();
        }
    }

    @Override
    public boolean isComplete() {
        // True once a choice has run, or when another page left sources in the state.
        return !state.sources.isEmpty();
    }
}
