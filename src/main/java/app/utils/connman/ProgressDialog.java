package app.utils.connman;

public class ProgressDialog {
}
