package app.searchindex;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.common.util.result.SearchResult;
import app.search.index.model.IndexValidator;
import app.search.index.model.PositionedError;
import app.search.index.model.ValidationField;
import app.search.index.model.VectorIndexSpec;
import app.utils.Platform;
import app.utils.export.MessageArea;
import t3.utils.gui.dialogs.SizedTrayDialog;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Dialog for creating an AutoEmbed vector search index.
 *
 * <p>The index is edited in a scrollable form on the left, while a read-only
 * view of the resulting index definition is shown on the right and refreshed
 * as the form changes. On confirm, the index is validated and passed to the
 * completion listeners; the dialog merely collects and validates the
 * description.
 */
public final class CreateSearchIndexDialog extends SizedTrayDialog
{
	private static final String TITLE			 = "Create AutoEmbed Vector Search Index";
	private static final String CREATE_LABEL = "Create Index";

	/**
	 * Relative widths of the form and the JSON view, 58:42 of the sash.
	 */
	private static final int[] SASH_WEIGHTS	 = {58, 42};
	
	private JsonViewPanel								jsonView;

	private final IndexValidator				indexService;
	private final IndexJsonFormatter			formatter;
	private final List<Consumer<VectorIndexSpec>>	listeners;
	
	/**
	 * Set on the first edit. Until then, errors not tied to a field stay out of the message area
	 * unless forced on confirm.
	 */
	private boolean									fieldsChanged;
	private VectorIndexPanel					vectorPanel;
	private MessageArea								messageArea;
		
	private Button									createButton;
	
	/**
	 * Coalesces a burst of edits into one JSON re-render. The flag is cleared inside the callback.
	 */
	private boolean									refreshScheduled;
	


	/**
	 * Creates a dialog with its services and listener collection; the UI is
	 * built later by {@link #createDialogArea}.
	 *
	 * @param shell parent shell.
	 */
	public CreateSearchIndexDialog(Shell shell)
	{
		super		(shell);
		
		indexService	= new IndexValidator();
		formatter		= new IndexJsonFormatter();
		listeners		= new ArrayList<>();
		
		setWindowTitle	(TITLE);
		setDialogSize	(1100, 640);
		setMinimumSize2	(SwtUtils.scaledWidth(800), SwtUtils.scaledHeight(520));
	}
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite dialogArea	= (Composite)super.createDialogArea(parent);
		
		Composite contentArea	= new Composite(dialogArea, SWT.NONE);
				  contentArea.	setLayout(GridLayoutBuilder.create().spacing(0, 6).build());
				  contentArea.	setLayoutData(GridDataBuilder.create().grab(true, true).build());
		
		SashForm sashForm		= new SashForm(contentArea, SWT.HORIZONTAL);
				 sashForm.		setLayoutData(GridDataBuilder.create().grab(true, true).build());
		
		createFieldsPanel(sashForm);
		jsonView 			= new JsonViewPanel(sashForm);
		
		sashForm.setWeights	(SASH_WEIGHTS);
		
		Composite messageHolder			= new Composite(contentArea, SWT.NONE);

		messageHolder.	setLayout(GridLayoutBuilder.create().margins(16, 4).build());
		messageHolder.	setLayoutData(GridDataBuilder.create().grab(true, false).build());
		
		messageArea	  	= new MessageArea(messageHolder, SWT.NONE);
		
		// Initial render happens before the change listener is attached, so it does not set
		// fieldsChanged.
		jsonView		.setText(formatter.toJson2(vectorPanel));
		vectorPanel		.setOnChanged(this::onFieldsChanged);
		
