package t3.utils.settings.session;

/** TODO */
public class ProductSession {
}
