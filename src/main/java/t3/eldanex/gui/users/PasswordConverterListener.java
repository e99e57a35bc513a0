package t3.eldanex.gui.users;

/* SKELETON */
public class PasswordConverterListener {
}
