/*
 * On each selection, opens the homepage URL from AppConfig with the platform's default program
 * through SWT's Program.launch.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

import app.utils.AppConfig;

class OpenLinkSelectionListener extends SelectionAdapter {
   @Override
   public void widgetSelected(SelectionEvent e) {
      Program.launch(AppConfig.INSTANCE.getHomepageUrl());
   }
}
