package t3.utils.help;

/** TODO saved-queries */
public class TabHelpRegistry {
}
