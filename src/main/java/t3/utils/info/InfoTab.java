package t3.utils.info;

/**
 * Implemented by information tabs (read-only pages such as server information); while one is
 * active, the main menu is in its default state.
 */
public interface InfoTab {
}
