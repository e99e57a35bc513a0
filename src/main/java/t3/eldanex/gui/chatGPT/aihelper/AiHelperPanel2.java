/*
 * Chat panel for the AI helper, built with SWT. A stack layout shows one of three header sections
 * (helper disabled, API key missing, ready to chat) or a scrolled list of messages. Entries added
 * through addMessage or addMessages are drawn either by the rich ResponseRenderer or as plain text
 * boxes with copy and insert buttons, depending on license and feature checks. A streamed answer
 * runs through setGenerating(true), optional startStep calls, startResponse, throttled
 * updateResponse calls, endResponse and setGenerating(false); finished steps are listed with
 * durations and handed out by takeStepsSummary. A resize listener keeps row and bubble widths tied
 * to the content width, and refreshLayout recomputes the scroll size and scroll position.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.gui.chatGPT.AiSettings;
import t3.eldanex.gui.chatGPT.ChatColors;
import t3.eldanex.gui.chatGPT.model.ChatEntry;
import t3.eldanex.gui.chatGPT.response.rendering.RenderedResponse;
import t3.eldanex.gui.chatGPT.response.rendering.RendererFactory;
import t3.eldanex.gui.chatGPT.response.rendering.ResponseRenderer;
import t3.eldanex.gui.pipeline.editor.PipelineEditor;
import t3.eldanex.gui.script.ScriptEditor;
import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.FeatureFlag;
import t3.eldanex.gui.chatGPT.service.AiService;
import t3.utils.telemetry.Telemetry;
import app.utils.gui.ColorUtils;
import app.utils.gui.ProgressSpinner;
import app.utils.gui.SpinnerFactory;
import app.utils.gui.SpinnerStyle;
import t3.utils.gui.dialogs.license.LicenseDialog;
import t3.utils.gui.settings.tree.LicenseDialogFeature;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme2;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.StyledMessageText;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;

/**
 * Methods that create, lay out or dispose widgets must run on the SWT UI thread, as SWT requires.
 */
public class AiHelperPanel2 extends Composite {
	/**
	 * Entries in append order; getMessages returns this live list, and refresh and setHistoryLimit
	 * inspect it.
	 */
	private final List<ChatEntry> messages = new ArrayList<>();
	/**
	 * Shows exactly one child of rootContainer at a time: one of the three header sections or the
	 * scrolled message view.
	 */
	StackLayout stackLayout = new StackLayout();
	Composite rootContainer;

	Composite chatPromptPanel;
	Composite apiKeyPanel;
	Composite disabledPanel;
	/**
	 * Holds the last label created by addPromptPanel, which belongs to the API-key section because
	 * that section is built second; updateHeaderVisibility rewrites its text with the current
	 * provider name.
	 */
	Label statusLabel;

	ScrolledComposite scrollComposite;

	Composite contentComposite;

	/**
	 * Created by setGenerating(true) and disposed by setGenerating(false); startStep and
	 * beginResponseStage do nothing to it once it is disposed.
	 */
	Composite progressComposite;

	private Composite generatingStatus;
	private Composite runningStatus;
	/**
	 * Name of the step in progress, or null; finishStep turns it into a completed line and resets
	 * it to null.
	 */
	private String currentStepName;
	private long stepStartTime;
	/**
	 * Lines for finished steps of the current generation; cleared when a generation starts and
	 * when takeStepsSummary hands them out.
	 */
	private final List<String> completedSteps = new ArrayList<>();

	Consumer ownerCallback;
	Runnable refreshCallback;

	Object owner;

	private final ResponseRenderer responseRenderer;

	/**
	 * Assigned on each addPromptPanel call, so it ends up pointing at the API-key section's tool
	 * item; refresh updates only that item's icon.
	 */
	private ToolItem helperToolItem;

	private Label chatHintLabel;

	/**
	 * Ensures registerWidthListener adds the resize listener once per panel.
	 */
	private boolean widthListenerAdded = false;

    /**
     * Composites whose GridData widthHint follows the content width in updateWidths; each one
     * removes itself through a dispose listener.
     */
    private final List<Composite> disposableComposites = new ArrayList<>();

	/**
	 * Container of the response being streamed; it stays undisposed between startResponse and
	 * endResponse, which is how startResponse detects a response already in progress.
	 */
	private Composite currentResponseComposite;
	/**
	 * The "Generating response..." row inside progressComposite, created at most once per
	 * generation.
	 */
	private Composite generatingResponseComposite;
	/**
	 * Rich renderer for the streamed response, or null when the AI helper is not enabled; in that
	 * case updateResponse rebuilds a plain text widget.
	 */
	private RenderedResponse activeRenderer;

	/**
	 * Time of the last update that updateResponse applied; updates arriving less than
	 * MIN_UPDATE_INTERVAL_MS later are dropped, so there are at most about 20 redraws per second.
	 */
	private long lastUpdateTime;
	private static final long MIN_UPDATE_INTERVAL_MS = 50L;


	public AiHelperPanel2(Composite parent, Runnable refreshCallback, Consumer ownerCallback, Object owner) {
		// Uses RendererFactory::renderDefault as the response renderer.
		this(parent, refreshCallback, ownerCallback, owner, RendererFactory::renderDefault);
	}

