package t3.utils.gui.auth.prefs;

public class JdbcDriversPage {
}
