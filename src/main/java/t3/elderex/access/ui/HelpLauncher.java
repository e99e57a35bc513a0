package t3.elderex.access.ui;

import org.eclipse.swt.program.Program;

import app.utils.AppConfig;

/**
 * Opens the Team Sharing help (shared folders, members and rights) in the system browser, tagged
 * with the place it was opened from.
 */
public class HelpLauncher {

    static final AppConfig TEAM_SHARING_HELP = new AppConfig(AppConfig.KNOWLEDGE_BASE.getUrl() + "team-sharing/");

    /** @param source where the help was asked for, e.g. "Resource pane" */
    public void showHelp(String source) {
        Program.launch(TEAM_SHARING_HELP.withSource(source).getUrl());
    }
}
