/*
 * On click, records a settings-opened telemetry event tagged with GlobalAiHelpComposite's simple
 * name. It then opens the license dialog for the AIHELPER feature on the panel's shell, wrapped by
 * ShellAdapter.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.dialogs.license.LicenseDialog;
import t3.utils.gui.settings.tree.LicenseDialogFeature;
import t3.utils.telemetry.Telemetry;

/**
 * The global AI helper's "Configure": opens the AI helper settings.
 */
class ConfigureListener extends SelectionAdapter {
    final AiHelperPanel panel;

    ConfigureListener(AiHelperPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Telemetry.INSTANCE.logAiHelperSettingsOpened(GlobalAiHelpComposite.class.getSimpleName());
        LicenseDialog.open(ShellAdapter.wrap(panel.parentComposite.getShell()), LicenseDialogFeature.AIHELPER);
    }
}
