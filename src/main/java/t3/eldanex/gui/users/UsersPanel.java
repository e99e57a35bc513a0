package t3.eldanex.gui.users;

/** TODO */
public class UsersPanel {
}