	public AiHelperPanel2(Composite parent, Runnable refreshCallback, Consumer ownerCallback, Object owner, ResponseRenderer renderer) {
		super(parent, SWT.NONE);
		this.ownerCallback = ownerCallback;
		this.owner = owner;
		this.responseRenderer = renderer;
		this.refreshCallback = refreshCallback;
		initLayout(this);
	}

	private void initLayout(Composite parent) {
		stackLayout.marginHeight = 0;
		stackLayout.marginWidth = 0;
		rootContainer = new Composite(parent, SWT.NONE);
		rootContainer.setLayout(stackLayout);
		rootContainer.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());

		// The header sections are built and one of them is made the top control before the
		// scrolled view exists; the scrolled view only comes to the top once there is content,
		// through appendMessage, startResponse, addStyledNote or refresh.
		initHeaderPanels();
		updateHeaderVisibility();
		rootContainer.layout();

		// setWidth edits this scrolled composite's GridData hints.
		scrollComposite = new ScrolledComposite(rootContainer, SWT.V_SCROLL | SWT.H_SCROLL);
		GridDataBuilder gdBuilder = GridDataBuilder.createFill();
		scrollComposite.setLayoutData(gdBuilder.align(SWT.FILL, SWT.FILL).grab(true, true).build());

		// refreshLayout attaches contentComposite as the scroll content each time it runs.
		contentComposite = new Composite(scrollComposite, SWT.NONE);
		contentComposite.setLayout(GridLayoutBuilder.create().spacing(5, 5).build());
		contentComposite.setLayoutData(GridDataBuilder.createFill().align(SWT.FILL, SWT.FILL).grab(true, true).build());
	}

	private Composite createSection(Composite parent) {
		Composite section = new Composite(parent, SWT.NONE);
		section.setLayout(GridLayoutBuilder.create().margins(-1, 5).build());
		section.setLayoutData(GridDataBuilder.createFill().align(SWT.CENTER, SWT.CENTER).grab(true, true).build());
		return section;
	}

	private void initHeaderPanels() {
		// 1. AI Helper is disabled
		disabledPanel = createSection(this.rootContainer);
		addPromptPanel(disabledPanel, "AI Helper is disabled", "<a>Enable AI Helper</a>");

		// 2. AI Helper is enabled, but no API key
		this.apiKeyPanel = createSection(this.rootContainer);
		// The provider name is read once here; updateHeaderVisibility reads it again so the prompt
		// follows later provider changes.
		String providerName = AiService.instance().provider().getProviderName();
		addPromptPanel(apiKeyPanel, formatApiKeyPrompt(providerName), "<a>Add API Key</a>");

		// 3. All good.
		this.chatPromptPanel = createSection(this.rootContainer);
		createChatPrompt(chatPromptPanel);
	}

	/**
	 * Builds an icon, a centered status label and a link whose listener receives this panel; each
	 * call overwrites helperToolItem and statusLabel.
	 */
	private void addPromptPanel(Composite parent, String statusText, String linkText) {
		ToolBar toolBar = createToolBar(parent);
		helperToolItem = new ToolItem(toolBar, SWT.PUSH);
		// The icon reflects the enabled state at creation time; refresh updates it later.
		helperToolItem.setImage(AiService.instance().isEnabled() ? IconRegistry.get(IconKey.AiHelper) : IconRegistry.get(IconKey.AiHelperDisabled));

		statusLabel = new Label(parent, SWT.CENTER);
		statusLabel.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.CENTER, SWT.CENTER).build());
		statusLabel.setText(statusText);

		Link link = new Link(parent, SWT.NONE);
		link.setLayoutData(GridDataBuilder.create().align(SWT.CENTER, SWT.BEGINNING).grab(true, true).build());
		link.setEnabled(true);
		link.setText(linkText);
		link.addSelectionListener(new ButtonSelectionListener(this));
	}

	private void createChatPrompt(Composite parent) {
		ToolBar toolBar = createToolBar(parent);
		new ToolItem(toolBar, SWT.PUSH).setImage(IconRegistry.get(IconKey.AiHelperChat));

		chatHintLabel = new Label(parent, SWT.CENTER);
		chatHintLabel.setLayoutData(GridDataBuilder.create().grab(true, true).align(SWT.CENTER, SWT.BEGINNING).build());
		chatHintLabel.setText("Build your query by chatting \nwith the AI Helper");
	}

	private ToolBar createToolBar(Composite parent) {
		ToolBar toolBar = (ToolBar) WidgetFactory2.TOOLBAR.create(parent);
		toolBar.setLayoutData(GridDataBuilder.create().align(SWT.CENTER, SWT.END).grab(true, true).build());
		return toolBar;
	}

	/**
	 * true resets the steps and appends a fresh progress area with a "Generating your query..."
	 * row at the end of the content; false records any running step, disposes the progress area
	 * with all of its rows, and forgets the status rows.
	 */
	public void setGenerating(boolean generating) {
		if (generating) {
			completedSteps.clear();
            currentStepName = null;

            progressComposite = new Composite(contentComposite, SWT.NONE);
            progressComposite.setLayout(GridLayoutBuilder.create().build());
            progressComposite.setLayoutData(GridDataBuilder.createFill().align(SWT.FILL, SWT.FILL).grab(true, false).build());

            generatingStatus = createStatusRow("Generating your query...");
        } else {
            // finishStep runs before the dispose so a step that is still running is kept in
            // completedSteps for takeStepsSummary.
            finishStep();
            if (!SwtUtils.isDisposed(progressComposite)) {
                progressComposite.dispose();
            }

            generatingStatus = null;
            runningStatus = null;
            generatingResponseComposite = null;
        }
		refreshLayout(false);
	}

    /**
     * Ignored unless a generation is active. Closes the previous step and the initial generating
     * row, then adds a spinner row; for example, name "list_tables" with arguments
     * {"schema":"public"} shows "Running list tables (schema: public)...".
     */
    public void startStep(String name, String arguments) {
        if (SwtUtils.isDisposed(progressComposite)) {
            return;
        }

        if (!SwtUtils.isDisposed(generatingStatus)) {
            generatingStatus.dispose();
            generatingStatus = null;
        }

        finishStep();

        String displayName = name.replace('_', ' ');
        String argsSummary = summarizeArguments(arguments);
        currentStepName = argsSummary.isEmpty() ? displayName : displayName + " (" + argsSummary + ")";

        runningStatus = createStatusRow("Running " + currentStepName + "...");
        // The timer starts after the row is created; finishStep measures from here.
        stepStartTime = System.currentTimeMillis();

        progressComposite.layout(true);
        refreshLayout(false);
    }

    /**
     * Returns null when no step has finished; otherwise returns a header plus one line per step,
     * with a bold Markdown header only when rich rendering is on. It clears the list, so a second
     * call returns null.
     */
    public String takeStepsSummary() {
        if (completedSteps.isEmpty()) {
            return null;
        }

        String summary = (isAiHelperEnabled() ? "**Steps**\n\n" : "Steps\n\n")
                + String.join("\n", completedSteps);

        completedSteps.clear();
        return summary;
    }

    /**
     * Does nothing when no step is running. For example, a step that lasted 1234 ms becomes the
     * line "✓ list tables — 1.2s" in completedSteps and in the progress area.
     */
    private void finishStep() {
        if (null == currentStepName) {
            return;
        }

        long elapsed = System.currentTimeMillis() - stepStartTime;
        String line = "\u2713 " + currentStepName + " \u2014 " + formatDuration(elapsed);

        completedSteps.add(line);

        if (!SwtUtils.isDisposed(runningStatus)) {
            runningStatus.dispose();
            runningStatus = null;
        }

        // The completed line is appended below earlier completed lines, in place of the spinner
        // row disposed just above.
        if (!SwtUtils.isDisposed(progressComposite)) {
            Label label = new Label(progressComposite, SWT.NONE);
            label.setText(line);
            label.setForeground(ColorUtils.lighten(progressComposite.getForeground(), 100));
            label.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());
        }

        currentStepName = null;
    }

    /**
     * Appends a spinner row to progressComposite; every caller creates or checks progressComposite
     * first.
     */
    private Composite createStatusRow(String text) {
        Composite row = new Composite(progressComposite, SWT.NONE);
        row.setLayout(GridLayoutBuilder.create().columns(2).build());
        row.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());

        ProgressSpinner spinner = SpinnerFactory.create(row, SWT.NONE, SpinnerStyle.Spinner16x16);
        spinner.start();

        Label label = new Label(row, SWT.NONE);
        label.setText(text);

        // Lightened by 100, the same as completed step labels, so all progress text looks muted.
        Color color = ColorUtils.lighten(progressComposite.getForeground(), 100);
        spinner.setForeground(color);
        label.setForeground(color);

        return row;
    }

    /**
     * Below one second the value is shown in ms, otherwise in seconds with one decimal: 850 gives
     * "850ms" and 1234 gives "1.2s". String.format uses the default locale, so the decimal
     * separator may be a comma.
     */
    private static String formatDuration(long millis) {
        if (millis < 1000) {
            return millis + "ms";
        }
        return String.format("%.1fs", millis / 1000.0);
    }

    /**
     * Joins the top-level primitive fields of a JSON object as "key: value" in Gson's insertion
     * order, skipping connectionId and nested objects or arrays; for example,
     * {"table":"users","limit":10,"filter":{}} gives "table: users, limit: 10".
     */
    private static String summarizeArguments(String json) {
        if (null == json || json.isBlank()) {
            return "";
        }

        try {
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            List<String> parts = new ArrayList<>();
            for (String key : obj.keySet()) {
                if ("connectionId".equals(key)) {
                    continue;
                }
                JsonElement value = obj.get(key);
                if (value.isJsonPrimitive()) {
                    parts.add(key + ": " + value.getAsString());
                }
            }
            return String.join(", ", parts);
        } catch (Exception e) {
            // Input that does not parse, or is not a JSON object (getAsJsonObject throws), yields
            // an empty summary, so the step shows only its name.
            return "";
        }
    }

	/**
	 * Appends every entry first and refreshes the layout and the owner only once, unlike repeated
	 * addMessage calls.
	 */
	public void addMessages(List<ChatEntry> entries) {
		for (ChatEntry entry : entries) {
			appendMessage(entry);
		}
		refreshLayout(false);
		this.refreshCallback.run();
		this.layout(true, true);
	}

	/**
	 * Once the root is disposed, the entry is not recorded at all. The view switches to the
	 * messages only while AiSettings reports the helper enabled; otherwise the entry is still
	 * recorded and built, but the header stays on top.
	 */
	private void appendMessage(ChatEntry entry) {
		if (SwtUtils.isDisposed(rootContainer)) {
			return;
		}

		messages.add(entry);
		if (stackLayout.topControl != scrollComposite && AiSettings.isEnabled()) {
			stackLayout.topControl = scrollComposite;
			rootContainer.layout();
		}

		if (entry.isCode()) {
			addCodeMessage(entry);
		} else {
			addTextMessage(entry);
		}
	}

	public void addMessage(ChatEntry entry) {
		appendMessage(entry);
		this.refreshCallback.run();
		refreshLayout(false);
		this.layout(true, true);
	}

	/**
	 * Returns the live list, so changes made by callers affect refresh and setHistoryLimit.
	 */
	public List<ChatEntry> getMessages() {
		return this.messages;
	}

	/**
	 * Does nothing if the content is disposed or a response is already open. Otherwise it moves
	 * the progress area into the response stage, creates the response container, picks the
	 * renderer and resets the throttle so the first update always shows.
	 */
	public void startResponse() {
		if (SwtUtils.isDisposed(contentComposite)) {
			return;
		}
		if (!SwtUtils.isDisposed(currentResponseComposite)) {
			return;
		}
		if (stackLayout.topControl != scrollComposite) {
			stackLayout.topControl = scrollComposite;
			rootContainer.layout();
		}

		beginResponseStage();

		currentResponseComposite = createResponseContainer();
		activeRenderer = isAiHelperEnabled()
				? createResponseRenderer(currentResponseComposite)
				: null;
		lastUpdateTime = 0L;
	}

	/**
	 * Replaces the query row and any running step with "Generating response..."; the disposed
	 * check keeps this to one row even if a second response starts during the same generation.
	 */
	private void beginResponseStage() {
		if (!SwtUtils.isDisposed(generatingStatus)) {
			generatingStatus.dispose();
			generatingStatus = null;
		}
		finishStep();
		if (!SwtUtils.isDisposed(progressComposite) && SwtUtils.isDisposed(generatingResponseComposite)) {
			generatingResponseComposite = createStatusRow("Generating response...");
			progressComposite.layout(true);
		}
	}

	/**
	 * moveAbove keeps the response above the progress area, which stays last while a generation
	 * runs; the minimum width and tracking in disposableComposites let updateWidths resize the
	 * container.
	 */
	private Composite createResponseContainer() {
		Composite container = new Composite(contentComposite, SWT.NONE);
		container.setLayout(GridLayoutBuilder.create().margins(0, 0).build());
		GridData data = GridDataBuilder.createFill().align(SWT.FILL, SWT.FILL).grab(true, false).build();
		data.minimumWidth = this.getMinWidth();
		container.setLayoutData(data);
		if (!SwtUtils.isDisposed(progressComposite)) {
			container.moveAbove(progressComposite);
		}
		disposableComposites.add(container);
		container.addDisposeListener((e) -> {
			disposableComposites.remove(container);
		});
		return container;
	}

	/**
	 * Renderer exceptions are swallowed, so a failing render of partial text does not stop the
	 * stream; whatever the renderer built before failing stays in the container.
	 */
	private RenderedResponse createResponseRenderer(Composite parent) {
		return RenderedResponse.create(parent)
				.withPlainText((container, content) -> createResponseText(container).setText(content))
				.withRenderer((container, content) -> {
					try {
						responseRenderer.render(container, content);
					} catch (Exception e) {
						// Rendering failures are ignored.
					}
				})
				.withTextFactory((container, initialText) -> createResponseText(container))
				.build();
	}

	/**
	 * The text passed replaces what is shown. Throttled: after an applied update, a call 30 ms
	 * later is dropped and one 60 ms later is applied.
	 */
	public void updateResponse(String partialText) {
		if (SwtUtils.isDisposed(currentResponseComposite)) {
			return;
		}

		long now = System.currentTimeMillis();
		if (now - lastUpdateTime < MIN_UPDATE_INTERVAL_MS) {
			return;
		}
		lastUpdateTime = now;

		if (activeRenderer != null) {
			activeRenderer.update(currentResponseComposite, partialText);
		} else {
			for (Control child : currentResponseComposite.getChildren()) {
				child.dispose();
			}
			StyledText textWidget = createResponseText(currentResponseComposite);
			textWidget.setText(partialText);
		}

		// Relayouts and, through refreshLayout(false), scrolls to the bottom.
		currentResponseComposite.layout(true, true);
		refreshLayout(false);
	}

	/**
	 * Disposes the renderer and the streamed widgets without adding the text to messages; safe to
	 * call when no response is open.
	 */
	public void endResponse() {
		disposeRenderer();

		if (!SwtUtils.isDisposed(currentResponseComposite)) {
			currentResponseComposite.dispose();
		}
		currentResponseComposite = null;
	}

	private void disposeRenderer() {
		if (activeRenderer != null) {
			activeRenderer.dispose();
			activeRenderer = null;
		}
	}

	/**
	 * A null caret hides the cursor in this read-only text, and the background matches the parent
	 * so the text blends in.
	 */
	private StyledText createResponseText(Composite parent) {
		StyledText text = new StyledText(parent, SWT.READ_ONLY | SWT.WRAP);
		GridData gd = GridDataBuilder.create().align(SWT.BEGINNING, SWT.FILL).grab(true, false).build();
		gd.minimumWidth = this.getMinWidth();
		text.setLayoutData(gd);
		text.setBackground(parent.getBackground());
		text.setCaret(null);
		return text;
	}

	/**
	 * Disposes every child of the content area, including the progress area and any streamed
	 * response, whose dispose listeners drop them from disposableComposites; with messages now
	 * empty, refresh brings back a header section.
	 */
	public void clear() {
		messages.clear();
		if (!SwtUtils.isDisposed(contentComposite)) {
			for (Control child : contentComposite.getChildren()) {
				child.dispose();
			}
			contentComposite.layout(true, true);
		}
		refresh();
	}

	/**
	 * Notes are not stored in messages, so clear and setHistoryLimit remove them for good;
	 * refreshLayout(true) keeps the relative scroll position, and the message view is shown even
	 * when the helper is disabled.
	 */
	public void addStyledNote(StyledString note) {
		Composite parent = new Composite(contentComposite, SWT.NONE);
		parent.setLayout(GridLayoutBuilder.create().columns(2).margins(0, 0).build());
		parent.setLayoutData( //
				GridDataBuilder.createFill().grab(true, false).align(SWT.FILL, SWT.FILL).build());

		StyledMessageText styledLabel = new StyledMessageText(parent, SWT.WRAP);
		styledLabel.setLayoutData(GridDataBuilder.createFill().align(SWT.FILL, SWT.CENTER).grab(true, true).build());
		styledLabel.setForeground(ColorUtils.lighten(parent.getForeground(), 100));
		styledLabel.setStyledText(note);

		refreshLayout(true);

		if (stackLayout.topControl != scrollComposite) {
			stackLayout.topControl = scrollComposite;
			rootContainer.layout();
		}
	}

	/**
	 * For example, width 200 gives widthHint 500 and minimumWidth 300 for a normal owner, and 200
	 * for both for the global owner.
	 */
	public void setWidth(int width) {
		((GridData) this.scrollComposite.getLayoutData()).widthHint = Math.max(width, this.isGlobalOwner() ? 50 : 500);
		((GridData) this.scrollComposite.getLayoutData()).minimumWidth = Math.max(width, getMinWidth());
		refreshLayout(true);
	}

	/**
	 * True only when owner is the GlobalAiHelpComposite class object itself, not an instance of
	 * it.
	 */
	private boolean isGlobalOwner() {
		return this.owner == GlobalAiHelpComposite.class;
	}

	private boolean isAiHelperEnabled() {
		// A license that allows the AI helper is enough; otherwise only the global owner can
		// qualify, and it needs both the feature flag and the feature.
		if (AppRuntime.getLicenseInfo().allowsAiHelper()) {
			return true;
		}

		if (isGlobalOwner()) {
			return FeatureFlag.AI_HELPER_GLOBAL.isEnabled() //
					&& AppRuntime.hasFeature(Feature.AI_HELPER);
		}

		return false;
	}

	/**
	 * Lower bound used for rows, text widgets and bubbles.
	 */
	private int getMinWidth() {
		return this.isGlobalOwner() ? 30 : 300;
	}

	private void addCodeMessage(ChatEntry entry) {
		Composite parent = new Composite(contentComposite, SWT.NONE);
		parent.setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 0).build());
		parent.setLayoutData( //
				GridDataBuilder.createFill().grab(true, false).indent(0, 0).align(SWT.FILL, SWT.FILL).build());

		ToolBar bubbleToolBar = (ToolBar) WidgetFactory2.FLAT_TOOLBAR.create(parent);
		bubbleToolBar.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.END, SWT.FILL).build());
		bubbleToolBar.setBackground(parent.getBackground());
		addTitleItem(bubbleToolBar, entry);

		// The bubble gets 90% of the content width but no less than the minimum: 400 px gives 360,
		// and 200 px gives 300 for a normal owner.
		int max = Math.max((int) (contentComposite.getClientArea().width * 0.9), this.getMinWidth());

		Composite messageBubble = new Composite(parent, SWT.NONE);
		messageBubble.setLayout(GridLayoutBuilder.create().build());
		messageBubble.setLayoutData(
				GridDataBuilder.create().align(SWT.END, SWT.FILL).grab(false, false).size(max, -1).build());

		disposableComposites.add(messageBubble);
		messageBubble.addDisposeListener((e) -> {
			disposableComposites.remove(messageBubble);
		});

		Composite codeBox = new Composite(messageBubble, SWT.NONE);
		codeBox.setLayout(GridLayoutBuilder.createCompact().spacing(10, 10).build());
		codeBox.setLayoutData(GridDataBuilder.create().align(SWT.END, SWT.FILL).grab(true, false).indent(0, 2).build());
		// The background is painted in a paint listener instead of set with setBackground so the
		// corners can be rounded.
		codeBox.addListener(SWT.Paint, e -> paintRoundedBackground(e, codeBox));

		StyledText codeText = new StyledText(codeBox, SWT.READ_ONLY | SWT.WRAP);
		codeText.setLayoutData(GridDataBuilder.create().align(SWT.END, SWT.FILL).grab(true, false).build());
		codeText.setText(entry.getText());
		codeText.setBackground(ChatColors.BUBBLE_BACKGROUND);
		codeText.setEditable(false);
		codeText.setCaret(null);
		codeText.setAlwaysShowScrollBars(false);

		registerWidthListener();
	}

	/**
	 * Saves and restores the GC's advanced mode, antialias and colors in finally, because the
	 * paint event's GC is shared. In the dark theme the GC's current colors are kept. The border
	 * is drawn at width-1 and height-1 so its right and bottom edges land inside the client area.
	 */
	private static void paintRoundedBackground(Event e, Composite parent) {
		GC gc = e.gc;
		Rectangle area = parent.getClientArea();
		// The area is zero-sized while hidden or before the first layout.
		if (area.width <= 0 || area.height <= 0) {
			return;
		}

		boolean previousAdvanced = gc.getAdvanced();
		Color previousBackground = gc.getBackground();
		Color previousForeground = gc.getForeground();
		int previousAntialias = gc.getAntialias();

		try {
			final int cornerRadius = 10;
			gc.setAdvanced(true);
			gc.setAntialias(SWT.ON);
			if (!Theme2.CURRENT.isDark()) {
				gc.setBackground(ChatColors.BUBBLE_BACKGROUND);
			}
			gc.fillRoundRectangle(0, 0, area.width, area.height, cornerRadius, cornerRadius);
			if (!Theme2.CURRENT.isDark()) {
				gc.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_GRAY));
			}
			gc.drawRoundRectangle(0, 0, area.width - 1, area.height - 1, cornerRadius, cornerRadius);
		} finally {
			gc.setAdvanced(previousAdvanced);
			gc.setAntialias(previousAntialias);
			gc.setBackground(previousBackground);
			gc.setForeground(previousForeground);
		}
	}

	private void registerWidthListener() {
		if (widthListenerAdded) {
			return;
		}
		widthListenerAdded = true;
		contentComposite.addListener(SWT.Resize, (e) -> updateWidths());
	}

	/**
	 * Recomputes the same 90%-or-minimum width as addCodeMessage and writes it to every tracked
	 * composite, including response containers and text rows, not only code bubbles, then
	 * relayouts once.
	 */
	private void updateWidths() {
		int max = Math.max((int) (contentComposite.getClientArea().width * 0.9), this.getMinWidth());
		for (Composite comp : disposableComposites) {
			if (comp.isDisposed()) {
				continue;
			}
			GridData gd = (GridData) comp.getLayoutData();
			if (gd != null && gd.widthHint != max) {
				gd.widthHint = max;
			}
		}
		contentComposite.layout(true, true);
	}

	/**
	 * With rich rendering the entry goes through RenderedResponse, whose plain-text path builds
	 * the same code box and actions as the other branch. Without rich rendering a read-only text
	 * box with copy and insert buttons is added and scrolled into view.
	 */
	private void addTextMessage(ChatEntry entry) {
		if (isAiHelperEnabled()) {
			Composite container = new Composite(contentComposite, SWT.NONE);
			container.setLayout(GridLayoutBuilder.createCompact().margins(0, 0).build());
			container.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());

			RenderedResponse renderer = RenderedResponse.create(container)
					.withPlainText((parent, content) -> {
						Composite row = createTextRow(parent);
						Composite codeCard = createCodeBox(row);
						Text codeText = createTextWidget(codeCard, content);
						createCodeActions(row, codeText, entry);
					})
					.withRenderer(responseRenderer)
					.withTextFactory((parent, initialText) -> {
						StyledText text = new StyledText(parent, SWT.READ_ONLY | SWT.WRAP);
						GridData gd = GridDataBuilder.create().align(SWT.BEGINNING, SWT.FILL).grab(true, false).build();
						gd.minimumWidth = this.getMinWidth();
						text.setLayoutData(gd);
						text.setBackground(parent.getBackground());
						text.setCaret(null);
						// The text factory tracks the parent so updateWidths also resizes the
						// rendered text blocks.
						disposableComposites.add(parent);
						parent.addDisposeListener((e->{
							disposableComposites.remove(parent);
						}));
						return text;
					})
					.build();

			renderer.render(container, entry.getText());
			// The renderer is released whenever the container goes away, for example through
			// clear.
			container.addDisposeListener((e) -> renderer.dispose());
			container.layout(true, true);
		} else {
			Composite text = createTextRow(contentComposite);
			Composite codeBox = createCodeBox(text);
			Text codeWidget = createTextWidget(codeBox, entry.getText());
			createCodeActions(text, codeWidget, entry);
			SwtUtils.scrollToBottom(text);
		}

		registerWidthListener();
	}

	/**
	 * Rows get the minimum width and are tracked for resizing until they are disposed.
	 */
	private Composite createTextRow(Composite parent) {
		Composite text = new Composite(parent, SWT.NONE);
		text.setLayout(GridLayoutBuilder.create().margins(0, 0).build());
		GridData gd = GridDataBuilder.createFill().align(SWT.FILL, SWT.FILL).grab(true, false).build();
		gd.minimumWidth = this.getMinWidth();

		text.setLayoutData(gd);
		disposableComposites.add(text);
		text.addDisposeListener((e) -> {
			disposableComposites.remove(text);
		});
		return text;
	}

	private Composite createCodeBox(Composite parent) {
		Composite codeBox = new Composite(parent, SWT.BORDER);
		codeBox.setLayout(GridLayoutBuilder.createCompact().spacing(5, 5).build());
		codeBox.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
		codeBox.setBackground(ChatColors.BUBBLE_BACKGROUND);
		return codeBox;
	}

	/**
	 * Uses a plain Text rather than a StyledText; the mouse-track handler and paint listener get
	 * this panel, and wheel events are forwarded to the scroll view.
	 */
	private Text createTextWidget(Composite parent, String initialText) {
		Text codeWidget = new Text(parent, SWT.WRAP);
		codeWidget.setLayoutData(GridDataBuilder.createFill().align(SWT.FILL, SWT.FILL).grab(true, false).build());
		codeWidget.setEditable(false);
		codeWidget.setText(initialText);
		codeWidget.addMouseTrackListener(this.mouseTrackHandler);
		addScrollWheelSupport(codeWidget);
		codeWidget.setBackground(parent.getBackground());
		codeWidget.setForeground(ChatColors.CODE_TEXT);
		codeWidget.addPaintListener(new TextPaintListener(this, codeWidget));
		return codeWidget;
	}

	/**
	 * Scrolls the panel 20 px per wheel notch, clamped between 0 and content height minus client
	 * height; for example, origin 100 with count 3 gives 40. When the content is shorter than the
	 * view, the clamp gives 0.
	 */
	private void addScrollWheelSupport(Text codeWidget) {
		codeWidget.addMouseWheelListener(e -> {
			int newY = Math.max(0,
					Math.min(this.scrollComposite.getOrigin().y - (e.count * 20),
							this.scrollComposite.getContent().getSize().y
									- this.scrollComposite.getClientArea().height));
			this.scrollComposite.setOrigin(this.scrollComposite.getOrigin().x, newY);
		});
	}

	/**
	 * Bordered two-column strip below the code box, with copy and insert in the left toolbar and a
	 * right-aligned second toolbar.
	 */
	private void createCodeActions(Composite parent, Text codeWidget, ChatEntry entry) {
		Composite toolBarContainer = new Composite(parent, SWT.BORDER);
		toolBarContainer.setLayout(GridLayoutBuilder.create().columns(2).spacing(5, 2).build());
		toolBarContainer.setLayoutData( //
				GridDataBuilder.createFill().align(SWT.FILL, SWT.FILL).grab(true, false).build());
		toolBarContainer.setBackground(codeWidget.getBackground());

		ToolBar bar = (ToolBar) WidgetFactory2.FLAT_TOOLBAR.create(toolBarContainer);
		bar.setBackground(codeWidget.getBackground());
		addCopyItem(bar, codeWidget);
		addInsertItem(bar, codeWidget);

		ToolBar saveBar = (ToolBar) WidgetFactory2.FLAT_TOOLBAR.create(toolBarContainer);
		saveBar.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.END, SWT.FILL).build());
		saveBar.setBackground(codeWidget.getBackground());

	}

	private void addCopyItem(ToolBar bar, Text text) {
		ToolItem copyItem = new ToolItem(bar, SWT.PUSH);
		copyItem.setImage(IconRegistry.get(IconKey.Copy));
		copyItem.setToolTipText("Copy snippet");
		copyItem.setBackground(text.getBackground());
		copyItem.addSelectionListener(new CopySnippetListener(this, text));
	}

	/**
	 * The icon depends on whether the owner is global; the tooltip depends on the owner type and
	 * falls back to "Change query".
	 */
	private void addInsertItem(ToolBar bar, Text text) {
		ToolItem saveItem = new ToolItem(bar, SWT.PUSH);
		saveItem.setImage(this.isGlobalOwner() ? IconRegistry.get(IconKey.AiHelperInsertCodeRightIcon)
				: IconRegistry.get(IconKey.AiHelperInsertCodeIcon));
		saveItem.setToolTipText(owner instanceof PipelineEditor ? "Change pipeline"
				: owner instanceof ScriptEditor ? "Change script" : "Change query");
		saveItem.setBackground(text.getBackground());
		saveItem.addSelectionListener(new SaveTextListener(this, text));
	}

	/**
	 * A disabled item serves as a label; the paint listener re-reads the entry title on each
	 * toolbar repaint, so title changes show without rebuilding.
	 */
	private void addTitleItem(ToolBar bar, ChatEntry entry) {
		ToolItem title = new ToolItem(bar, SWT.PUSH);
		title.setText(entry.getTitle());
		title.setEnabled(false);

		title.getParent().addListener(SWT.Paint, e -> updateItemText(title, entry));
	}

	private static void updateItemText(ToolItem title, ChatEntry entry) {
		if (SwtUtils.isDisposed(title)) {
			return;
		}
		title.setText(entry.getTitle());
	}

	/**
	 * With false, the view scrolls to the bottom. With true, the bottom of the thumb stays at the
	 * same fraction of the range: before the relayout, max 1000, thumb 200 and selection 300 give
	 * ratio 0.5; if max becomes 1500, the target is 750 - 200 = 550.
	 */
	public void refreshLayout(boolean testScrollBar) {
		ScrollBar scrollBar = this.scrollComposite.getVerticalBar();
		double scrollRatio = 0;
		if (testScrollBar) {
			scrollRatio = scrollRatio(scrollBar);
		}

		this.scrollComposite.setContent(contentComposite);
		this.scrollComposite.setExpandHorizontal(true);
		this.scrollComposite.setExpandVertical(true);

		// A width of 0 means no layout has happened yet, so the scroll view and its parent are
		// laid out once to obtain a real width before the height is computed.
		int width = this.scrollComposite.getClientArea().width;
		if (width <= 0) {
			this.scrollComposite.layout(true, true);
			this.scrollComposite.getParent().layout(true, true);
			width = this.scrollComposite.getClientArea().width;
		}

		int height = contentComposite.computeSize(width, SWT.DEFAULT).y;
		// Adds 20 px of space below the last message.
		this.scrollComposite.setMinSize(width, height + 20);

		this.scrollComposite.getParent().layout(true, true);

		int max = scrollBar.getMaximum();
		int targetPosition = max;
		if (testScrollBar) {
			targetPosition = Math.max((int) (max * scrollRatio) - scrollBar.getThumb(), 0);
		}

		scrollBar.setSelection(targetPosition);
		this.scrollComposite.setOrigin(0, targetPosition);
	}

	/**
	 * Fraction of the scroll range above the bottom edge of the thumb.
	 */
	private double scrollRatio(ScrollBar scrollBar) {
		int maximum = scrollBar.getMaximum();
		int thumb = scrollBar.getThumb();
		int selection = scrollBar.getSelection();
		return (double) (selection + thumb) / maximum;
	}

	private final MouseTrackAdapter mouseTrackHandler = new MouseTrackHandler(this);

	/**
	 * Package-private so listener classes in this package can call it; it logs telemetry for the
	 * owner's settings before opening the license dialog on the AI helper feature.
	 */
	final void openSettings() {
		Telemetry.INSTANCE.logAiHelperSettingsOpened(AiSettings.forOwner(this.owner));
		LicenseDialog.open(ShellAdapter.wrap(this.getShell()), LicenseDialogFeature.AIHELPER);
	}

	/**
	 * The message view is kept only when the helper is enabled and messages exist; otherwise
	 * updateHeaderVisibility replaces even a visible message list.
	 */
	public void refresh() {
		boolean enable = AiSettings.isEnabled();
		boolean notEmpty = CollectionUtils.isNotEmpty(this.messages);
		if (enable && notEmpty) {
			stackLayout.topControl = scrollComposite;
		} else {
			updateHeaderVisibility();
		}

		// Display current icon and enable/disable state.
		helperToolItem.setImage(AiService.instance().isEnabled() ? IconRegistry.get(IconKey.AiHelper)
				: IconRegistry.get(IconKey.AiHelperDisabled));

		// The stack layout applies the new top control only when rootContainer is laid out.
		rootContainer.layout();
	}

	/**
	 * Check order matters: a disabled helper wins over a missing API key, and only when both pass
	 * does the chat prompt show.
	 */
	private void updateHeaderVisibility() {
		AiService service = AiService.instance();
		if (!service.isEnabled()) {
			// 1. AI Helper is disabled
			stackLayout.topControl = disabledPanel;
		} else if (!AiSettings.hasApiKey()) {
			// 2. AI Helper is enabled, but no API key
			String providerName = service.provider().getProviderName();
			statusLabel.setText(formatApiKeyPrompt(providerName));
			stackLayout.topControl = apiKeyPanel;
		} else {
			// 3. All good.
			stackLayout.topControl = chatPromptPanel;
		}
	}

	private static String formatApiKeyPrompt(String provider) {
		return String.format("Add your %s API key to \nstart using the AI Helper", provider);
	}

	/**
	 * The parent is relaid out because the hint's length and line count change.
	 */
	public void setChatHint(boolean global) {
		if (SwtUtils.isDisposed(chatHintLabel)) {
			return;
		}

		if (global) {
			chatHintLabel.setText("Chat with Global AI Helper");
		} else {
			chatHintLabel.setText("Build your query by chatting \nwith the AI Helper");
		}

		if (!SwtUtils.isDisposed(chatHintLabel.getParent())) {
			chatHintLabel.getParent().layout(true, true);
		}
	}

	/** Shows only the last {@code limit} messages (0 or less: all of them). */
	public void setHistoryLimit(int limit) {
		if (limit <= 0 || messages.size() <= limit) {
			return;
		}
		// For example, 10 messages with limit 3 keep the last three. The sublist is copied before
		// clear because subList is a view of messages, which clear empties; notes and progress
		// rows are removed, and only the kept entries are drawn again.
		List<ChatEntry> kept = new ArrayList<>(messages.subList(messages.size() - limit, messages.size()));
		clear();
		addMessages(kept);
	}
}
