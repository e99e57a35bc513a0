/*
 * Sidebar section that hosts a shared AI helper composite under a toolbar with one configure
 * button. initContent adds that button; initActions hides the header area, gets the helper through
 * getOrCreate, and ties the helper's preferred width to the section's width on each resize. The
 * section's split weights are read from and written to the layout store under a fixed key.
 * clearChat, askQuestion, isRunning and showResource forward to the helper and do nothing, or
 * return false, while it is still unset.
 */
package t3.eldanex.gui.sidebar;

import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.chatGPT.aihelper.GlobalAiHelpComposite;
import t3.utils.settings.AppSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/**
 * The ChatGPT helper pane integrated into a sidebar section.
 */
public class AiHelperPane extends SidebarSection {

	private final String paneSizeKey = "aiHelperPaneSize";
	private GlobalAiHelpComposite helper;

	public AiHelperPane(Composite parent, int style, AppWindow appWindow) {
		super(parent, style, appWindow);
	}

	@Override
	public String getTitle() {
		return "AI Helper";
	}

	@Override
	public void initContent() {
		ToolItem configure = new ToolItem(toolBar, SWT.PUSH);
		configure.setImage(IconRegistry.getImage(IconKey.CogWheel));
		configure.setToolTipText("Configure AI Helper");
		configure.addSelectionListener(new HelpSelectionListener(this));

		layoutToolBar();
	}

	@Override
	public void initActions() {
		headerArea.setVisible(false);
		Object layoutData = headerArea.getLayoutData();
		// Setting exclude makes GridLayout reserve no space for the hidden header;
		// setVisible(false) alone would leave an empty gap. This only happens when the header's
		// layout data is GridData.
		if (layoutData instanceof GridData gridData) {
			gridData.exclude = true;
		}

		// The helper comes from getOrCreate rather than a constructor, with this section's content
		// area as parent, so the helper field stays null until initActions runs.
		helper = GlobalAiHelpComposite.getOrCreate(getContent(), appWindow);
		helper.setLayoutData(
				GridDataBuilder.builder().withSpacing(4, 4).withGrab(true, true).build());

		addListener(SWT.Resize, event -> {
			if (!SwtUtils.isNullOrDisposed(helper)) {
				// Integer division sets the preferred width to a tenth of the client width: 800 px
				// gives 80, and anything under 10 px gives 0.
				helper.setPreferredWidth(getClientArea().width / 10);
			}
		});

		helper.getDisplay().asyncExec(() -> {
			if (SwtUtils.isNullOrDisposed(helper)) {
				return;
			}
		});
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
	}

	@Override
	public int[] getWeights() {
		// Stored weights win; the superclass weights are used only when the store has no entry
		// under paneSizeKey.
		return AppSettings.getInstance().getLayoutStore().get(paneSizeKey, super.getWeights());
	}

	@Override
	public void setWeights(int[] weights) {

		super.setWeights(weights);
		// Settings are saved on every call, so each weight change is written out at once rather
		// than at shutdown.
		AppSettings.getInstance().getLayoutStore().put(paneSizeKey, weights);
		AppSettings.getInstance().save();
	}

	public void clearChat() {
		if (helper != null) {
			helper.reloadChat();
		}
	}

	public void askQuestion(String question) {
		if (helper != null) {
			helper.insertText(question);
		}
	}

	public boolean isRunning() {
		if (helper != null) {
			return helper.isHelperShowing();
		}
		return false;
	}

	public void showResource(UUID id) {

		// Unlike the other forwarding methods, this one also skips a helper that is already
		// disposed.
		if (!SwtUtils.isNullOrDisposed(helper)) {
			helper.setActiveConversation(id);
		}
	}

	protected void setHelper(GlobalAiHelpComposite helper) {
		this.helper = helper;
	}
}
