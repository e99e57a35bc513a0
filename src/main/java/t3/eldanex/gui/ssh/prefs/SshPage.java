package t3.eldanex.gui.ssh.prefs;

public class SshPage {
}