		return dialogArea;
	}

	private void createFieldsPanel(Composite parent)
	{
		Composite section	= new Composite(parent, SWT.NONE);
				  section.	setLayout(GridLayoutBuilder.create().build());
	
		ScrolledComposite fieldsScroll = FormLayouts.createScrolledPanel(section);
						  fieldsScroll.setLayoutData(GridDataBuilder.create().grab(true, true).build());
		
		vectorPanel	 		= new VectorIndexPanel(fieldsScroll);
		fieldsScroll	 .	setContent(vectorPanel);
	}


	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// Button order follows the platform. Windows puts Create before Cancel, other platforms
		// put it after.
		if (Platform.isWindows())
		{
			createButton	= createButton(parent, IDialogConstants.OK_ID, 		CREATE_LABEL, 					true);
			createButton(parent, IDialogConstants.CANCEL_ID, 	IDialogConstants.CANCEL_LABEL, 	false);
		}
		
		else
		{
			createButton(parent, IDialogConstants.CANCEL_ID, 	IDialogConstants.CANCEL_LABEL, 	false);
			createButton	= createButton(parent, IDialogConstants.OK_ID, 		CREATE_LABEL, 					true);
		}
		
		// Initial validation uses force false, so field errors stay hidden until fields are
		// touched.
		updateButtons();
	}
	
	
	/**
	 * Validates the entered index and, when valid, closes the dialog and
	 * notifies the listeners with the built specification. An invalid
	 * description is not saved; its validation error is shown instead.
	 */
	@Override
	protected void okPressed()
	{
		// build and validate both run on a fresh definition. On failure, validate locates the
		// error, and force shows it on every field.
		SearchResult<VectorIndexSpec> result  = validate();
		
		if (result.isFailure())
			showSelection((PositionedError)findSelectedIndex().orElse(null), true);
		
		else
			finish(result.getValue());
	}

	private void onFieldsChanged()
	{
		fieldsChanged	= true;
		
		updateButtons	();
		scheduleRefresh	();
	}
	
	private void scheduleRefresh()
	{
		if (refreshScheduled)
			return;
		
		refreshScheduled	= true;
		
		SwtUtils.runIfAlive(jsonView, () -> 
		{
			refreshScheduled = false;
			
			// The dialog may close before the callback runs, leaving the panel disposed.
			if (!SwtUtils.isDisposed(vectorPanel))
				jsonView.setText(formatter.toJson2(vectorPanel));
		});
	}
	
	
	private void updateButtons()
	{
		if (SwtUtils.isDisposed(vectorPanel))
			return;
		
		PositionedError error = (PositionedError)findSelectedIndex().orElse(null);

		// Create is enabled only while validation finds no error.
		setCreateEnabled(error == null);
		showSelection	(error, false);
	}

	private Optional<PositionedError> findSelectedIndex()
	{
		return indexService.validate(vectorPanel.buildIndexDefinition());
	}		
	
	private SearchResult<VectorIndexSpec> validate()
	{
		return indexService.build(vectorPanel.buildIndexDefinition());
	}
	
	
	private void showSelection(PositionedError selection, boolean force)
	{
		vectorPanel	.showError(selection, force);
		
		// OTHER errors belong to no field, so they go to the message area. They appear only after
		// an edit or when forced.
		if (selection != null && selection.getKind() == ValidationField.OTHER 
				 && (fieldsChanged || force))
		{
			messageArea.setMessage(selection.getMessage());
		}
		
		else
			messageArea.clear();
	}
	
	
	private void setCreateEnabled(boolean enabled)
	{
		if (!SwtUtils.isDisposed(createButton))
			createButton.setEnabled(enabled);
	}
	
	/**
	 * Registers a listener notified with the validated {@link VectorIndexSpec}
	 * when the user confirms.
	 *
	 * @param listener callback receiving the built index specification.
	 */
	public void addCompletionListener(Consumer<VectorIndexSpec> listener)
	{
		listeners.add(listener);
	}
	
	/**
	 * Supplies the dropdown suggestions for the per-field path fields.
	 *
	 * @param fields known field names of the collection.
	 */
	void setFields(List<String> fields)
	{
		if (SwtUtils.isDisposed(vectorPanel))
			return;
		
		vectorPanel.setFields(fields);
	}

	/**
	 * Disables editing, clears the message area, notifies every registered
	 * listener with the built specification and closes the dialog.
	 */
	private void finish(VectorIndexSpec spec)
	{
		// Editing is locked before the listeners run, so the spec cannot diverge from the form
		// during notification.
		vectorPanel	.setEditable(false);
		setCreateEnabled(false);
		
		messageArea.clear();
		
		// Listeners run in registration order with the same spec instance, then the dialog closes.
		for (Consumer<VectorIndexSpec> listener : listeners)
			listener.accept(spec);
		
		close();
	}
}
