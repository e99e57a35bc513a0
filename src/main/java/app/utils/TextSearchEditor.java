/*
 * Value editor for a text search: the inherited input stays disabled, and a panel beside it offers
 * a language combo plus case and diacritic sensitivity check boxes. toQueryString assembles a
 * $text query fragment from the node's text and these controls. createState and the
 * deserialization constructor carry the settings to and from a TextSearchState. The create factory
 * builds the editor and then calls initialize.
 */
package app.utils;

import t3.eldanex.mongodb.querybuilder.QueryBuilderCallbacks;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

import app.utils.Platform;
import app.utils.document.FieldType;
import t3.eldanex.mongodb.querybuilder.ConfigTreeView;
import t3.utils.gui.theming.Theme2;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory;

public final class TextSearchEditor extends ValueEditor
{
	private Composite    outerPanel;
	private Composite    optionsPanel;
	private Combo        languageCombo;
	private Button       caseSensitiveButton;
	private Button       diacriticButton;

	private static final String TYPE_NAME = "TextSearchInput";

	public static TextSearchEditor create(Composite parent, ConfigTreeView rule, Object value, QueryBuilderCallbacks callbacks)
	{
		final TextSearchEditor editor = new TextSearchEditor(parent, rule, value, callbacks);
		// initialize runs only after the constructor has finished creating the language combo and
		// the option check boxes.
		editor.initialize();
		return editor;
	}

	public TextSearchEditor(Composite parent, ConfigTreeView rule, Object value, QueryBuilderCallbacks callbacks)
	{
		super(parent, rule, FieldType.STRING, value, callbacks);
		// The search text is not edited through the inherited input, so the input starts disabled;
		// setEnabled disables it again after every call.
		input.setEnabled(false);

		outerPanel = new Composite(this, SWT.NONE);
		// The outer panel spans two columns of the editor's grid and holds the language combo and
		// the options panel side by side.
		outerPanel.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).span(2, 1).build());
		outerPanel.setLayout(GridLayoutBuilder.create().numColumns(2).makeColumnsEqualWidth(false).spacing(5, 5).margins(0, 0).build());
		languageCombo = (Combo)WidgetFactory.factory.createCombo(outerPanel);
		for (TextLanguage language : TextLanguage.values())
				languageCombo.add(language.toString());
		// The first language in TextLanguage declaration order is selected until setLanguage
		// changes it.
		languageCombo.select(0);
		languageCombo.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
		languageCombo.addSelectionListener(new LanguageSelectionListener(this, callbacks));
		bindControl(languageCombo, "input.language");

		optionsPanel = new Composite(outerPanel, SWT.NONE);
		optionsPanel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).build());
		optionsPanel.setLayout(GridLayoutBuilder.create().numColumns(1).makeColumnsEqualWidth(false).spacing(5, 5).margins(0, 0).build());
		caseSensitiveButton = new Button(optionsPanel, SWT.CHECK);
		caseSensitiveButton.setText("case sensitive");
		caseSensitiveButton.addSelectionListener(new CaseSensitiveSelectionListener(this, callbacks));
		bindControl(caseSensitiveButton, "input.caseSensitive");
		diacriticButton = new Button(optionsPanel, SWT.CHECK);
		diacriticButton.setText("diacritic sensitive");
		diacriticButton.addSelectionListener(new DiacriticSelectionListener(this, callbacks));
		bindControl(diacriticButton, "input.diacriticSensitive");

		applyBackground();
	}

	/**
	 * Deserialization constructor
	 */
	TextSearchEditor(TextSearchState state, ComponentParams params)
	{
		// The parent, owning rule and callbacks are read from params under the keys "parent",
		// "owner" and "callbacks", and the stored text becomes the initial value.
		this((Composite)params.get("parent"), (ConfigTreeView)params.get("owner"), state.getText(), (QueryBuilderCallbacks)params.get("callbacks"));
		// applyState is called only after the delegated constructor has created every control.
		applyState();
	}

	@Override
	protected void rebuild()
	{
		build(node.getFieldType(), node.getValue());
	}

	@Override
	void applyBackground()
	{
		super.applyBackground();
		if (!SwtUtils.isDisposed(outerPanel))
			outerPanel.setBackground(getBackground());
		if (!SwtUtils.isDisposed(optionsPanel))
			optionsPanel.setBackground(getBackground());

		// Check box backgrounds are set only on Windows, or on Linux when a custom theme is in
		// use; on other platforms they keep their default background.
		if (Platform.isWindows() ||
		    (Platform.isLinux() && Theme2.instance.usesCustomTheme()))
		{
			if (!SwtUtils.isDisposed(caseSensitiveButton))
				caseSensitiveButton.setBackground(getBackground());
			if (!SwtUtils.isDisposed(diacriticButton))
				diacriticButton.setBackground(getBackground());
		}
	}

	/**
	 * Example: with node text coffee, a selected language whose code is empty, and only case
	 * sensitivity checked, the result is $text: { $search: "coffee", $caseSensitive: true }. The
	 * node text is placed between the quotes as it is.
	 */
	public String toQueryString()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("$text: { $search: \"");
		builder.append(getNode().toString());
		builder.append('"');
		final TextLanguage language = TextLanguage.getByString(languageCombo.getText());
		// The language is found from the combo's current text; if there is no match, or the code
		// is empty, the $language entry is left out.
		if (language != null && !language.getCode().isEmpty())
		{
			builder.append(", $language: \"");
			builder.append(language.getCode());
			builder.append('"');
		}
		if (caseSensitiveButton.getSelection())
			builder.append(", $caseSensitive: true");
		if (diacriticButton.getSelection())
			builder.append(", $diacriticSensitive: true");
		builder.append(" }");
		return builder.toString();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		if (!SwtUtils.isDisposed(languageCombo))
			languageCombo.setEnabled(enabled);
		if (!SwtUtils.isDisposed(caseSensitiveButton))
			caseSensitiveButton.setEnabled(enabled);
		if (!SwtUtils.isDisposed(diacriticButton))
			diacriticButton.setEnabled(enabled);
		super.setEnabled(enabled);

		// Disabling the input after super.setEnabled keeps it disabled even when enabled is true,
		// whatever the inherited call did to it.
		if (!SwtUtils.isDisposed(input))
			input.setEnabled(false);
	}

	/* Persistence */

	public void setLanguage(String value)
	{
		// The value is matched against language codes, and the combo entry is then looked up by
		// the language's description; an unknown code leaves the current selection as it is.
		TextLanguage language = TextLanguage.getByCode(value);
		if (language != null)
			languageCombo.select(languageCombo.indexOf(language.description));
	}

	public void setCaseSensitive(boolean value)
	{
		caseSensitiveButton.setSelection(value);
	}

	public void setDiacriticSensitive(boolean value)
	{
		diacriticButton.setSelection(value);
	}

	public static String getSubordinateStateKey()
	{
		// ValueRangeEditor returns the same "valueEditor" key.
		return "valueEditor";
	}

	public final TextSearchState createState()
	{
		final TextSearchState state = new TextSearchState();
		// The node's value is stored as text under "input.text" before writeState adds the rest of
		// the editor state.
		state.put("input.text", getNode().getValue().toString());
		writeState(state);
		return state;
	}

	@Override
	public TabDescriptorBase getState()
	{
		return createState();
	}
}
