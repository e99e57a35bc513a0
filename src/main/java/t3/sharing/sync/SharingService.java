package t3.sharing.sync;

/** TODO */
public class SharingService {
}
