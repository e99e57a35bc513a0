package app.searchindex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.search.index.model.ValidationField;
import app.search.index.model.PositionedError;
import app.search.index.model.VectorSearchDefinition;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/// Vector-search index configuration panel.
///
/// Layout, top to bottom:
/// 1. Index name ([CollapsibleSection] + [#nameText])
/// 2. [AutoEmbedPanel]
/// 3. Filter fields ([FilterFieldsEditor])
final class VectorIndexPanel extends Composite {

	/// Default index name pre-filled into a freshly-created vector index.
	///
	/// The user can override this by typing their own name; the built [VectorSearchDefinition] reads the text box
	/// live, so the value here is just a starting point.
	private static final String DEFAULT_INDEX_NAME = "vector_index";

	/// Gap between top-level rows (sections).
	static final int LAYOUT_SPACING = 16;

	/// Panel inset.
	private static final int LAYOUT_MARGIN = 12;

	/// Creates text fields whose edits notify [#notifyChanged()].
	private final FormFieldFactory changeNotifier = new FormFieldFactory(this::notifyChanged);
	private final Text nameText;
	private final ErrorHighlighter nameValidator;
	private final AutoEmbedPanel filterEditor;
	private final FilterFieldsEditor fieldsEditor;
	/**
	 * The no-op default lets change notifications fire safely before any listener is registered.
	 */
	private Runnable onChanged = () -> {};

	VectorIndexPanel(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(GridLayoutBuilder.create()
				.spacing(LAYOUT_SPACING, LAYOUT_SPACING)
				.margins(0, LAYOUT_MARGIN)
				.build());

		var nameSection = new CollapsibleSection(this, SectionKind.NAME);
		nameSection.setLayoutData(GridDataBuilder.create()
				.grab(true, false)
				.build());
		var nameInner = FormLayouts.createFullWidthPanel(nameSection.getContent());

		var nameLabel = new Label(nameInner, SWT.NONE);
		nameLabel.setText("Index name");
		nameLabel.setLayoutData(GridDataBuilder.createFixed()
				.align(SWT.BEGINNING, SWT.CENTER)
				.build());
		nameText = changeNotifier.createText(nameInner, SWT.BORDER);
		nameText.setText(DEFAULT_INDEX_NAME);
		// The highlighter is attached after the default name is filled in, so it starts out
		// showing no message.
		nameValidator = ErrorHighlighter.attach(nameText);

		// Construction order is layout order: the name section, then this panel, then the filter
		// fields editor added last.
		filterEditor = new AutoEmbedPanel(this, changeNotifier, this::notifyChanged);
		filterEditor.setLayoutData(GridDataBuilder.create().grab(true, false).build());

		fieldsEditor = createFieldsEditor();
	}

	/// Builds the current vector-index configuration as a [VectorSearchDefinition].
	///
	/// @return the populated [VectorSearchDefinition]
	VectorSearchDefinition buildIndexDefinition() {
		// The name is read exactly as typed, with no trimming or fallback. If the user clears the
		// box, the name is empty.
		return filterEditor.buildModel(nameText.getText(), fieldsEditor.getFieldNames());
	}

	/// Registers a callback to fire after panel changes.
	///
	/// @param listener invoked on every change; `null` installs a no-op
	void setOnChanged(Runnable listener) {
		// Only one listener is kept; registering again replaces the previous one.
		onChanged = listener != null ? listener : () -> {};
	}

	/// Seeds collection fields into both the [AutoEmbedPanel] and the [FilterFieldsEditor].
	///
	/// @param fields collection field names
	void setFields(List<String> fields) {
		// Both editors receive the same list instance.
		filterEditor.setFieldNames(fields);
		fieldsEditor.setFields(fields);
	}

	/// Applies (or clears) a server-reported [PositionedError] to the panel.
	///
	/// The name field shows the error's message only when the error points at the name; otherwise its message is
	/// cleared. The error is also handed on to the [AutoEmbedPanel] and the [FilterFieldsEditor].
	void showError(PositionedError error, boolean show) {
		// A null error, or one aimed at another field, clears the name's message. The error is
		// still passed on, so the other editors can clear or show their own.
		nameValidator.setMessage(error != null && error.getKind() == ValidationField.NAME
				? error.getMessage() : null, show);
		filterEditor.applyMessage(error, show);
		fieldsEditor.showFieldMessage(error, show);
	}

	/// Applies `editable` to every interactive widget in the panel: the index-name `Text` plus the
	/// [AutoEmbedPanel] and the filter-fields editor. Does nothing once the panel is disposed.
	///
	/// @param editable `true` to enable input; `false` to read-only all fields
	void setEditable(boolean editable) {
		// Calls can come after the dialog has closed, when the child widgets are already disposed.
		if (SwtUtils.isDisposed(this)) {
			return;
		}
		nameText.setEnabled(editable);
		filterEditor.setEditable(editable);
		fieldsEditor.setFieldsEnabled(editable);
	}

	/// Fires the panel-level `onChanged` callback immediately.
	private void notifyChanged() {
		onChanged.run();
	}

	private FilterFieldsEditor createFieldsEditor() {
		var editor = new FilterFieldsEditor(this, this::notifyChanged);
		editor.setLayoutData(GridDataBuilder.create().grab(true, false).build());
		return editor;
	}
}
