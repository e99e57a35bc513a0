package t3.sharing.team;

/** TODO */
public class SharingNotifier {
}
