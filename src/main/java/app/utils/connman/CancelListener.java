package app.utils.connman;

/** TODO */
public interface CancelListener {
}
