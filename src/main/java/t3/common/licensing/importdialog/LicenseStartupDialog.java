package t3.common.licensing.importdialog;

/** TODO */
public class LicenseStartupDialog {
}
