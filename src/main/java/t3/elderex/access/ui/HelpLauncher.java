package t3.elderex.access.ui;

/** TODO */
public class HelpLauncher {
}
